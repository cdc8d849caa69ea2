/* Stand-in for the JNI bitmap-operations library (native code, not served by a registry): the same work in plain
 * Java. The holder copies the bitmap's pixels, so the caller may recycle the bitmap; it rotates and scales the copy
 * and hands a new bitmap back. */
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
    public enum ScaleMethod {
        BilinearInterpolation
    }

    private int[] pixels;
    private int width;
    private int height;

    public JniBitmapHolder(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void rotateBitmapCw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swapSides(rotated);
    }

    public void rotateBitmapCcw90() {
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swapSides(rotated);
    }

    public void rotateBitmap180() {
        for (int i = 0, j = pixels.length - 1; i < j; i++, j--) {
            int pixel = pixels[i];
            pixels[i] = pixels[j];
            pixels[j] = pixel;
        }
    }

    /**
     * The method argument is ignored and bilinear interpolation is always used, while the library
     * also offers NearestNeighbour scaling.
     */
    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod method) {
        int[] scaled = new int[newWidth * newHeight];
        float xRatio = newWidth > 1 ? (width - 1) / (float) (newWidth - 1) : 0f;
        float yRatio = newHeight > 1 ? (height - 1) / (float) (newHeight - 1) : 0f;
        for (int y = 0; y < newHeight; y++) {
            float sy = y * yRatio;
            int y0 = (int) sy;
            int y1 = Math.min(y0 + 1, height - 1);
            float fy = sy - y0;
            for (int x = 0; x < newWidth; x++) {
                float sx = x * xRatio;
                int x0 = (int) sx;
                int x1 = Math.min(x0 + 1, width - 1);
                float fx = sx - x0;
                scaled[y * newWidth + x] = blend(pixels[y0 * width + x0], pixels[y0 * width + x1],
                        pixels[y1 * width + x0], pixels[y1 * width + x1], fx, fy);
            }
        }
        pixels = scaled;
        width = newWidth;
        height = newHeight;
    }

    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        freeBitmap();
        return bitmap;
    }

    public void freeBitmap() {
        pixels = null;
        width = 0;
        height = 0;
    }

    private void swapSides(int[] rotated) {
        pixels = rotated;
        int oldWidth = width;
        width = height;
        height = oldWidth;
    }

    private static int blend(int topLeft, int topRight, int bottomLeft, int bottomRight, float fx, float fy) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = channel(topLeft, shift) * (1 - fx) + channel(topRight, shift) * fx;
            float bottom = channel(bottomLeft, shift) * (1 - fx) + channel(bottomRight, shift) * fx;
            result |= Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return result;
    }

    private static int channel(int color, int shift) {
        return (color >>> shift) & 0xff;
    }
}
