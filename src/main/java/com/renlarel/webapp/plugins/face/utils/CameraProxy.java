/*
 * Wraps the legacy android.hardware.Camera. openCamera picks a camera by its facing and records
 * that camera's info, and startPreview sets the preview size, attaches the surface, queues one
 * frame buffer and starts frames flowing to the callback. The caller must hand each buffer back
 * through addCallbackBuffer, and releaseCamera ends everything. isFrontCamera and getOrientation
 * read the info of the last camera examined, which is the last one listed when no facing matched.
 */
package com.renlarel.webapp.plugins.face.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens one camera by its facing and runs its preview at Constants' size with a frame buffer.
 */
public class CameraProxy {
    private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
    private Camera mCamera;

    public CameraProxy(Context context) {
    }

    /** Opens the first camera of that facing; false when there is none or it can't be opened. */
    public boolean openCamera(int facing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, mInfo);
            if (mInfo.facing == facing) {
                try {
                    // Camera.open throws when the camera is in use or unavailable, and that
                    // failure becomes a false return.
                    mCamera = Camera.open(i);
                } catch (RuntimeException e) {
                    mCamera = null;
                }
                // The search stops at the first camera with a matching facing, so a second camera
                // with the same facing is never tried, even when the first fails to open.
                return mCamera != null;
            }
        }
        return false;
    }

    public void startPreview(SurfaceHolder holder, Camera.PreviewCallback callback) throws IOException {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(Constants.PREVIEW_WIDTH, Constants.PREVIEW_HEIGHT);
        mCamera.setParameters(parameters);
        mCamera.setPreviewDisplay(holder);
        // One NV21 frame: a full-size luma plane and a quarter-size chroma plane per colour.
        mCamera.addCallbackBuffer(new byte[Constants.PREVIEW_WIDTH * Constants.PREVIEW_HEIGHT * 3 / 2]);
        // One 640x480 buffer is 460800 bytes, and frames stop until the callback returns it.
        mCamera.setPreviewCallbackWithBuffer(callback);
        mCamera.startPreview();
    }

    /** Hands a frame buffer back to the camera for the next frame. */
    public void addCallbackBuffer(byte[] buffer) {
        if (mCamera != null) {
            mCamera.addCallbackBuffer(buffer);
        }
    }

    public void releaseCamera() {
        if (mCamera != null) {
            // Clearing the callback first keeps frames from arriving while the camera is being
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public boolean isFrontCamera() {
        return mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** The opened camera's orientation in degrees. */
    public int getOrientation() {
        return mInfo.orientation;
    }
}
