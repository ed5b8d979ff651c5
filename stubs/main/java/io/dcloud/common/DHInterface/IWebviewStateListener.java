/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.DHInterface;

/** Told of a web app's loading: -1 with the IWebview, 3 with the progress, 1 when loaded. */
public interface IWebviewStateListener {
    Object onCallBack(int pType, Object pArgs);
}
