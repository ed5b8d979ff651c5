/* Small working replacement for the UpdateAppUtils library (no registry serves it here). */
package update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import model.UiConfig;
import model.UpdateConfig;

/** Offers an update, downloads the APK into the app's files and asks the system to install it. */
public class UpdateAppUtils {
    private static final String TAG = "UpdateAppUtils";
    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();
    private static Context sContext;
    private String mApkUrl;
    private String mTitle;
    private String mContent;
    private UpdateConfig mConfig = new UpdateConfig();

    /** The context that shows the dialogs; call once before update(). */
    public static void init(Context context) {
        sContext = context;
    }

    public static UpdateAppUtils getInstance() {
        return INSTANCE;
    }

    public UpdateAppUtils apkUrl(String apkUrl) {
        mApkUrl = apkUrl;
        return this;
    }

    public UpdateAppUtils updateTitle(String title) {
        mTitle = title;
        return this;
    }

    public UpdateAppUtils updateContent(String content) {
        mContent = content;
        return this;
    }

    public UpdateAppUtils updateConfig(UpdateConfig config) {
        mConfig = config;
        return this;
    }

    /**
     * The argument is ignored here, so no UI settings take effect, unlike the UpdateAppUtils
     * library, which styles its update dialog with it.
     */
    public UpdateAppUtils uiConfig(UiConfig uiConfig) {
        return this;
    }

    /** Shows the title and content; a forced update can't be dismissed. */
    public void update() {
        final Context context = sContext;
        new AlertDialog.Builder(context).setIcon(mConfig.notifyImgRes).setTitle(mTitle).setMessage(mContent)
                .setCancelable(!mConfig.force)
                .setPositiveButton("立即更新", (dialog, which) -> download(context))
                .show();
    }

    private void download(final Context context) {
        final File apk = new File(context.getFilesDir(), mConfig.apkSaveName + ".apk");
        final String url = mApkUrl;
        final ProgressDialog progress = mConfig.alwaysShowDownLoadDialog
                ? ProgressDialog.show(context, mTitle, "正在下载 " + mConfig.serverVersionName) : null;
        if (mConfig.showDownloadingToast) {
            Toast.makeText(context, "正在下载新版本", Toast.LENGTH_SHORT).show();
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean saved = false;
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                saved = true;
            } catch (IOException e) {
                Log.e(TAG, "download " + url, e);
            }
            final boolean done = saved;
            main.post(() -> {
                if (progress != null) {
                    progress.dismiss();
                }
                if (done) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
