/*
 * Holds arrays of permissions that are requested together in one call, here reading and writing
 * external storage.
 */
package com.renlarel.webapp.plugins.face.permission;

import android.Manifest;

/**
 * Permissions asked for together.
 */
public final class Permission {

    public static final class Group {
        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
