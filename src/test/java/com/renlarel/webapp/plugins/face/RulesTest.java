/*
 * Checks two small rules outside any screen. VersionUtils.compareVersion compares dotted versions
 * part by part as numbers. PermissionsManager answers a listener about camera and storage. Each
 * answer is recorded as a string in answers, so one list assertion covers the order and content of
 * several requests, while Host.answerPermissions plays the user's reply to the system request.
 */
package com.renlarel.webapp.plugins.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.renlarel.webapp.plugins.face.permission.PermissionListener;
import com.renlarel.webapp.plugins.face.permission.PermissionsManager;
import com.renlarel.webapp.plugins.face.utils.VersionUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** Version comparison and the permission answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Shared by every request in the test and never cleared, so an index counts all answers given
     * so far.
     */
    private final List<String> answers = new ArrayList<>();
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void hasPermission(List<String> granted, boolean isAll) {
            // isAll is written out so a full grant can be told from a partial one.
            answers.add("has " + granted + " " + isAll);
        }

        @Override
        public void noPermission(List<String> denied, boolean neverAsk) {
            answers.add("no " + denied);
        }
    };

    @Test
    public void compareVersionComparesDottedPartsAsNumbers() {
        assertEquals(-1, VersionUtils.compareVersion("1.1.0", "1.2.0"));
        // 1.10.0 is newer than 1.9.0: as numbers 10 > 9, though as text "10" sorts before "9".
        assertEquals(1, VersionUtils.compareVersion("1.10.0", "1.9.0"));
        assertEquals(-1, VersionUtils.compareVersion("1.9.0", "1.10.0"));
        // A missing part counts as zero, so 1.1 equals 1.1.0 but is older than 1.1.1.
        assertEquals(0, VersionUtils.compareVersion("1.1", "1.1.0"));
        assertEquals(-1, VersionUtils.compareVersion("1.1", "1.1.1"));
    }

    @Test
    public void permissionAnswersForGrantedRefusedAndPartlyGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        request(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        request(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // Camera granted and storage denied: only the denied one is reported, through
        // noPermission.
        request(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("has [" + CAMERA + ", " + WRITE + "] true", "no [" + CAMERA + ", " + WRITE + "]",
                "no [" + WRITE + "]"), answers);

        // What is already granted is not asked for again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        PermissionsManager.with(activity).permission(CAMERA, WRITE).request(listener);
        // The system request intent names WRITE alone, since CAMERA is already granted.
        assertArrayEquals(new String[]{WRITE}, shadowOf(activity).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        PermissionsManager.with(activity).permission(CAMERA, WRITE).request(listener);
        // Index 3 follows the three answers above; no reply is played here, since both are already
        // granted.
        assertEquals("has [" + CAMERA + ", " + WRITE + "] true", answers.get(3));
    }

    private void request(Activity activity, int... results) {
        PermissionsManager.with(activity).permission(CAMERA, WRITE).request(listener);
        // Results are in the order CAMERA, WRITE, matching the permission call above.
        Host.answerPermissions(activity, results);
    }
}
