/*
 * Activity that shows a page in an AdvancedWebView and reports an outcome to the static delegate
 * as a DoneType. The launching intent supplies "url" and a DoneType "status". Links to market: or
 * to another host open in an external app. One second after each page load, a script passes the
 * body HTML to the Java bridge named HTMLOUT, which scans it for result markers. The close button
 * reports a cancel outcome that depends on status. Each report dereferences the delegate, so it
 * has to be set before the page loads or the button is pressed.
 */
package com.calvodex.innerBrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.calvodex.misc.ConstVars;
import com.calvodex.zhinangong.R;

import im.delight.android.webview.AdvancedWebView;

public class InnerBrowser extends AppCompatActivity implements AdvancedWebView.Listener {
    /**
     * Receives the result text, the outcome type and this activity; no code here calls finish, so
     * the activity is left for the receiver to handle.
     */
    public interface InnerBroswerDelegate {
        void onInnerBrowserDone(String result,ConstVars.DoneType status,InnerBrowser activity);
    }
    public String url;
    public ConstVars.DoneType status;
    public static InnerBroswerDelegate delegate = null;
    private Button mButtonClose;
    private ProgressBar mProgressBar;
    private AdvancedWebView mWebView;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inner_browser);
        // Both extras are required: "url" is read through toString, and "status" is cast to
        // DoneType from its serialized form.
        Bundle bundle = getIntent().getExtras();
        url = bundle.get("url").toString();
        status = (ConstVars.DoneType) bundle.get("status");
        mProgressBar = findViewById(R.id.inner_progressBar);
        mWebView = findViewById(R.id.inner_mWebView);

        // add listener and JavaScriptInterface
        mWebView.setListener(this, this);
        // The bridge name HTMLOUT must match the name used in the script run from onPageFinished.
        mWebView.addJavascriptInterface(new InnerJavaScriptInterface(), "HTMLOUT");

        // open market: links and pages of other sites externally, so that only the opened site
        // reaches HTMLOUT, and read the page HTML after each load
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Hosts are compared against the activity's starting url, not the current page,
                // e.g. starting on host A, an http link to host B opens externally while one to
                // host A loads here; other schemes except market: stay in the view.
                if(url.startsWith("market:") || (url.startsWith("http") && !Uri.parse(InnerBrowser.this.url).getHost().equals(Uri.parse(url).getHost()))){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The one-second delay gives page scripts time to render before the body is read;
                // it repeats after every finished load, so the bridge can be called many times.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:window.HTMLOUT.processHTML(document.body.innerHTML);");
                            }
                        },
                        1000);
            }
        });

        mButtonClose = findViewById(R.id.inner_btn_close);
        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the starting status to a cancel outcome: Trade gives "cancel" with
                // TradeCancel, Facebook gives "facebook" with Facebook, and anything else gives
                // "none" with None.
                switch (InnerBrowser.this.status)
                {
                    case Trade:
                        InnerBrowser.delegate.onInnerBrowserDone("cancel",ConstVars.DoneType.TradeCancel,InnerBrowser.this);
                        break;

                    case Facebook:
                        InnerBrowser.delegate.onInnerBrowserDone("facebook",ConstVars.DoneType.Facebook,InnerBrowser.this);
                        break;

                    default:
                        InnerBrowser.delegate.onInnerBrowserDone("none",ConstVars.DoneType.None,InnerBrowser.this);
                        break;
                }

            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.loadUrl(url);
    }
    class InnerJavaScriptInterface {


        /**
         * WebView calls this on a background thread, so the delegate is invoked off the UI thread.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(String html)
        {
            // process the html as needed by the app
            // this is called from java script
            Log.i("HTML", html);
            // The checks run in order and the first match wins. Success and failure both report
            // Trade with the full HTML, so the receiver must read the status from it. An empty
            // body ends things only outside a trade, so a blank page during a trade reports
            // nothing.
            if (html.contains("\"Status\":\"S\"")) {
                // trade was successful
                InnerBrowser.delegate.onInnerBrowserDone(html,ConstVars.DoneType.Trade,InnerBrowser.this);

            } else if (html.contains("\"Status\":\"F\"")) {
                //trade was unsuccessful
                InnerBrowser.delegate.onInnerBrowserDone(html,ConstVars.DoneType.Trade,InnerBrowser.this);

            } else if (html.contains("window.close()")) {
                // some html that closes the activity
                InnerBrowser.delegate.onInnerBrowserDone("none",ConstVars.DoneType.None,InnerBrowser.this);

            }
            else if (html.isEmpty() && InnerBrowser.this.status != ConstVars.DoneType.Trade) {
                InnerBrowser.delegate.onInnerBrowserDone("none",ConstVars.DoneType.None,InnerBrowser.this);
            }

        }
    }

    /**
     * These AdvancedWebView listener callbacks only log or do nothing.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.i("BSP",url);
    }

    @Override
    public void onPageFinished(String url) {
        Log.i("URL",url);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
