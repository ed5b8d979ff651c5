/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/** Binds the core, reads the app's features and starts its web app. */
public class SDK {
    public enum IntegratedMode { WEBAPP }

    /** The running web app, or null. */
    public static WebApp app;
    /** Feature name to class name, from assets/data/dcloud_properties.xml. */
    static final Map<String, String> features = new HashMap<>();
    private static Context sContext;

    public static void initSDK(ICore core) {
        sContext = ((EntryProxy) core).getActivity();
    }

    /** Reads every {@code <feature name="..." value="class"/>} the app registers. */
    public static void requestAllFeature() {
        try (InputStream in = sContext.getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    features.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("dcloud_properties.xml", e);
        }
    }

    /**
     * Shows the splash, builds the app's page and, once this call has returned, tells the listener
     * -1 (the page), 3 (progress) and 1 (loaded), then closes the splash.
     */
    public static IApp startWebApp(Activity activity, String appPath, String args, final IWebviewStateListener listener,
                                   final IOnCreateSplashView splash) {
        splash.onCreateSplash(activity);
        final WebApp started = new WebApp(activity, appPath);
        app = started;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onCallBack(-1, started));
        main.post(() -> listener.onCallBack(3, 100));
        main.post(() -> {
            listener.onCallBack(1, null);
            splash.onCloseSplash();
        });
        return started;
    }
}
