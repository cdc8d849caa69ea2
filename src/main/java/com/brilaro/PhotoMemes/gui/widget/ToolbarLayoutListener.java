/*
 * Receives a toolbar's scale, offset and size.
 */
package com.brilaro.PhotoMemes.gui.widget;

public interface ToolbarLayoutListener {
   void setScale(float s);
   void setOffset(int x, int y);
   void setSize(int w, int h);
}
