/* Small working replacement for the UpdateAppUtils library (no registry serves it here). */
package model;

/** How an update is offered and downloaded. */
public class UpdateConfig {
    public boolean force;
    public boolean alwaysShowDownLoadDialog;
    public boolean showDownloadingToast;
    public int notifyImgRes;
    public String serverVersionName;
    public String apkSaveName;

    /** Offered on every check; this replacement keeps no list of skipped versions. */
    public void setAlwaysShow(boolean alwaysShow) {
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setNotifyImgRes(int notifyImgRes) {
        this.notifyImgRes = notifyImgRes;
    }

    public void setServerVersionName(String serverVersionName) {
        this.serverVersionName = serverVersionName;
    }

    public void setAlwaysShowDownLoadDialog(boolean alwaysShowDownLoadDialog) {
        this.alwaysShowDownLoadDialog = alwaysShowDownLoadDialog;
    }

    public void setShowDownloadingToast(boolean showDownloadingToast) {
        this.showDownloadingToast = showDownloadingToast;
    }

    public void setApkSaveName(String apkSaveName) {
        this.apkSaveName = apkSaveName;
    }
}
