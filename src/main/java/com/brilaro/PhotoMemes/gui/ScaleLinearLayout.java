/*
 * Draws a LinearLayout's children at half size from the top-left corner by scaling the canvas in
 * dispatchDraw; only drawing changes, not measurement or layout.
 */
package com.brilaro.PhotoMemes.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScaleLinearLayout extends LinearLayout {
    private float scaleX = 0.5f;
    private float scaleY = 0.5f;
    private final float translateX = 0.0f;
    private final float translateY = 0.0f;

    public ScaleLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // save and restore keep the scale and the zero translate from reaching anything drawn
        // later on this canvas.
        canvas.save();
        canvas.scale(scaleX, scaleY);
        canvas.translate(translateX, translateY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
