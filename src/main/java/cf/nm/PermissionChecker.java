/*
 * Finds which of three fixed runtime permissions are still denied and asks the system for them;
 * the first method's list can be passed straight to the second.
 */
package cf.nm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Keeps PERMISSIONS order and returns an empty list once all are granted.
     */
    public static List<String> checkSelfPermission(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static void requestPermission(Activity activity, List<String> permissions) {
        // Request code 1 is the value onRequestPermissionsResult receives back.
        activity.requestPermissions(permissions.toArray(new String[0]), 1);
    }
}
