/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.DHInterface;

import android.view.View;

/** The root view of a web app. */
public interface IWebAppRootView {
    View obtainMainView();
}
