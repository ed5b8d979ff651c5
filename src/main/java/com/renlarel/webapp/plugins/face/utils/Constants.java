/*
 * Shared settings: the fixed preview size used by the camera and capture code, and a mutable score
 * threshold that is 0.0 until something assigns it.
 */
package com.renlarel.webapp.plugins.face.utils;

/**
 * Camera preview size and the liveness pass mark.
 */
public class Constants {
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;
    /** The lowest server score that passes the liveness check; LivenessActivity sets it. */
    public static double SCORE;
}
