/*
 * Hosts the DCloud engine in web-app mode inside a FrameLayout and passes lifecycle, key, menu,
 * configuration and activity-result events to that engine's EntryProxy. Each resume also asks the
 * server for the latest version through AuthenticationHttp, and the reply comes back on handler as
 * a DownLoadRespone. checkUpdate compares that reply with the installed version name. On a result
 * of -1 it requests storage permission, and only after a full grant does downloadConfig hand a
 * forced, always-shown update to UpdateAppUtils. mEntryProxy is the shared state, and nearly every
 * callback assumes onCreate has already set it.
 */
package com.renlarel.webapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;

import com.renlarel.webapp.hebei.R;
import com.renlarel.webapp.plugins.face.http.AppLog;
import com.renlarel.webapp.plugins.face.http.AuthenticationHttp;
import com.renlarel.webapp.plugins.face.http.DownLoadRespone;
import com.renlarel.webapp.plugins.face.permission.Permission;
import com.renlarel.webapp.plugins.face.permission.PermissionListener;
import com.renlarel.webapp.plugins.face.permission.PermissionsManager;
import com.renlarel.webapp.plugins.face.utils.VersionUtils;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.List;

import model.UiConfig;
import model.UpdateConfig;

import update.UpdateAppUtils;

public class EwayWebAcitivity extends Activity {
    private static final String TAG = EwayWebAcitivity.class.getSimpleName();

    /**
     * Set once in onCreate; every event forwarder below except onConfigurationChanged dereferences
     * it with no null check.
     */
    EntryProxy mEntryProxy = null;
    boolean doHardAcc = true;
    /**
     * The no-argument Handler binds to the Looper of the thread creating the activity, the main
     * thread, so checkUpdate and the permission requests it starts run on the UI thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // 版本信息返回
            if (msg.what == AuthenticationHttp.VERSION){
                // A what of VERSION is taken to always carry a DownLoadRespone; any other obj type
                // throws ClassCastException here.
                DownLoadRespone downLoadRespone = (DownLoadRespone) msg.obj;
                checkUpdate(downLoadRespone);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Initialised here, before any resume can lead to downloadConfig calling
        // UpdateAppUtils.getInstance().
        UpdateAppUtils.init(this);
        if (mEntryProxy == null) {
            FrameLayout container = new FrameLayout(this);
            // 启动引擎
            mEntryProxy = EntryProxy.init(this, new WebappModeListener(this, container));
            mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBAPP, null);
            // The container becomes the content view only after the engine's onCreate, so anything
            // the listener adds appears on screen.
            setContentView(container);

        }
    }

    /**
     * Requests the storage group and calls checkUpdate only when every permission in it is
     * granted; a partial grant does nothing.
     */
    private void permission(final DownLoadRespone downLoadRespone){
        PermissionsManager.with(this).permission(Permission.Group.STORAGE).request(new PermissionListener() {
            @Override
            public void hasPermission(List<String> grantedPermission, boolean isAll) {
                    if (isAll){
                        checkUpdate(downLoadRespone);
                    }
            }

            @Override
            public void noPermission(List<String> noPermission, boolean neverAsk) {
                PermissionsManager.gotoPermissionSettings(EwayWebAcitivity.this , true);
            }
        });
    }

    private void checkUpdate(final DownLoadRespone entity){
        // Compares the installed version name with the server's; -1 is the only result that starts
        // an update.
        int version = VersionUtils.compareVersion(VersionUtils.getVersionName(EwayWebAcitivity.this),entity.getVersion());
        AppLog.D("version:"+version);
        if (version==-1){
            // Storage permission is requested before the update is configured, and downloadConfig
            // runs only when isAll is true.
            PermissionsManager.with(EwayWebAcitivity.this).permission(Permission.Group.STORAGE).request(new PermissionListener() {
                @Override
                public void hasPermission(List<String> grantedPermission, boolean isAll) {
                    if (isAll){
                        downloadConfig(entity);
                    }
                }

                @Override
                public void noPermission(List<String> noPermission, boolean neverAsk) {
                    // A denial only opens the system settings; nothing retries until the next
                    // onResume fetches the version again.
                    PermissionsManager.gotoPermissionSettings(EwayWebAcitivity.this, true);
                }
            });

        }
    }

    private void downloadConfig(DownLoadRespone entity) {
        final UpdateConfig updateConfig = new UpdateConfig();
        // Force plus always-show makes the update dialog appear on every check whose compare
        // result is -1.
        updateConfig.setAlwaysShow(true);
        updateConfig.setForce(true);
        updateConfig.setNotifyImgRes(R.drawable.icon);
        updateConfig.setServerVersionName(entity.getVersion()); //跟Server版本号一致
        updateConfig.setAlwaysShowDownLoadDialog(true);
        updateConfig.setShowDownloadingToast(true);
        // Current milliseconds plus "update" gives each download a different save name, e.g.
        // 12345update.
        updateConfig.setApkSaveName(System.currentTimeMillis()+"update");
        final UiConfig uiConfig = new UiConfig();
        uiConfig.setUiType("SIMPLE");
        UpdateAppUtils.getInstance()
                .apkUrl(entity.getDownUrl())
                .updateTitle("版本更新")
                .updateContent(entity.getContent())
                .updateConfig(updateConfig)
                .uiConfig(uiConfig)
                .update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onCreateOptionMenu, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEntryProxy.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the activity asks the server again. The answer
        // comes back through handler with what VERSION.
        AuthenticationHttp.getInstance().getVersion(VersionUtils.getVersionName(this),handler);
        mEntryProxy.onResume(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flags are compared for exact equality, so only an intent carrying exactly these
        // three flags and no others is kept from the engine; any extra or missing flag forwards
        // it.
        if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
            mEntryProxy.onNewIntent(this,intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine's stop is tied to the activity's destruction, not to its onStop.
        mEntryProxy.onStop(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyDown, new Object[]{keyCode, event});
        // The engine sees the key first; only when it returns false does the default handling run,
        // e.g. BACK finishing the activity.
        return !ret ? super.onKeyDown(keyCode, event): ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyUp, new Object[]{keyCode, event});
        return !ret ? super.onKeyUp(keyCode, event) : ret;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean ret = mEntryProxy.onActivityExecute(this, ISysEventListener.SysEventType.onKeyLongPress, new Object[]{keyCode, event});
        return !ret ? super.onKeyLongPress(keyCode, event): ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            // Orientation is read from the current resources rather than newConfig, and this is
            // the only forwarder that checks mEntryProxy for null.
            int orientation = getResources().getConfiguration().orientation;
            if (mEntryProxy != null) mEntryProxy.onConfigurationChanged(this, orientation);
        super.onConfigurationChanged(newConfig);
        }catch (Exception e){
            e.printStackTrace();
        }
    };

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // super is not called, so every activity result goes to the engine alone.
        mEntryProxy.onActivityExecute(this,ISysEventListener.SysEventType.onActivityResult,new Object[]{requestCode,resultCode,data});
    }

}
