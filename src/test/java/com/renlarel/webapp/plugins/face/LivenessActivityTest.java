/*
 * Runs the liveness screen the way the web page does. Each test grants camera and storage, starts
 * the host and a local AppServer, and calls the feature's captureImage action through Host.exec.
 * The screen's private camera and player fields are read by reflection. Frames are pushed through
 * the shadow camera's preview callback, and the main looper is advanced so delayed work runs.
 * Results are read from the page's callbacks by id. The tests cover a full capture, leaving early,
 * reopening after the background, upload failures with the retry dialog, and the choice of camera.
 */
package com.renlarel.webapp.plugins.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.renlarel.webapp.hebei.R;

import io.dcloud.common.util.JSUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppServer;
import stubs.Host;

/** Face liveness capture from the page, and closing it. */
@RunWith(RobolectricTestRunner.class)
public class LivenessActivityTest {
    /**
     * Created fresh in setUp and stopped in tearDown, so no test inherits another's server; one
     * test stops it early to make the upload fail.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = new AppServer("1.1.0", "", new byte[0]);
        // Granted before the host starts, so every capture here runs with camera and storage
        // access already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LivenessActivity captureImage(int cameraId) throws Exception {
        // The action's arguments are the page's JSON array: callback id "cb1", then the requested
        // camera number; the result is the screen Host.exec brings up.
        return Host.exec("captureImage", "[\"cb1\"," + cameraId + "]", LivenessActivity.class);
    }

    private static Camera camera(LivenessActivity screen) {
        return ReflectionHelpers.getField(screen, "camera");
    }

    @Test
    public void captureSendsAFaceToTheServerAndCallsThePageBack() throws Exception {
        Host.device(Host.FRONT);
        LivenessActivity screen = captureImage(0);
        Camera camera = camera(screen);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        // The player field must be playing as soon as the capture screen is up.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "player")).isPlaying());

        // This frame is expected to hold no face, so the screen keeps its prompt asking the user
        // to move the face into the box.
        shadowOf(camera).invokePreviewCallback(Host.frame(false));
        assertEquals("请将脸部移到方框内", ((TextView) screen.findViewById(R.id.textInfo)).getText().toString());

        shadowOf(camera).invokePreviewCallback(Host.frame(true));
        // Two seconds on the main looper: the screen waits that long after seeing a face before
        // sending, which the early-leave test relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The result does not arrive at once, so poll until the OK callback for cb1 is there.
        Host.await(() -> Host.callback("cb1", JSUtil.OK) != null);
        JSONArray result = Host.callback("cb1", JSUtil.OK);
        byte[] jpeg = Base64.decode(result.getString(0), Base64.DEFAULT);
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        // The second element must be the lowercase hex SHA-256 of those JPEG bytes; BigInteger
        // drops leading zeros, so %064x pads back to 64 digits.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(jpeg))),
                result.getString(1));
        // The third element must be a plain decimal number.
        assertTrue(result.getString(2).matches("\\d+"));

        // finishCapture takes an empty argument array and brings up no screen, hence the null
        // class.
        Host.exec("finishCapture", "[]", null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingWithinTwoSecondsOfAFaceSendsNothing() throws Exception {
        Host.device(Host.FRONT);
        LivenessActivity screen = captureImage(0);
        shadowOf(camera(screen)).invokePreviewCallback(Host.frame(true));
        // The handler is kept before teardown, so its queue can still be checked once the screen
        // is destroyed.
        Handler hand = screen.hand;
        Host.screen.pause().stop();
        // Between stop and destroy the surface's destruction is signalled by hand, as happens when
        // the screen leaves.
        screen.surfaceDestroyed(screen.<SurfaceView>findViewById(R.id.surfaceViewOverlap).getHolder());
        Host.screen.destroy();
        // RESULT_DATAS is read by reflection; no such message may be pending, so the face seen
        // less than two seconds before leaving is never sent.
        assertFalse(hand.hasMessages(ReflectionHelpers.getStaticField(LivenessActivity.class, "RESULT_DATAS")));
    }

    @Test
    public void previewReopensAfterTheBackgroundAndTakesASupportedSize() throws Exception {
        Host.device(Host.FRONT);
        LivenessActivity screen = captureImage(0);
        SurfaceView surface = screen.findViewById(R.id.surfaceViewOverlap);
        Host.screen.pause().stop();
        screen.surfaceDestroyed(surface.getHolder());
        // Restart, start and resume mirror coming back from the background; the surface is then
        // recreated by hand so the screen opens its camera again.
        Host.screen.restart().start().resume();
        Host.surfaceCreated(surface);
        assertTrue(shadowOf(camera(screen)).isPreviewing());
        shadowOf(camera(screen)).invokePreviewCallback(Host.frame(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After reopening, a face frame must still lead to the OK callback.
        Host.await(() -> Host.callback("cb1", JSUtil.OK) != null);

        // A fresh device list, then parameters that support only 320x240, since
        // initSupportedPreviewSizes starts the list over; the next capture must take 320 wide
        // rather than 640.
        Host.device(Host.FRONT);
        Camera.Parameters sizes = Camera.open(0).getParameters();
        shadowOf(sizes).initSupportedPreviewSizes();
        shadowOf(sizes).addSupportedPreviewSize(320, 240);
        assertEquals(320, camera(captureImage(0)).getParameters().getPreviewSize().width);
    }

    @Test
    public void retryDialogLosesItsConfirmButtonAfterTheThirdRetryAndCancelCallsBackError() throws Exception {
        Host.device(Host.FRONT);
        LivenessActivity screen = captureImage(0);
        server.stop();
        shadowOf(camera(screen)).invokePreviewCallback(Host.frame(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Four failures in a row: the first three dialogs keep the confirm button, and the fourth
        // shows cancel only.
        for (int failure = 1; failure <= 4; failure++) {
            Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View sure = dialog.findViewById(R.id.dialog_sure);
            assertEquals(failure <= 3 ? View.VISIBLE : View.GONE, sure.getVisibility());
            // Confirm retries, so a face frame is fed again to start the next upload; on the
            // fourth pass cancel ends the capture.
            dialog.findViewById(failure <= 3 ? R.id.dialog_sure : R.id.dialog_cancel).performClick();
            shadowOf(camera(screen)).invokePreviewCallback(Host.frame(true));
        }
        // Cancel answers cb1 with ERROR and an empty array.
        assertEquals(0, Host.callback("cb1", JSUtil.ERROR).length());
    }

    @Test
    public void cameraChoiceFallsBackToTheOtherFacingOrToasts() throws Exception {
        Host.device(Host.BACK, Host.FRONT);
        // With back at id 0 and front at id 1, argument 1 opens id 0 and argument 0 opens id 1, so
        // the argument does not name the id directly.
        captureImage(1);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        captureImage(0);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        Host.device(Host.FRONT);
        // With the front camera alone at id 0, argument 1 falls back to it.
        captureImage(1);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        Host.device();
        // With no cameras the screen keeps no camera and toasts a request to check that the device
        // camera works.
        assertNull(camera(captureImage(0)));
        assertEquals("请检查设备摄像头是否正常！", ShadowToast.getTextOfLatestToast());
    }
}
