/*
 * Listens to the DCloud engine's core status and builds its splash screen inside the activity's
 * root view. When the core is ready it initialises the SDK and requests all features. When core
 * init ends it starts the web app at "/apps/eway" and moves the app's main view into rootView,
 * hidden until the load-finished callback shows it. The fields app, pd, splashView and rootView
 * are shared between these callbacks, and the app listener removes the main view again when the
 * app stops.
 */
package com.renlarel.webapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

class WebappModeListener implements ICore.ICoreStatusListener, IOnCreateSplashView {

    View splashView = null;
    Activity activity = null;
    IApp app = null;
    ViewGroup rootView = null;
    ProgressDialog pd = null;

    public WebappModeListener(Activity activity, ViewGroup rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public boolean onCoreStop() {
        return false;
    }

    @Override
    public void onCoreReady(ICore core) {
        // The SDK is initialised with the core before features are requested.
        SDK.initSDK(core);
        SDK.requestAllFeature();
    }

    @Override
    public void onCoreInitEnd(ICore core) {
            // Passing this as the splash creator makes the engine call onCreateSplash and
            // onCloseSplash below.
            app = SDK.startWebApp(activity, "/apps/eway", "{url:''}", new IWebviewStateListener() {

                @Override
                public Object onCallBack(int pType, Object pArgs) {
                    switch (pType) {
                        // Type 1 dismisses any progress dialog and shows the main view hidden by
                        // case -1; it reads the field app assigned by startWebApp.
                        case 1:
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }
                            //显示应用主视图
                            app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            if (pd != null) {
                                // Type 3 shows load progress as a fraction of 100, e.g. pArgs 42
                                // gives "42/100".
                                pd.setMessage(pArgs + "/100");
                            }
                            break;
                        case -1:
                            // 先隐藏加入主视图，加载完成后再显示
                            IWebview webView = (IWebview) pArgs;
                            View appRootView = webView.obtainApp().obtainWebAppRootView().obtainMainView();
                            appRootView.setVisibility(View.INVISIBLE);
                            if (appRootView.getParent() != null)
                                ((ViewGroup) appRootView.getParent()).removeView(appRootView);
                            // Index 0 places the main view beneath rootView's other children, such
                            // as the splash view, so the splash stays on top.
                            rootView.addView(appRootView, 0);
                            break;
                    }
                    return null;
                }
            }, WebappModeListener.this);

            //应用停止时移除其视图
            app.setIAppStatusListener(new IApp.IAppStatusListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onPause(IApp iApp, IApp iApp1) {

                }

                @Override
                public String onStoped(boolean b, String s) {
                    return null;
                }

                @Override
                public boolean onStop() {
                    // When the app stops, its main view is taken out of rootView so the container
                    // no longer holds it.
                    rootView.removeView(app.obtainWebAppRootView().obtainMainView());
                    return false;
                }
            });
    }


    /**
     * 加载app自定义启动屏
     */
    @Override
    public Object onCreateSplash(Context context) {
        // The splash is built with the activity rather than the given context and added last, so
        // it sits above any existing children; the method returns null.
        splashView = new FrameLayout(activity);
        splashView.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
        rootView.addView(splashView);
        return null;
    }

    /**
     * 移除启动屏
     */
    @Override
    public void onCloseSplash() {
        // Removes the same splashView that onCreateSplash added.
        rootView.removeView(splashView);
    }

}
