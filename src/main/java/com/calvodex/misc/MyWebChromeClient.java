/*
 * Copies a WebView's load progress into the given ProgressBar and hides the bar once progress
 * reaches 100; it never makes the bar visible itself.
 */
package com.calvodex.misc;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MyWebChromeClient extends WebChromeClient {
    private ProgressBar mProgressBar;

    public MyWebChromeClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        mProgressBar.setProgress(newProgress);
        // hidden when the load is done, shown again by MainActivity.onPageStarted
        if (newProgress == 100) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
