/*
 * Runs the ID-card capture the way the page does. With camera permission, a front and a back
 * camera and a local AppServer, it calls captureOcr through Host.exec, feeds one face frame and
 * presses the capture button. It decodes the JPEG from the page's OK callback to check that the
 * frame was turned upright. It then opens a second capture and leaves by the title bar's back
 * arrow, which must answer ERROR and finish the screen.
 */
package com.renlarel.webapp.plugins.face.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlarel.webapp.hebei.R;

import io.dcloud.common.util.JSUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppServer;
import stubs.Host;

/** ID-card capture from the page. */
@RunWith(RobolectricTestRunner.class)
public class OCRActivityTest {
    /**
     * Created inside the test and stopped in tearDown.
     */
    private AppServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void captureSendsTheFrameUprightAndTheBackArrowCallsBackError() throws Exception {
        server = new AppServer("1.1.0", "", new byte[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.device(Host.FRONT, Host.BACK);
        Host.launch();

        OCRActivity screen = Host.exec("captureOcr", "[\"cb2\"]", OCRActivity.class);
        // The hint must ask for the card's portrait side.
        assertTrue(((TextView) screen.findViewById(R.id.textInfo)).getText().toString().contains("人像面"));
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mCameraProxy"), "mCamera");
        // Cameras are listed front then back, so id 1 is the back camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowOf(camera).invokePreviewCallback(Host.frame(true));
        screen.findViewById(R.id.ocr_capture).performClick();
        byte[] jpeg = Base64.decode(Host.callback("cb2", JSUtil.OK).getString(0), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A 640x480 preview frame comes back 480 wide and 640 high, so it was turned a quarter
        // turn.
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
        // The frame's top-left corner (dark) is turned to the top-right.
        assertTrue(Color.red(image.getPixel(470, 10)) < Color.red(image.getPixel(10, 630)));
        // The screen closes after sending the capture.
        assertTrue(screen.isFinishing());

        screen = Host.exec("captureOcr", "[\"cb3\"]", OCRActivity.class);
        ((ViewGroup) screen.findViewById(R.id.titleBar)).getChildAt(0).performClick();
        // The back arrow answers cb3 with ERROR and an empty array.
        assertEquals(0, Host.callback("cb3", JSUtil.ERROR).length());
        assertTrue(screen.isFinishing());
    }
}
