/*
 * Static image helpers used on captured camera frames.
 */
package com.renlarel.webapp.plugins.face.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Picture helpers.
 */
public class PicProcessUtils {

    /** The bitmap turned clockwise by angle degrees. */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 degrees the width and height swap, so 640x480 becomes 480x640; passing true
        // applies filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
