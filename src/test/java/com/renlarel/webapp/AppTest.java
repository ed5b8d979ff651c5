/*
 * Robolectric tests of EwayWebAcitivity and SinaCallbackActivity. Each runs against an AppServer
 * that setUp starts and tearDown stops, offering version 1.1.0 with no notes and an empty file.
 * They check the handover from splash to page and the teardown of the view tree, how back presses
 * and new intents reach the web page, and that the share callback screen returns its result and
 * finishes.
 */
package com.renlarel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppServer;
import stubs.Host;

/** The start, the engine's events and the share callback. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Version 1.1.0 compares equal to the installed one, logging version:0 in
        // VersionCheckTest, so no update dialog gets in the way here.
        server = new AppServer("1.1.0", "", new byte[0]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsSplashThenMainViewAndDestroyRemovesIt() {
        ActivityController<EwayWebAcitivity> app = Robolectric.buildActivity(EwayWebAcitivity.class).create();
        // The root layout is the first child of the content frame, and right after create it holds
        // only the splash.
        ViewGroup root = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        View splash = root.getChildAt(0);
        View main = (View) Host.page().getParent();
        assertEquals(1, root.getChildCount());

        // After one queued main-looper task, the page's container sits below the splash but is
        // still invisible.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertSame(main, root.getChildAt(0));
        assertSame(splash, root.getChildAt(1));
        assertEquals(View.INVISIBLE, main.getVisibility());

        // Draining the looper removes the splash, shows the page and loads the bundled index.html.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, root.getChildCount());
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals("file:///android_asset/apps/eway/www/index.html", shadowOf(Host.page()).getLastLoadedUrl());

        // Destroying the activity must leave the root with no children.
        app.destroy();
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void keysTheEngineLeavesGetDefaultHandlingAndOnlyOtherIntentFlagsReachIt() {
        EwayWebAcitivity activity = Host.launch().get();
        WebView page = Host.page();
        // With history, a back press goes back in the page and the activity stays open; without
        // history, the same press finishes the activity.
        shadowOf(page).setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(page).setCanGoBack(false);
        pressBack(activity);
        assertTrue(activity.isFinishing());

        String before = shadowOf(page).getLastEvaluatedJavascript();
        // With BROUGHT_TO_FRONT and RESET_TASK_IF_NEEDED added, the intent must not reach the
        // page, while NEW_TASK alone fires a newintent event in it.
        activity.onNewIntent(new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        assertEquals(before, shadowOf(page).getLastEvaluatedJavascript());
        activity.onNewIntent(new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("'newintent'"));
    }

    private static void pressBack(Activity activity) {
        // Both the down and the up event go through dispatchKeyEvent, as a real key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void shareCallbackScreenTakesTheResultAndCloses() {
        // The result extra 0 must come back unchanged with RESULT_OK after create alone.
        Intent result = new Intent().putExtra("result", 0);
        Activity screen = Robolectric.buildActivity(SinaCallbackActivity.class, result).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("result", -1));
    }
}
