/*
 * Reads this package's version name and orders two dotted version strings by number.
 */
package com.renlarel.webapp.plugins.face.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed version and version comparison.
 */
public class VersionUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty string, and compareVersion rejects that with
            // NumberFormatException.
            return "";
        }
    }

    /**
     * Compares the dotted parts as numbers, a missing part counting as 0: -1 when local is older
     * than server, 0 when equal, 1 when newer.
     */
    public static int compareVersion(String local, String server) {
        String[] a = local.split("\\.");
        String[] b = server.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Parts compare as integers, so 1.10 is newer than 1.9 and 1.2 equals 1.2.0. For
            // example, comparing 1.1.0 with 1.2.0 gives -1 at the second part, and a non-numeric
            // part throws NumberFormatException.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
