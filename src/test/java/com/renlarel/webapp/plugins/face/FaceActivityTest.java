/*
 * Builds the face preview screen with a back and a front camera, signals the preview surface's
 * creation through Host, and reads the opened camera out of the screen's private fields by
 * reflection. The one test checks several things in turn. The front camera must be chosen and
 * previewing at 640x480, and a delivered frame must be handed back as a callback buffer. Pausing
 * must release the camera, and the title bar's first child must finish the screen. With only a
 * back camera, the screen must hold no camera.
 */
package com.renlarel.webapp.plugins.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlarel.webapp.hebei.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

/** The face preview screen. */
@RunWith(RobolectricTestRunner.class)
public class FaceActivityTest {

    /** Tells the screen's callbacks that the preview surface exists, and gives the opened camera. */
    private static Camera createSurface(FaceActivity screen) {
        Host.surfaceCreated(screen.findViewById(R.id.surfaceViewPreview));
        // The camera sits in the private mCameraProxy field, which can still be null; reading
        // mCamera through a null proxy would fail, so the helper returns null instead.
        Object proxy = ReflectionHelpers.getField(screen, "mCameraProxy");
        return proxy == null ? null : ReflectionHelpers.getField(proxy, "mCamera");
    }

    @Test
    public void previewsTheFrontCameraReturnsFramesAndReleasesOnPause() {
        Host.device(Host.BACK, Host.FRONT);
        ActivityController<FaceActivity> controller = Robolectric.buildActivity(FaceActivity.class).setup();
        FaceActivity screen = controller.get();
        TextView title = (TextView) ((ViewGroup) screen.findViewById(R.id.titleBar)).getChildAt(1);
        assertEquals("实名认证", title.getText().toString());

        Camera camera = createSurface(screen);
        // Cameras are numbered in the order given to Host.device, so id 1 here is the front
        // camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        byte[] frame = Host.frame(true);
        shadowOf(camera).invokePreviewCallback(frame);
        // assertSame checks identity: the very array passed to the callback must come back as the
        // second added buffer, after the one queued before preview.
        assertSame(frame, shadowOf(camera).getAddedCallbackBuffers().get(1));

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        ((ViewGroup) screen.findViewById(R.id.titleBar)).getChildAt(0).performClick();
        assertTrue(screen.isFinishing());

        // With only a back camera, a fresh screen finds no front camera and is expected to keep no
        // camera at all.
        Host.device(Host.BACK);
        assertNull(createSurface(Robolectric.buildActivity(FaceActivity.class).setup().get()));
    }
}
