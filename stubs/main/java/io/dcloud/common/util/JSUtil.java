/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hands a feature's result back to the page that called it. */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /** Calls the page's plus.bridge.callbackFromNative(callbackId, status, result, keep). */
    public static void execCallback(IWebview webview, String callbackId, JSONArray result, int status, boolean keep) {
        webview.obtainWebview().evaluateJavascript("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId)
                + "," + status + "," + result + "," + keep + ")", null);
    }
}
