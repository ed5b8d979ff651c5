/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.feature.internal.sdk.SDK;
import io.dcloud.feature.internal.sdk.WebApp;

/** The engine's entry: starts the core and hands the activity's events to the running web app. */
public class EntryProxy implements ICore {
    private final Activity mActivity;
    private final ICoreStatusListener mListener;

    private EntryProxy(Activity activity, ICoreStatusListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public static EntryProxy init(Activity activity, ICoreStatusListener listener) {
        RInformation.DRAWABLE_SPLASH = activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName());
        return new EntryProxy(activity, listener);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, IOnCreateSplashView splash) {
        mListener.onCoreReady(this);
        mListener.onCoreInitEnd(this);
    }

    /** Consumes only BACK pressed while the page can go back, and goes back. */
    public boolean onActivityExecute(Activity activity, SysEventType type, Object args) {
        WebApp app = SDK.app;
        if (type == SysEventType.onKeyDown && app != null && (Integer) ((Object[]) args)[0] == KeyEvent.KEYCODE_BACK
                && app.obtainWebview().canGoBack()) {
            app.obtainWebview().goBack();
            return true;
        }
        return false;
    }

    public void onPause(Activity activity) {
        fire("pause");
    }

    public void onResume(Activity activity) {
        fire("resume");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        fire("newintent");
    }

    public void onConfigurationChanged(Activity activity, int orientation) {
        fire("orientationchange");
    }

    public void onStop(Activity activity) {
        if (SDK.app != null) {
            SDK.app.stop();
        }
    }

    private void fire(String event) {
        if (SDK.app != null) {
            SDK.app.fire(event);
        }
    }
}
