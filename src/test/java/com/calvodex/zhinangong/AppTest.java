package com.calvodex.zhinangong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and reads what its WebViews load. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PORTAL = "https://apps.portal-host.example/";
    /**
     * The page the launcher intent opens; the site-a suffix is part of every route here.
     */
    static final String HOME = PORTAL + "#/home/site-a";
    static final String NEWS = PORTAL + "#/news/site-a";
    /**
     * MainActivity loads this right after setup and when a trade is closed without a result.
     */
    static final String CLEAR_PAY_INFO = "javascript:vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].creditPayInfo = null";

    final Application app = RuntimeEnvironment.getApplication();

    Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    MainActivity start() {
        // setup() runs create, start, resume and visible, so the activity is fully shown.
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
    }

    static ShadowWebView web(Activity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id));
    }

    static WebView view(MainActivity activity) {
        return activity.findViewById(R.id.mWebView);
    }

    /** The last URL that MainActivity's WebView loaded, once posted work has run. */
    static String loaded(MainActivity activity) {
        // Posted work runs first, because the activity may queue loadUrl rather than call it at
        // once.
        idle();
        return web(activity, R.id.mWebView).getLastLoadedUrl();
    }

    /** Hands a link to the page's WebViewClient, which takes it, and gives the activity it started. */
    static Intent follow(Activity activity, int webViewId, String url) {
        // Fails unless the client takes the link; the result is null when nothing could be
        // started.
        assertTrue(web(activity, webViewId).getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(webViewId), url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls processHTML of a page's JavaScript interface, as the page's own script does. */
    static void processHTML(Activity activity, int webViewId, String name, String value) throws Exception {
        Object page = web(activity, webViewId).getJavascriptInterface(name);
        Method method = page.getClass().getMethod("processHTML", String.class);
        // Needed because the interface object's class need not be public, and invoking a public
        // method through a non-public class would throw.
        method.setAccessible(true);
        method.invoke(page, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
