/*
 * Tells whether the device runs API 23 or later, where runtime permission calls exist.
 */
package cf.nm;

import android.app.Activity;
import android.os.Build;

public class WasTools {
    public static boolean isPer(Activity activity) {
        return Build.VERSION.SDK_INT >= 23;
    }
}
