/*
 * Sina share callback activity whose behaviour all comes from AbsSinaCallbackActivity.
 */
package com.renlarel.webapp;

import io.dcloud.share.sina.AbsSinaCallbackActivity;

public class SinaCallbackActivity extends AbsSinaCallbackActivity {

}
