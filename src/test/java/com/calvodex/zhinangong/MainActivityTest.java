/*
 * Drives MainActivity under Robolectric and checks it through the shadow WebView's last loaded URL
 * and the intents the shadow activity records: the home page and progress bar on launch, special
 * link schemes turned into intents for other apps, the offline page following the network and load
 * errors, and the back key and file chooser.
 */
package com.calvodex.zhinangong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.calvodex.AppController;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {
    static final String OFFLINE = "file:///android_asset/no_wifi.html";

    @Test
    public void launcherStartsTheHomePage() {
        // Only create has run here, so the home page must already be loaded in onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).create();
        MainActivity activity = controller.get();
        assertTrue(app instanceof AppController);
        ShadowWebView shadow = web(activity, R.id.mWebView);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        controller.start().resume().visible();
        WebView webView = view(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("M_HTMLOUT"));

        ProgressBar bar = activity.findViewById(R.id.progressBar);
        bar.setVisibility(View.GONE);
        shadow.getWebViewClient().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void linksOpenOtherApps() throws Exception {
        MainActivity activity = start();
        // The link is taken even with no geo app, but nothing starts, so follow gives null.
        assertNull(follow(activity, R.id.mWebView, "geo://Taipei"));
        viewer(new ComponentName("com.google.android.apps.maps", "Maps"), "geo");
        Intent started = follow(activity, R.id.mWebView, "geo://Taipei");
        assertEquals("com.google.android.apps.maps", started.getPackage());
        assertEquals(Uri.parse("geo:0,0?q=Taipei"), started.getData());

        started = follow(activity, R.id.mWebView, "browser://example.org/a");
        assertEquals("com.android.chrome/com.android.chrome.Main", started.getComponent().flattenToString());
        assertEquals(Uri.parse("http://example.org/a"), started.getData());
        // Chrome absent: any viewer
        shadowOf(app).checkActivities(true);
        // checkActivities makes an unresolved intent throw, so the Chrome intent fails and the
        // plain ACTION_VIEW after it reaches this viewer.
        viewer(new ComponentName("org.example.viewer", "Viewer"), "http");
        started = follow(activity, R.id.mWebView, "browser://example.org/a");
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://example.org/a"), started.getData());
        // Off again so the intents below need no handler.
        shadowOf(app).checkActivities(false);

        started = follow(activity, R.id.mWebView, "tel://0212345678");
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals(Uri.parse("tel:0212345678"), started.getData());
        for (String scheme : new String[] {"sms", "smsto", "mms", "mmsto"}) {
            // Each messaging scheme keeps its name, loses the slashes and goes out as ACTION_VIEW.
            started = follow(activity, R.id.mWebView, scheme + "://0912345678");
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(scheme + ":0912345678"), started.getData());
        }
        started = follow(activity, R.id.mWebView, "mailto:temple@example.org");
        // mailto goes out as ACTION_SEND with the EXTRA_EMAIL, subject and body texts asserted
        // below.
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertArrayEquals(new String[] {"email address"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Enter your Question, Enquiry or Feedback below:\n\n", started.getStringExtra(Intent.EXTRA_TEXT));

        // The portal's own routes are not taken, so the WebView loads them itself.
        assertFalse(web(activity, R.id.mWebView).getWebViewClient().shouldOverrideUrlLoading(view(activity), NEWS));
    }

    /**
     * Registers an activity with a DEFAULT ACTION_VIEW filter for one scheme; the shadow needs the
     * activity before its filter.
     */
    void viewer(ComponentName component, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void offlinePageFollowsTheNetwork() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        MainActivity activity = controller.get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // With no active network, this broadcast moves the activity to the offline page.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(OFFLINE, loaded(activity));
        try (InputStream page = app.getAssets().open("no_wifi.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("No network connection"));
        }
        network.setActiveNetworkInfo(wifi);
        // Coming back online loads the home page, not the page shown before the drop.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(HOME, loaded(activity));

        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; a failed load also brings up the offline
        // page.
        web(activity, R.id.mWebView).getWebViewClient().onReceivedError(view(activity), -2, "host lookup", NEWS);
        assertEquals(OFFLINE, loaded(activity));
        controller.pause().resume();
        // Pause and resume alone bring back the home page.
        assertEquals(HOME, web(activity, R.id.mWebView).getLastLoadedUrl());
    }

    @Test
    public void backKeyAndFileChooserResults() {
        MainActivity activity = start();
        ShadowWebView web = web(activity, R.id.mWebView);
        web.pushEntryToHistory(HOME);
        web.pushEntryToHistory(NEWS);
        // With HOME and NEWS in the history, back returns to HOME and the activity stays open.
        activity.onBackPressed();
        assertEquals(HOME, view(activity).getUrl());
        assertFalse(activity.isFinishing());

        final Uri[][] picked = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(view(activity), value -> picked[0] = value, null);
        Uri file = Uri.parse("content://media/1");
        // Feeds RESULT_OK with one URI back to the chooser request, which the activity passes to
        // the WebView and so to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);

        // HOME is now the first entry, so back closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
