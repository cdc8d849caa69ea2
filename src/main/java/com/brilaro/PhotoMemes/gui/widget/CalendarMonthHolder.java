/*
 * Lays out children as a grid of equal squares whose column count comes from ScreenLayout for the
 * current orientation. onMeasure sizes each child exactly, and onLayout places them row by row
 * from ScreenLayout pixel sizes.
 */
package com.brilaro.PhotoMemes.gui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.brilaro.PhotoMemes.util.ScreenLayout;

public class CalendarMonthHolder extends ViewGroup {
	public CalendarMonthHolder(Context context) {
		super(context);
	}
	
	public CalendarMonthHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CalendarMonthHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    /**
     * Each child is a square gridCellPx - 1 wide, placed at a stride of gridCellPx + gridSpacePx +
     * 1, and every row starts at gridGapPx. With 3 columns, children 0 to 2 fill the first row and
     * child 3 starts the second.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int t2 = 0;
    	int n = getChildCount();
    	int cols;
    	boolean portrait = getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE; 
    	
    	if (portrait) {
    		cols = ScreenLayout.portraitColumns;
    	} else {
    		cols = ScreenLayout.landscapeColumns;
    	}
    	
    	TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
    	
    	int l2 = ScreenLayout.gridGapPx;
    	
    	for (int i = 0; i < n; i++) {
    		View v = getChildAt(i);
    		v.layout(l2, t2, l2 + ScreenLayout.gridCellPx - 1, t2 + ScreenLayout.gridCellPx - 1);
    		
    		if ((i % cols) < cols - 1) {
    			l2 += ScreenLayout.gridCellPx + ScreenLayout.gridSpacePx + 1;
    		} else {
    			l2 = ScreenLayout.gridGapPx;
    			t2 += ScreenLayout.gridCellPx + ScreenLayout.gridSpacePx + 1; 
    		}
    	}
    }
    
    /**
     * Children are measured to exactly the cell size, and this group's own size comes from the
     * default handling of the given specs.
     */
    @Override
    protected void onMeasure(int wMeas, int hMeas) {
    	int n = getChildCount();
    	for (int i = 0; i < n; i++) {
    		View v = getChildAt(i);
    		int cellMeas = View.MeasureSpec.makeMeasureSpec(ScreenLayout.gridCellPx - 1, View.MeasureSpec.EXACTLY);
    		v.measure(cellMeas, cellMeas);
    	}
    	super.onMeasure(wMeas, hMeas);
    }
}
