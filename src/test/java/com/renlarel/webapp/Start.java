/*
 * Walks through the app in a fixed order, where each step relies on the one before. The server
 * offers the version given by the offer property, and the walk-through first clears any update
 * dialog. It then opens the liveness screen and closes it through finishCapture, takes an ID card
 * picture through OCRActivity, opens FaceActivity's preview and finally the share callback screen.
 * Each step prints a START line so it can be read alongside the plugin's log.
 */
package com.renlarel.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.renlarel.webapp.hebei.R;
import com.renlarel.webapp.plugins.face.FaceActivity;
import com.renlarel.webapp.plugins.face.LivenessActivity;
import com.renlarel.webapp.plugins.face.ocr.OCRActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.AppServer;
import stubs.Host;

/**
 * The start (see README): launches the app under Robolectric as the launcher does, with the server
 * stand-in on 127.0.0.1, and uses it as a user would, printing the app's log. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Robolectric's log goes to standard output, so the FacePlugin lines print between the
        // START lines.
        ShadowLog.stream = System.out;
        AppServer server = new AppServer(System.getProperty("offer", "1.2.0"), "修复若干问题", "APK 1.2.0".getBytes());
        Host.device(Host.FRONT, Host.BACK);
        // Granting camera and storage up front lets PermissionsManager answer at once, so no
        // permission request stops the walk-through.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EwayWebAcitivity app = Host.launch().get();
        // The version check runs on its own thread, and waiting for its version: log line means
        // any update dialog exists before the code looks for one.
        Host.await(() -> ShadowLog.getLogsForTag("FacePlugin").stream().anyMatch(log -> log.msg.startsWith("version:")));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog appears when the offered version is not newer, for example with offer set to
        // 1.1.0.
        if (update != null) {
            say("update dialog: " + shadowOf(update).getTitle() + " / " + shadowOf(update).getMessage());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            say("install: " + shadowOf(app).getNextStartedActivity().getData());
        }

        say("page: face liveness (cb1)");
        LivenessActivity liveness = Host.exec("captureImage", "[\"cb1\",0]", LivenessActivity.class);
        // One frame fed to the activity's camera field, followed by two seconds of main-looper
        // time, lets the liveness flow reach the cb1 callback.
        shadowOf(ReflectionHelpers.<android.hardware.Camera>getField(liveness, "camera")).invokePreviewCallback(Host.frame(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.await(() -> Host.callback("cb1", 1) != null);
        say("page callback: " + shadowOf(Host.page()).getLastEvaluatedJavascript().substring(0, 90) + "...");
        Host.exec("finishCapture", "[\"cb2\"]", null);
        say("liveness screen closed: " + liveness.isFinishing());

        say("page: ID card (cb3)");
        OCRActivity ocr = Host.exec("captureOcr", "[\"cb3\"]", OCRActivity.class);
        // The camera sits in the proxy's mCamera field; feeding it a frame sets mFrame, so the
        // capture click has something to send.
        Object proxy = ReflectionHelpers.getField(ocr, "mCameraProxy");
        shadowOf(ReflectionHelpers.<android.hardware.Camera>getField(proxy, "mCamera")).invokePreviewCallback(Host.frame(true));
        // The click answers cb3 and finishes the screen synchronously, so the page's last script
        // can be read straight away.
        ocr.findViewById(R.id.ocr_capture).performClick();
        // Printing only 90 characters keeps the long base64 JPEG out of the output.
        say("page callback: " + shadowOf(Host.page()).getLastEvaluatedJavascript().substring(0, 90) + "...");

        say("intent: FaceActivity");
        FaceActivity face = Robolectric.buildActivity(FaceActivity.class).setup().get();
        Host.surfaceCreated(face.findViewById(R.id.surfaceViewPreview));
        say("face preview open: " + (ReflectionHelpers.getField(face, "mCameraProxy") != null));
        face.onPause();
        face.finish();

        say("intent: SinaCallbackActivity");
        // An intent with no extras still finishes the screen at once.
        say("share callback closed: " + Robolectric.buildActivity(SinaCallbackActivity.class, new Intent())
                .create().get().isFinishing());
        server.stop();
    }

    private static void say(String line) {
        System.out.println("START: " + line);
    }
}
