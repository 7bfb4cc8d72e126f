/*
 * Runs one launch and waits until the posdesc text differs from its first value, for at most 100 ×
 * 100 ms = 10 s, then prints the visible texts; if no tips arrive, the layout defaults are printed
 * after the full wait.
 */
package cf.nm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app under Robolectric and prints what its screen shows once the tips have arrived. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView pos = activity.findViewById(activity.getResources().getIdentifier("posdesc", "id", activity.getPackageName()));
        String before = pos.getText().toString();
        for (int i = 0; i < 100 && pos.getText().toString().equals(before); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first; only a TextView's own visibility is checked, so texts inside a
     * hidden group are still printed, and buttons print too as TextView subclasses.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
