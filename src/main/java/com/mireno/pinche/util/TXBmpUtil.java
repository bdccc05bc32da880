/*
 * Decodes the file twice: first the bounds alone, to read its size, then the pixels with the
 * largest power-of-two sample that keeps both sides at or above the request.
 */
package com.mireno.pinche.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file scaled down by a power of two so that it is not much larger than the
 * requested size.
 */
public class TXBmpUtil {

    public static Bitmap calculateInSampleSize(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // A zero or negative request keeps sample 1, a full-size decode. For example, 4000x3000
        // with a request of 1000x700 doubles to 4 (1000x750), since 8 would give a width of 500,
        // below 1000.
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth
                    && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
