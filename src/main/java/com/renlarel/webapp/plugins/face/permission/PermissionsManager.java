/*
 * A request is built with with() and permission(); request() then checks each permission against
 * the activity and answers the listener directly when all are held. Otherwise it adds a headless
 * RequestFragment and asks only for the missing permissions through it, because the platform
 * delivers the answer to the component that asked. The fragment removes itself when the answer
 * comes, works out the outcome over the whole original list and calls either hasPermission or
 * noPermission. gotoPermissionSettings is a separate helper for sending the user to the app's
 * settings page.
 */
package com.renlarel.webapp.plugins.face.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks the platform for the permissions not yet granted, through a headless fragment that
 * receives the answer, and tells the listener.
 */
public class PermissionsManager {
    private final Activity mActivity;
    /**
     * The array is empty until permission() is called, so a bare request() finds nothing missing
     * and reports success with an empty list.
     */
    private String[] mPermissions = {};

    private PermissionsManager(Activity activity) {
        mActivity = activity;
    }

    public static PermissionsManager with(Activity activity) {
        return new PermissionsManager(activity);
    }

    public PermissionsManager permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public void request(PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // The whole requested list is reported here, not just the part that was missing, with
            // isAll true.
            listener.hasPermission(Arrays.asList(mPermissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = mPermissions;
        fragment.mListener = listener;
        // commitNow attaches the fragment synchronously. requestPermissions on an
        // android.app.Fragment throws when the fragment is not yet attached.
        mActivity.getFragmentManager().beginTransaction().add(fragment, "permissions").commitNow();
        // The request code is fixed at 1, and the fragment does not look at it.
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    /** Opens the app's details page in Settings, where the user can grant what was refused. */
    public static void gotoPermissionSettings(Activity activity, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    /** Receives the platform's answer, then removes itself. */
    public static class RequestFragment extends Fragment {
        /**
         * The full list passed to permission(), used to build both the granted and denied lists in
         * the answer.
         */
        String[] mPermissions;
        PermissionListener mListener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Removal allows state loss because the answer can arrive after the activity has saved
            // its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean neverAsk = false;
            for (String permission : mPermissions) {
                // A permission counts as granted when the activity already holds it or the answer
                // grants it, so permissions that were skipped because they were held still land in
                // granted.
                if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                        || isGranted(permission, permissions, grantResults)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    // shouldShowRequestPermissionRationale is false after a refusal marked not to
                    // be asked again, and any one such denial sets neverAsk for the whole answer.
                    neverAsk |= !shouldShowRequestPermissionRationale(permission);
                }
            }
            if (denied.isEmpty()) {
                mListener.hasPermission(granted, true);
            } else {
                mListener.noPermission(denied, neverAsk);
            }
        }

        private static boolean isGranted(String permission, String[] permissions, int[] grantResults) {
            // The permission is looked up in the answer's own order. If it is absent the index is
            // -1, which counts as not granted; this happens, for example, when an interrupted
            // request returns empty arrays.
            int i = Arrays.asList(permissions).indexOf(permission);
            return i >= 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
    }
}
