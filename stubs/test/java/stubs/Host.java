/*
 * The host's parts for the tests and the start (see SCOPE.md, "Seen here"): the device's cameras
 * and frames, its media, the page's bridge, and waiting for the app's background threads.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.renlarel.webapp.EwayWebAcitivity;

import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.internal.sdk.WebApp;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

public final class Host {
    public static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
    public static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    /** The device's cameras, one for each facing given, every sound a second long. */
    public static void device(int... facings) {
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < facings.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[i];
            info.orientation = facings[i] == FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(i, info);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A 640x480 NV21 frame: a gradient (something before the lens) or one grey. */
    public static byte[] frame(boolean content) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (content && i < 640 * 480 ? i % 640 / 4 + i / 640 / 8 : 128);
        }
        return frame;
    }

    /** Starts the app as the launcher does. */
    public static ActivityController<EwayWebAcitivity> launch() {
        return Robolectric.buildActivity(EwayWebAcitivity.class, Intent.makeMainActivity(
                new ComponentName(RuntimeEnvironment.getApplication(), EwayWebAcitivity.class))).setup();
    }

    /** The running web app's page. */
    public static WebView page() {
        return SDK.app.obtainWebview();
    }

    /** The lifecycle of the screen that exec opened last. */
    public static ActivityController<? extends Activity> screen;

    /** What the page's plus.bridge.exec(feature, action, args) does; gives the screen it opened, if any. */
    public static <T extends Activity> T exec(String action, String args, Class<T> opens) throws Exception {
        ((WebApp) shadowOf(page()).getJavascriptInterface("_dcBridge")).exec("FacePlugin", action, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (opens == null) {
            return null;
        }
        ActivityController<T> controller = Robolectric.buildActivity(opens, intent).setup();
        screen = controller;
        return controller.get();
    }

    /** The result of the page's last callback, when it is the one for that id and status; else null. */
    public static JSONArray callback(String callbackId, int status) {
        String js = shadowOf(page()).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("plus.bridge.callbackFromNative(\"" + callbackId + "\"," + status + ",")) {
            return null;
        }
        try {
            return new JSONArray(js.substring(js.indexOf('['), js.lastIndexOf(']') + 1));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }

    /** Tells the view's holder callbacks that its surface exists. */
    public static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** Answers the activity's pending permission request, as the user does in the system's dialog. */
    public static void answerPermissions(Activity activity, int... results) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction())) {
            throw new AssertionError("no permission request: " + request);
        }
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            LockSupport.parkNanos(10_000_000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
