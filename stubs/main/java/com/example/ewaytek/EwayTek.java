/*
 * Stand-in for the EwayTek face SDK, a native library that can't be had here. Like a device, it
 * only tells whether anything stands before the lens: a frame of one colour holds no face.
 */
package com.example.ewaytek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** The face SDK: init once, then detect faces in JPEG frames. */
public class EwayTek {
    private static final EwayTek INSTANCE = new EwayTek();
    private boolean mInited;

    public static EwayTek sharedInstance() {
        return INSTANCE;
    }

    public void eway_InitSDK(Context context) {
        mInited = true;
    }

    /**
     * Returns -1 before init or for bytes that don't decode, 0 for a frame of one colour, else 1
     * with the face's left, top, right and bottom (here the frame's bounds) in faces.
     */
    public int eway_Detect(byte[] jpeg, int[] faces) {
        Bitmap frame = mInited ? BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) : null;
        if (frame == null) {
            return -1;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (pixel != pixels[0]) {
                faces[0] = 0;
                faces[1] = 0;
                faces[2] = width;
                faces[3] = height;
                return 1;
            }
        }
        return 0;
    }
}
