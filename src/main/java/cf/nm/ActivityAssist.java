/*
 * Drives an activity's first-run flow: an optional one-time privacy screen with tappable policy
 * links, then runtime permission requests, then a queue of processors run one at a time on the UI
 * thread. onCreate picks the branch from a stored flag and WasTools.isPer. The privacy screen's
 * next button, onCreate's other branch and onRequestPermissionsResult all share the same step:
 * check what is missing, then either request it or call run. Policy texts come from HTML assets
 * with placeholders filled in, and are shown in a modal popup that dims the window. A background
 * thread fetches three tip strings and posts them to the privacy screen's text views through a
 * main-looper handler.
 */
package cf.nm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAssist {
    private Activity activity;
    private List<String> permissions;
    private int ori;
    private View mRootView;
    /**
     * Bound to the main looper so UpdateDescThread can hand view updates back to the UI thread.
     */
    private Handler mHandler;
    /**
     * Queue consumed from the head by next(); created fresh by each run() call.
     */
    private LinkedList<Szdsb> mProcessor;
    /**
     * Looked up in initView and written only by UpdateDescThread, which is started only from
     * initView, so they are set before any update arrives.
     */
    private TextView posDesc,deviceDesc,fileDesc;
    public ActivityAssist(Activity activity) {
        this.activity = activity;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void onCreate() {
        Log.e("TTT", "onCreate");
        // The default of false makes a first launch show the privacy screen, provided
        // WasTools.isPer also returns true.
        boolean hasShowPerView = activity.getSharedPreferences("secret", Context.MODE_PRIVATE).getBoolean("hasShowPerView", false);
        if (WasTools.isPer(activity) && !hasShowPerView) {
            ori = activity.getResources().getConfiguration().orientation; //获取屏幕方向
            // The layout is chosen by resource name at runtime, with a separate layout for
            // portrait and for landscape.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mRootView = activity.getLayoutInflater()
                        .inflate(activity.getResources().
                                getIdentifier("permissioinlayout_ver", "layout", activity.getPackageName()), null);
            } else {
                mRootView = activity.getLayoutInflater()
                        .inflate(activity.getResources().
                                getIdentifier("permissioinlayout", "layout", activity.getPackageName()), null);
            }
            initView();
        } else {
            // A plain black view fills the screen while permissions are requested or the
            // processors start.
            FrameLayout content = new FrameLayout(activity);
            content.setBackgroundColor(Color.BLACK);
            activity.setContentView(content);
            permissions = PermissionChecker.checkSelfPermission(activity);
            Log.e("TTT", "per:" + permissions);
            // A null or empty list means nothing is left to request, so the processors start at
            // once.
            if (permissions == null || permissions.size() <= 0) {
                run();
            } else {
                PermissionChecker.requestPermission(activity, permissions);
            }
        }
    }

    private void initView() {
        SharedPreferences preferences = activity.getSharedPreferences("secret", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasShowPerView", true);
        // commit writes the flag synchronously before the screen is shown, so any later onCreate
        // skips this screen and takes the permission branch.
        editor.commit();
        activity.setContentView(mRootView);
        posDesc=activity.findViewById(activity.getResources().getIdentifier("posdesc", "id", activity.getPackageName()));
        deviceDesc=activity.findViewById(activity.getResources().getIdentifier("devicedesc", "id", activity.getPackageName()));
        fileDesc=activity.findViewById(activity.getResources().getIdentifier("filedesc", "id", activity.getPackageName()));
        TextView desc = activity.findViewById(activity.getResources().getIdentifier("desc", "id", activity.getPackageName()));
        TextView agreement = activity.findViewById(activity.getResources().getIdentifier("agreement", "id", activity.getPackageName()));
        // setPrivacyText and setAgreementText mark the links with hard-coded character offsets
        // into these two strings, so any edit to the wording must update those offsets too.
        final String descString = "未经您的授权，不会向任何第三方提供您的个人信息，请认真阅读并同意《隐私政策》。";
        final String agreementString = "在您使用本产品前，请认真阅读并同意我们的《用户协议》。";
        setPrivacyText(desc, descString);
        setAgreementText(agreement, agreementString);
        Button next = activity.findViewById(activity.getResources().getIdentifier("next", "id", activity.getPackageName()));
        // Repeats onCreate's permission step, so leaving this screen leads either to a permission
        // request or straight to run.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissions = PermissionChecker.checkSelfPermission(activity);
                if (permissions == null || permissions.size() <= 0) {
                    run();
                } else {
                    PermissionChecker.requestPermission(activity, permissions);
                }
            }
        });
        // The fetch runs off the main thread; until it succeeds, the three text views keep
        // whatever text the layout gives them.
        new UpdateDescThread().start();
    }

    private void setPrivacyText(TextView tv, String s) {
        SpannableStringBuilder style = new SpannableStringBuilder(s);
        // 设置文字的前景色
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPrivacy(activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //设置文件颜色
                ds.setColor(Color.parseColor("#67efff"));
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        };
        // Offsets 33 to 37 cover the four characters 隐私政策: 《 is at index 32 and 》 at 37, and
        // because the end is exclusive the brackets keep the normal colour.
        style.setSpan(clickableSpan, 33, 37, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setText(style);
    }

    private void setAgreementText(TextView tv, String s) {
        SpannableStringBuilder style = new SpannableStringBuilder(s);
        // 设置文字的前景色
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.e("ttt", "agreement-click");
                showAgreement(activity);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //设置文件颜色
                ds.setColor(Color.parseColor("#67efff"));
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        };
        // Offsets 21 to 25 cover 用户协议, with 《 at index 20 and 》 at 25 left outside the span.
        style.setSpan(clickableSpan, 21, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setText(style);
    }

    /**
     * Builds a new popup on every call. If reading or filling the asset throws, the stack trace is
     * printed and the popup still opens with an empty WebView.
     */
    private void showAgreement(final Activity activity) {
        Log.e("ttt", "showAgreement()");
        View agreementView;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            agreementView = View.inflate(activity, activity.getResources().getIdentifier("agreement_vertical", "layout", activity.getPackageName()), null);
        } else {
            agreementView = View.inflate(activity, activity.getResources().getIdentifier("agreement_horizontal", "layout", activity.getPackageName()), null);
        }
        WebView webview = agreementView.findViewById(activity.getResources().getIdentifier("agreement_webview", "id", activity.getPackageName()));
        ImageView closeWV = agreementView.findViewById(activity.getResources().getIdentifier("closewv", "id", activity.getPackageName()));
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        //webview 加载字符串html
        String htmlStr;
        try (InputStream in = activity.getAssets().open("agreement.html")) {
            // The buffer is sized from available() and the asset is read with a single read call.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            htmlStr = new String(buffer, "UTF-8");
            String str = getCompanyName(activity);
            // {@company} is replaced with the text from getCompanyName and {@email} with
            // getServiceEmail's value; any other placeholders stay as they are.
            htmlStr = htmlStr.replace("{@company}", str);
            htmlStr = htmlStr.replace("{@email}", getServiceEmail());
            Log.e("ttt", "html:\n" + htmlStr);
            // 以html/css格式显示到webview
            webview.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The final argument makes the popup focusable, and setOutsideTouchable(false) means taps
        // outside it do not close it, which leaves the close icon for that.
        final PopupWindow wvp = new PopupWindow(agreementView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        wvp.setOutsideTouchable(false);
        // A popup built a few lines above is not showing yet, so the else branch runs: the popup
        // is centred over the decor view and the window is dimmed to half opacity.
        if (wvp.isShowing()) {
            wvp.dismiss();
        } else {
            wvp.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            setBackgroundAlpha(activity, 0.5F);
        }
        // Window opacity is set back to 1 on every dismissal, whatever caused it.
        wvp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(activity, 1f);
            }
        });

        closeWV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvp.dismiss();
            }
        });
    }

    private String getServiceEmail() {
        return "service@mail.example";
    }


    /**
     * Works the same way as showAgreement, but uses the privacy layouts, the proxy_wv WebView and
     * the PrivacyPolicy.html asset.
     */
    private void showPrivacy(final Activity activity) {
        Log.e("ttt", "showPrivacy()");
        View privacyView;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            privacyView = View.inflate(activity, activity.getResources().getIdentifier("proxy_wv_layout_ver", "layout", activity.getPackageName()), null);
        } else {
            privacyView = View.inflate(activity, activity.getResources().getIdentifier("proxy_wv_layout", "layout", activity.getPackageName()), null);
        }
        WebView webview = privacyView.findViewById(activity.getResources().getIdentifier("proxy_wv", "id", activity.getPackageName()));
        ImageView closeWV = privacyView.findViewById(activity.getResources().getIdentifier("closewv", "id", activity.getPackageName()));
        webview.getSettings().setDefaultTextEncodingName("UTF-8");
        //webview 加载字符串html
        String htmlStr;
        try (InputStream in = activity.getAssets().open("PrivacyPolicy.html")) {
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            htmlStr = new String(buffer, "UTF-8");
            String str = getCompanyName(activity);
            htmlStr = htmlStr.replace("{@company}", str);
            htmlStr = htmlStr.replace("{@email}", getServiceEmail());
            Log.e("ttt", "html:\n" + htmlStr);
            // 以html/css格式显示到webview
            webview.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final PopupWindow wvp = new PopupWindow(privacyView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        wvp.setOutsideTouchable(false);
        if (wvp.isShowing()) {
            wvp.dismiss();
        } else {
            wvp.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            setBackgroundAlpha(activity, 0.5F);
        }
        wvp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(activity, 1f);
            }
        });

        closeWV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wvp.dismiss();
            }
        });
    }

    /**
     * The company name is stored as the text of the company view in the portrait privacy layout,
     * which is inflated only so that text can be read. To change the name, edit that layout.
     */
    private String getCompanyName(Context context) {
        View view = View.inflate(context, context.getResources().getIdentifier("proxy_wv_layout_ver", "layout", context.getPackageName()), null);
        TextView tv = view.findViewById(context.getResources().getIdentifier("company", "id", context.getPackageName()));
        return tv.getText().toString();
    }

    /**
     * Setting alpha on the window attributes fades the whole activity window; there is no separate
     * dimming layer.
     */
    private void setBackgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }


    public void onDestroy() {
    }

    /**
     * Public counterpart of the private overload, working on the activity held by this object.
     */
    public void setBackgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Zy2sb is queued before Hlwdsb. The queue is replaced on every call, so a second run starts
     * again from Zy2sb.
     */
    private void run() {
        mProcessor = new LinkedList<>();
        mProcessor.add(new Zy2sb());
        mProcessor.add(new Hlwdsb());
        next();
    }

    /**
     * Each call removes one processor from the head and gives it this object. Once the queue is
     * empty, further calls do nothing. mProcessor is set only in run, so run must have been called
     * first.
     */
    public void next() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Szdsb processor = mProcessor.poll();
                if (processor != null)
                    processor.process(ActivityAssist.this);
            }
        });
    }

    /**
     * res starts true, so a null or empty permission array counts as fully granted and leads to
     * run. The loop stops at the first refusal: for example, results {GRANTED, DENIED} set res to
     * false at j=1. When anything is refused, the missing set is checked again and requested
     * again.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] results) {
        boolean res = true;
        if (permissionArray != null && permissionArray.length > 0) {
            for (int j = 0; j < permissionArray.length; j++) {
                res = results[j] == PackageManager.PERMISSION_GRANTED;
                if (!res) break;
            }
        }
        if (!res) {
            permissions = PermissionChecker.checkSelfPermission(activity);
            PermissionChecker.requestPermission(activity, permissions);
        } else {
            run();
        }
    }

    private class UpdateDescThread extends Thread {
        @Override
        public void run() {
            InputStream ins = null;
            HttpURLConnection conn = null;
            try {
                // The JVM system property tips.url can override the address; otherwise the
                // built-in default is used.
                String url = System.getProperty("tips.url", "http://203.0.113.165:9127/ll/tips.json");
                conn = (HttpURLConnection) new URL(url).openConnection();
                // If the 8-second connect timeout or the 10-second read timeout expires, an
                // exception is thrown and caught below, and the texts stay unchanged.
                conn.setConnectTimeout(8_000);
                conn.setReadTimeout(10_000);
                ins = new BufferedInputStream(conn.getInputStream());
                byte[] buff = new byte[4096];
                int len;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                while ((len = ins.read(buff)) != -1) {
                    os.write(buff, 0, len);
                }
                String json = new String(os.toByteArray(), "UTF-8");
                // The response must be an object with a msgs array of at least three strings.
                // Positions 0, 1 and 2 go to posDesc, deviceDesc and fileDesc. With fewer entries,
                // getString throws before anything is posted.
                JSONArray msgs = new JSONObject(json).getJSONArray("msgs");
                final String posTip=msgs.getString(0);
                final String deviceTip=msgs.getString(1);
                final String fileTip=msgs.getString(2);
                // Views may only be changed on the UI thread, so the three setText calls are
                // posted to the main-looper handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        posDesc.setText(posTip);
                        deviceDesc.setText(deviceTip);
                        fileDesc.setText(fileTip);
                    }
                });
            } catch (Throwable e) {
                // Catching Throwable means no failure in the fetch or parse can escape the thread;
                // the only effect is the printed trace.
                e.printStackTrace();
            } finally {
                // The stream and the connection are closed in separate try blocks, so a failure
                // closing the stream does not stop disconnect from running.
                try {
                    if (ins != null) ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (conn != null) conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
