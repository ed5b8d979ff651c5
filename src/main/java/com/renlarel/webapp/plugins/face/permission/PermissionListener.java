package com.renlarel.webapp.plugins.face.permission;

import java.util.List;

/**
 * The answer to a permission request.
 */
public interface PermissionListener {

    /** Every permission asked for is granted. */
    void hasPermission(List<String> granted, boolean isAll);

    /** Some are refused; neverAsk when the platform will not ask again. */
    void noPermission(List<String> denied, boolean neverAsk);
}
