/*
 * Replaces the activity's content with the layout named activity_main, looked up by name at run
 * time.
 */
package cf.nm;

import android.app.Activity;

public class Hlwdsb implements Szdsb {
    @Override
    public void process(ActivityAssist assist) {
        Activity activity = assist.getActivity();
        activity.setContentView(activity.getResources().getIdentifier("activity_main", "layout", activity.getPackageName()));
    }
}
