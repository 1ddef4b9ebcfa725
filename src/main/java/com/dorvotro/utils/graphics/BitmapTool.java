/*
 * Bitmap helpers: one scales a bitmap to exact target dimensions. The other crops away a uniform
 * border, whose color comes from the top-left pixel, and keeps a small margin. Both build their
 * result with Bitmap.createBitmap.
 */
package com.dorvotro.utils.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapTool {

    /**
     * Each axis is scaled on its own, so the aspect ratio is not kept. Example: 400x200 to 100x100
     * uses factors 0.25 and 0.5. The final false turns off bitmap filtering.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();

        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    public static Bitmap cropWhitespace(Bitmap bitmap) {
        int y1 = 0;
        int y2 = 0;
        int x1 = 0;
        int x2 = 0;

        // The top-left pixel defines the background, and any pixel that differs from it counts as
        // content.
        int pix = bitmap.getPixel(0, 0);

        // Four scans find the first content column from the left and from the right, and the first
        // content row from the top and from the bottom. Each scan stops at the first line that
        // holds content.
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                if (bitmap.getPixel(i, j) != pix) {
                    x1 = i;
                    break;
                }
            }
            if (x1 != 0) {
                break;
            }
        }

        for (int i = bitmap.getWidth() - 1; i >= 0; i--) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                if (bitmap.getPixel(i, j) != pix) {
                    x2 = i;
                    break;
                }
            }
            if (x2 != 0) {
                break;
            }
        }

        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                if (bitmap.getPixel(j, i) != pix) {
                    y1 = i;
                    System.out.println("Y1 is: " + y1);
                    break;
                }
            }
            if (y1 != 0) {
                break;
            }
        }

        for (int i = bitmap.getHeight() - 1; i >= 0; i--) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                if (bitmap.getPixel(j, i) != pix) {
                    y2 = i;
                    break;
                }
            }
            if (y2 != 0) {
                break;
            }
        }

        // Pads the found box by 10 pixels and clamps it to the bitmap. Example: width 500, x1=40,
        // x2=460 gives cutX 30 and widthX min(500,470)-30 = 440.
        int offset = 10;
        int cutX = Math.max(0, x1 - offset);
        int cutY = Math.max(0, y1 - offset);
        int widthX = Math.min(bitmap.getWidth(), x2 + offset) - cutX;
        int heightY = Math.min(bitmap.getHeight(), y2 + offset) - cutY;

        bitmap = Bitmap.createBitmap(bitmap, cutX, cutY, widthX, heightY,
                new Matrix(), true);
        return bitmap;
    }
}
