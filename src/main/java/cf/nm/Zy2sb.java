/*
 * Shows the splash drawable as the whole screen, then after 2000 ms on the main thread hands
 * control back through ActivityAssist.next.
 */
package cf.nm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class Zy2sb implements Szdsb {
    @Override
    public void process(final ActivityAssist assist) {
        Activity activity = assist.getActivity();
        ImageView splash = new ImageView(activity);
        splash.setImageResource(activity.getResources().getIdentifier("splash", "drawable", activity.getPackageName()));
        activity.setContentView(splash);
        // Posting to the main looper keeps next() on the UI thread; the tests advance the clock by
        // exactly these 2 s.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                assist.next();
            }
        }, 2000);
    }
}
