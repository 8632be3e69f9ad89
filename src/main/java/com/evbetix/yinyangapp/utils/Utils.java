/*
 * Bitmap helpers: one clears a bitmap to fully transparent, and the other makes a given edge
 * colour transparent row by row. A null input returns null.
 */
package com.evbetix.yinyangapp.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Utils {

    /**
     * Color.alpha(0) is 0, so this is the ARGB int 0, fully transparent black.
     */
    static final int TRANSPARENT = Color.alpha(0);

    public static void makeTransparent(Bitmap bit){
        bit.eraseColor(TRANSPARENT);
    }

    public static Bitmap createTransparentBitmapFromBitmap(Bitmap bitmap,int replaceThisColor) {
        if(bitmap != null) {
            int picw = bitmap.getWidth();
            int pich = bitmap.getHeight();
            int[] pix = new int[picw * pich];
            bitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);
            // Each row is cleared from the left edge and then from the right edge, stopping at the
            // first pixel that is not an exact ARGB match; interior matches stay. For example, row
            // C C X C X C becomes 0 0 X C X 0.
            for (int y = 0; y < pich; y++) {
                int x;
                for (x = 0; x < picw; x++) {
                    int index = y * picw + x;
                    if (pix[index] == replaceThisColor) {
                        pix[index] = TRANSPARENT;
                    } else {
                        break;
                    }
                }

                for (x = picw - 1; x >= 0; x--) {
                    int index = y*picw+x;
                    if(pix[index] == replaceThisColor){
                        pix[index] = TRANSPARENT;
                    } else {
                        break;
                    }
                }

            }

            // ARGB_4444 keeps 4 bits per channel. A bitmap created from an int array is immutable,
            // so the code takes a mutable copy and recycles the temporary.
            Bitmap bm = Bitmap.createBitmap(pix, picw, pich, Bitmap.Config.ARGB_4444);
            Bitmap result = bm.copy(Bitmap.Config.ARGB_4444, true);
            bm.recycle();
            return result;
        } else {
            return null;
        }
    }
}
