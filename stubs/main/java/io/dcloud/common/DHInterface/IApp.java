/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.DHInterface;

/** A running web app. */
public interface IApp {

    IWebAppRootView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        void onStart();

        void onPause(IApp from, IApp to);

        String onStoped(boolean isStop, String appid);

        boolean onStop();
    }
}
