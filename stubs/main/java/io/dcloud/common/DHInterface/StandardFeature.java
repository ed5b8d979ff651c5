/* Stand-in for the DCloud 5+ engine (not served by any registry): only what the app calls. */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of a native feature. The engine creates it once, calls onStart, then calls its public
 * method named by each action as action(IWebview, JSONArray).
 */
public class StandardFeature {

    public void onStart(Context context, Bundle savedInstanceState, String[] pNicknames) {
    }
}
