/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.webkit.WebView;

/** A page of a web app, as features see it. */
public interface IWebview {
    Activity getActivity();

    IApp obtainApp();

    WebView obtainWebview();
}
