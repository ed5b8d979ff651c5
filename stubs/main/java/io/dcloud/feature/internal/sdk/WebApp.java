/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** One web app with one page: its main view holds the WebView that runs the app's launch page. */
public class WebApp implements IApp, IWebAppRootView, IWebview {
    private static final String TAG = "DCloudEngine";
    /** Gives the page plus.bridge; results come back as the page's "plusresult" event. */
    private static final String PLUS = "window.plus={bridge:{exec:function(f,a,x){_dcBridge.exec(f,a,JSON.stringify(x))},"
            + "callbackFromNative:function(i,s,m,k){document.dispatchEvent(new CustomEvent('plusresult',"
            + "{detail:[i,s,m]}))}}};document.dispatchEvent(new Event('plusready'))";

    private final Activity mActivity;
    private final FrameLayout mMainView;
    private final WebView mWebView;
    private final Map<String, StandardFeature> mFeatures = new HashMap<>();
    private IAppStatusListener mStatusListener;

    WebApp(Activity activity, String appPath) {
        mActivity = activity;
        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "_dcBridge");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(PLUS, null);
            }
        });
        mMainView = new FrameLayout(activity);
        mMainView.addView(mWebView);
        String www = appPath.substring(1) + "/www/";
        try (Scanner manifest = new Scanner(activity.getAssets().open(www + "manifest.json"), "UTF-8")) {
            String launch = new JSONObject(manifest.useDelimiter("\\A").next()).getString("launch_path");
            Log.i(TAG, "start " + appPath + " at " + launch);
            mWebView.loadUrl("file:///android_asset/" + www + launch);
        } catch (Exception e) {
            throw new IllegalStateException(appPath + " has no manifest.json", e);
        }
    }

    /** The page's plus.bridge.exec(feature, action, args): calls the feature's action(IWebview, JSONArray). */
    @JavascriptInterface
    public void exec(String feature, String action, String args) throws Exception {
        Log.i(TAG, "exec " + feature + "." + action + " " + args);
        StandardFeature target = mFeatures.get(feature);
        if (target == null) {
            target = (StandardFeature) Class.forName(SDK.features.get(feature)).newInstance();
            target.onStart(mActivity, null, null);
            mFeatures.put(feature, target);
        }
        target.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(target, this, new JSONArray(args));
    }

    /** Hands an engine event (pause, resume, newintent, ...) to the page. */
    public void fire(String event) {
        mWebView.evaluateJavascript("document.dispatchEvent(new Event('" + event + "'))", null);
    }

    /** Stops the app, telling its status listener. */
    public void stop() {
        SDK.app = null;
        if (mStatusListener != null) {
            mStatusListener.onStop();
        }
    }

    @Override
    public IWebAppRootView obtainWebAppRootView() {
        return this;
    }

    @Override
    public void setIAppStatusListener(IAppStatusListener listener) {
        mStatusListener = listener;
    }

    @Override
    public View obtainMainView() {
        return mMainView;
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public WebView obtainWebview() {
        return mWebView;
    }
}
