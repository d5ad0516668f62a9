package com.calvodex.zhinangong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.calvodex.AppController;

import im.delight.android.webview.AdvancedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://apps.portal-host.example/#/home/site-a";

    @Test
    public void launcherStartsTheHomePage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calvodex.zhinangong");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        MainActivity activity = controller.get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        AdvancedWebView webView = activity.findViewById(R.id.mWebView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        controller.start().resume().visible();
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
