/*
 * Hosts the single screen and hands creation, permission results and teardown to an ActivityAssist
 * built in onCreate, so neither other callback may run before onCreate.
 */
package cf.nm;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private ActivityAssist assist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assist = new ActivityAssist(this);
        assist.onCreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        assist.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        assist.onDestroy();
        super.onDestroy();
    }
}
