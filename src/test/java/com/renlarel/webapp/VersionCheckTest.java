/*
 * Robolectric tests of the update check that runs when EwayWebAcitivity starts, each against its
 * own AppServer stopped after the test. A newer offer must lead to a storage permission request.
 * Once both storage permissions are granted, a dialog shows the server's notes, and its positive
 * button downloads the file into the app's files directory and opens it with ACTION_VIEW. An equal
 * offer shows nothing, and a refused storage permission opens the app's settings page instead of
 * the dialog.
 */
package com.renlarel.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.AppServer;
import stubs.Host;

/** The version check on resume and the forced update. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private AppServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionAsksForStorageThenDownloadsTheForcedUpdate() throws Exception {
        byte[] apk = "PK apk bytes 1.2.0".getBytes("UTF-8");
        server = new AppServer("1.2.0", "修复若干问题", apk);
        EwayWebAcitivity activity = Host.launch().get();
        // The permission request is started for a result, so its appearance marks the end of the
        // check; comparing the installed 1.1.0 with 1.2.0 logs version:-1.
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(ShadowLog.getLogsForTag("FacePlugin").stream().anyMatch(log -> log.msg.equals("version:-1")));

        Host.answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent's data is a file path, and the saved file must hold exactly the bytes
        // the server served.
        File saved = new File(install.getData().getPath());
        assertEquals(activity.getFilesDir(), saved.getParentFile());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void sameVersionShowsNothingAndARefusedPermissionOpensSettings() throws Exception {
        server = new AppServer("1.1.0", "", new byte[0]);
        Host.launch();
        // An equal version logs version:0 and leaves no dialog.
        Host.await(() -> ShadowLog.getLogsForTag("FacePlugin").stream().anyMatch(log -> log.msg.equals("version:0")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Stopping here frees the way for the second server; tearDown then stops the later one,
        // since it reads the reassigned field.
        server.stop();

        server = new AppServer("1.2.0", "", new byte[0]);
        EwayWebAcitivity activity = Host.launch().get();
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A single refusal is enough: the settings page opens and the dialog never shows.
        Host.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data has the form Uri.fromParts builds in gotoPermissionSettings: package, a colon,
        // then the package name.
        assertEquals("package:com.renlarel.webapp.hebei", settings.getDataString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
