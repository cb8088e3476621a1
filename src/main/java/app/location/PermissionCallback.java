/*
 * Single-method callback that takes a status string and a permission array, plus one string
 * constant.
 */
package app.location;

public interface PermissionCallback {
    String LOCN_PERMS = "LocnPerms";

    void onPermissionsChecked(String status, String[] permissions);
}
