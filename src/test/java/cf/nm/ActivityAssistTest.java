/*
 * Drives MainActivity under Robolectric and checks the start-up flow through the screen and the
 * shadows. A first launch shows an explanation screen whose layout follows orientation, and later
 * launches or the next button request only missing permissions. Once all are granted, a splash
 * image gives way to a text reading NM. Tips fetched over HTTP replace the explanation texts, and
 * the two policy links open dimming popups. Shared preferences written by one launch stay visible
 * to later launches in the same test.
 */
package cf.nm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActivityAssistTest {
    /**
     * Same three permissions in the same order as PermissionChecker, since assertArrayEquals
     * compares element by element.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Resolves the id by name in the cf.nm package and gives null when no view with that id is in
     * the tree, which the second-launch check relies on.
     */
    private static <T extends View> T find(View root, String name) {
        return root.findViewById(root.getResources().getIdentifier(name, "id", "cf.nm"));
    }

    /**
     * The first child of the content frame is the view last passed to setContentView.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Takes the first ClickableSpan; a text without one makes this throw instead of returning
     * null.
     */
    private static ClickableSpan span(TextView tv) {
        Spanned text = (Spanned) tv.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class)[0];
    }

    private static String linkText(TextView tv) {
        Spanned text = (Spanned) tv.getText();
        return text.subSequence(text.getSpanStart(span(tv)), text.getSpanEnd(span(tv))).toString();
    }

    /**
     * The Zy2sb splash must show first; advancing the clock by its 2000 ms delay lets next() run
     * and leave a TextView reading NM.
     */
    private static void assertStepsRun(Activity activity) {
        assertTrue(content(activity) instanceof ImageView);
        assertTrue(((ImageView) content(activity)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("NM", ((TextView) content(activity)).getText().toString());
    }

    @Test
    public void firstLaunchShowsThePortraitScreenOnce() {
        Activity activity = launch();
        View root = content(activity);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) root).getOrientation());
        assertEquals("隐私政策", linkText(find(root, "desc")));
        assertEquals("用户协议", linkText(find(root, "agreement")));

        // The flag stored by the first launch makes this one skip the explanation screen and, with
        // nothing granted, ask for all three permissions at once.
        Activity again = launch();
        assertNull(find(again.getWindow().getDecorView(), "posdesc"));
        assertArrayEquals(ALL, shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLaunchTakesTheLandscapeLayout() {
        View root = content(launch());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) root).getOrientation());
        assertTrue(find(root, "posdesc") instanceof TextView);
    }

    @Test
    public void nextAsksForMissingPermissionsOrRunsTheSteps() {
        Activity activity = launch();
        find(content(activity), "next").performClick();
        assertArrayEquals(ALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Grants made through the application shadow are what checkSelfPermission sees, so the
        // second click runs the steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        find(content(activity), "next").performClick();
        ShadowLooper.idleMainLooper();
        assertStepsRun(activity);
    }

    @Test
    public void laterLaunchAsksUntilGrantedThenRunsTheSteps() {
        Application context = RuntimeEnvironment.getApplication();
        // Writing the flag before launch gives the state of a later launch, so the request comes
        // straight from onCreate.
        context.getSharedPreferences("secret", Context.MODE_PRIVATE).edit().putBoolean("hasShowPerView", true).commit();
        MainActivity activity = (MainActivity) launch();
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(ALL, first.requestedPermissions);

        // Only ALL[0] is granted in the shadow, so the recheck after the callback asks again for
        // just the other two.
        shadowOf(context).grantPermissions(ALL[0]);
        activity.onRequestPermissionsResult(1, ALL, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, second);
        assertArrayEquals(new String[]{ALL[1], ALL[2]}, second.requestedPermissions);

        shadowOf(context).grantPermissions(ALL);
        activity.onRequestPermissionsResult(1, second.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertStepsRun(activity);
    }

    @Test
    public void tipsFromTheServerFillTheTextsAndWithoutOneTheDefaultsStay() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress for the tips.url
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ll/tips.json", exchange -> {
            byte[] body = "{\"msgs\": [\"pos tip\", \"device tip\", \"file tip\"]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("tips.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ll/tips.json");
            View root = content(launch());
            TextView file = find(root, "filedesc");
            // Waits up to 100 × 50 ms = 5 s: sleeping lets the background fetch finish, and
            // idleMainLooper runs the UI update it posts.
            for (int i = 0; i < 100 && !file.getText().toString().equals("file tip"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The three msgs entries land in order on posdesc, devicedesc and filedesc.
            assertEquals("pos tip", ((TextView) find(root, "posdesc")).getText().toString());
            assertEquals("device tip", ((TextView) find(root, "devicedesc")).getText().toString());
            assertEquals("file tip", file.getText().toString());
        } finally {
            server.stop(0);
        }

        // Clearing the preferences brings the explanation screen back while tips.url still names
        // the stopped server, so the fetch fails and the layout's default text remains.
        RuntimeEnvironment.getApplication().getSharedPreferences("secret", Context.MODE_PRIVATE).edit().clear().commit();
        View root = content(launch());
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals("位置信息：用于为您提供所在地区的服务", ((TextView) find(root, "posdesc")).getText().toString());
    }

    @Test
    public void privacyAndAgreementLinksOpenPopupsThatCloseAgain() {
        Activity activity = launch();
        // Each row holds the link view id, the WebView id inside the popup, and text the loaded
        // page must contain.
        String[][] cases = {{"desc", "proxy_wv", "隐私政策"}, {"agreement", "agreement_webview", "用户协议"}};
        for (String[] c : cases) {
            TextView link = find(content(activity), c[0]);
            span(link).onClick(link);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0f);
            ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) find(popup.getContentView(), c[1])).getLastLoadDataWithBaseURL();
            // The page comes from loadDataWithBaseURL with UTF-8 encoding, which keeps its
            // non-ASCII text intact.
            assertEquals("UTF-8", load.encoding);
            String page = load.data;
            assertTrue(page.contains(c[2]));
            assertTrue(page.contains("NM 网络科技有限公司") && page.contains("service@mail.example"));

            // The close button must hide the popup and restore full alpha before the next row
            // opens its own popup.
            find(popup.getContentView(), "closewv").performClick();
            assertFalse(popup.isShowing());
            assertEquals(1f, activity.getWindow().getAttributes().alpha, 0f);
        }
    }
}
