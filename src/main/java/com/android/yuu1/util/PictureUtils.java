/*
 * Decodes a photo at a reduced size and writes a bitmap out as a JPEG file at quality 90.
 * getSmallBitmap without sizes aims at 480 x 800.
 */
package com.android.yuu1.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/** Scaled-down decoding and JPEG saving of the photos users upload. */
public class PictureUtils {

    public static Bitmap getSmallBitmap(String path) {
        return getSmallBitmap(path, 480, 800);
    }

    /** The picture at path, halved while it stays at least width x height; null if unreadable. */
    public static Bitmap getSmallBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample size doubles only while both halved sides still reach the target. A 3000 x
        // 4000 photo against 480 x 800 goes 1, 2, 4 and stops, since 3000 / 8 is below 480, so it
        // decodes at 750 x 1000.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // The stream is closed in finally, so the file is released even if compress
                // throws. An IOException is logged, not thrown.
                out.close();
            }
        } catch (IOException e) {
            L.e("保存图片失败:" + e.getMessage());
        }
    }
}
