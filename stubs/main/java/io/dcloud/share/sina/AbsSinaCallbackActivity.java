/* Stand-in for the share SDK's callback screen (a sign-in/share service, not rebuilt here). */
package io.dcloud.share.sina;

import android.app.Activity;
import android.os.Bundle;

/** Takes the share result intent, hands it back as this screen's result and closes. */
public class AbsSinaCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
