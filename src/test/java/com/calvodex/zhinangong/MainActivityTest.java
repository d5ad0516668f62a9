package com.calvodex.zhinangong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.calvodex.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherStartsTheHomePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).create();
        MainActivity activity = controller.get();
        assertTrue(app instanceof AppController);
        ShadowWebView shadow = web(activity, R.id.mWebView);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        controller.start().resume().visible();
        WebView webView = activity.findViewById(R.id.mWebView);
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
}
