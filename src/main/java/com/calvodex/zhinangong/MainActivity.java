/*
 * Hosts a single-page web shop in an AdvancedWebView and connects it to native Android features.
 * Links from the page are routed by scheme to maps, Chrome, the dialer, messaging, mail or an
 * InnerBrowser activity. A card-payment request is caught so its order number can be stored and
 * the page opened in Chrome. When the activity resumes, a stored order number triggers a GET to
 * the payment API, and the reply is pushed back into the page as injected JavaScript. Push
 * messages, device tokens, InnerBrowser results and network changes arrive through the implemented
 * delegate interfaces, and the M_HTMLOUT bridge reports each finished page's URL back to native
 * code.
 */
package com.calvodex.zhinangong;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calvodex.AppController;
import com.calvodex.fcm.MyFirebaseMessagingService;
import com.calvodex.http.ConnectionChangeReceiver;
import com.calvodex.http.FetchDataListener;
import com.calvodex.http.GETAPIRequest;
import com.calvodex.innerBrowser.InnerBrowser;
import com.calvodex.misc.ConstVars;
import com.calvodex.misc.MyWebChromeClient;

import im.delight.android.webview.AdvancedWebView;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends AppCompatActivity implements AdvancedWebView.Listener, ConnectionChangeReceiver.NetworkStatus, MyFirebaseMessagingService.PushMessage, InnerBrowser.InnerBroswerDelegate, AppController.AppDelegate {

    private static String TAG = "token";
    private AdvancedWebView mWebView;
    /**
     * Tracks whether the offline page is showing. onPageError or a missing network sets it false,
     * so the next available network reloads the home page exactly once.
     */
    private boolean is_connected = true;
    /**
     * Last same-host URL outside the #/home/ routes, recorded by processHTML. It is reloaded after
     * an InnerBrowser closes with status None or Facebook.
     */
    private String oldUrl = "";
    /**
     * Order number of a card payment opened in Chrome, where empty means none is pending. It is
     * set by shouldInterceptRequest or by a deep link, and only a completed fetch clears it.
     */
    private String OrderNo = "";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null until the first
     * onCreate runs and after the activity is destroyed.
     */
    private static MainActivity activity;
    private ProgressBar mProgressBar;

    public static MainActivity getInstance() {
        return activity;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        InnerBrowser.delegate = this;
        AppController.delegate = this;

        mProgressBar = findViewById(R.id.progressBar);

        mWebView = findViewById(R.id.mWebView);
        mWebView.setListener(this, this);
        // Exposes processHTML to page scripts as window.M_HTMLOUT. The onPageFinished override
        // below calls it after every page load.
        mWebView.addJavascriptInterface(new JavaScriptInterface(), "M_HTMLOUT");
        mWebView.setWebChromeClient(new MyWebChromeClient(mProgressBar));
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("geo:")) {
                    Uri gmmIntentUri = Uri.parse(url.replace("geo://", "geo:0,0?q="));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                    return true;
                } else if(url.startsWith("browser:")) {
                    Uri pageUri = Uri.parse(url.replaceFirst("browser", "http"));
                    try {
                        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                        launchIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setData(pageUri);
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, pageUri);
                        startActivity(viewIntent);
                    }
                    return true;
                } else if(url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("//", "")));
                    startActivity(i);
                    return true;
                } else if(url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("//","")));
                    startActivity(smsIntent);
                    return  true;
                }  else if(url.startsWith("mailto:")) {
                    // The address in the mailto link is not read. The send intent always carries
                    // the same fixed recipient, subject and body text.
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("application/octet-stream");
                    mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"email address"});
                    mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
                    mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Enter your Question, Enquiry or Feedback below:\n\n");
                    startActivity(mailIntent);
                    return true;
                } else if(url.contains("facebook.com/login.php") || url.contains("facebook.com/sharer.php") || url.contains("facebook.com/sharer/sharer.php")) {
                    // Facebook login and share pages open in InnerBrowser tagged Facebook, so
                    // onInnerBrowserDone reloads the page the user came from.
                    Intent i = new Intent(MainActivity.this, InnerBrowser.class);
                    i.putExtra("url",url);
                    i.putExtra("status", ConstVars.DoneType.Facebook);
                    startActivity(i);
                    Log.i("Main","Call Facebook");
                    return true;
                }
                return false; //Allow WebView to load url
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Credit card payment page: remember the order number and open it in Chrome
                if(url.startsWith("https://apps.portal-host.example/bsp/ccredittrade?") && url.contains("ShopNo=")) {
                    // The URL must contain PayNO=, otherwise substring(0, -1) throws. For example,
                    // ...ccredittrade?ShopNo=1&OrderNO=A7&PayNO=9 is cut to
                    // ...?ShopNo=1&OrderNO=A7&, split gives OrderNO mapped to A7, and OrderNo
                    // becomes "A7".
                    Map<String, String> params = getQueryMap(url.substring(0, url.indexOf("PayNO=")));
                    OrderNo = params.get("OrderNO");
                    Uri pageUri = Uri.parse(url);

                    try {
                        Log.i("BSP=====", url);
                        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                        launchIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setData(pageUri);
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, pageUri);
                        startActivity(viewIntent);
                    }

                    // Returning null lets the WebView fetch the request normally as well, so the
                    // page still loads in the app while Chrome opens it.
                    return null;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // document.URL includes the hash route, which lets processHTML tell #/home/ pages
                // apart from others.
                mWebView.loadUrl("javascript:window.M_HTMLOUT.processHTML(document.URL);");
            }
        });
        mWebView.loadUrl("https://apps.portal-host.example/#/home/site-a");
        mWebView.getSettings().setJavaScriptEnabled(true);
        activity = this;
        MyFirebaseMessagingService.delegate = this;

        // Passes the launching intent through the same handling as later intents, so a push or
        // deep link that started the activity is still processed.
        onNewIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible, the launcher badge is reset to zero and the
        // stored badge_number preferences are wiped.
        ShortcutBadger.applyCount(getBaseContext(), 0);
        SharedPreferences numPrefs = getSharedPreferences("badge_number", MODE_PRIVATE);
        numPrefs.edit().clear().apply();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when no network is active, and onChange treats null as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        onChange(activeNetwork);
        // With no pending order, the CartCheck component's creditPayInfo is cleared. Otherwise the
        // payment result is fetched, and OrderNo stays set until onFetchComplete, so a failed
        // fetch is retried on the next resume.
        if(OrderNo.isEmpty()) {
            // The script load is posted to the WebView's queue, so it runs after the WebView has
            // handled its own onResume.
            mWebView.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].creditPayInfo = null");
                }
            });
        } else {
            try {
                GETAPIRequest getAPIRequest = new GETAPIRequest();
                String API_URL = "https://apps.portal-host.example/android_pay?api_token=site-a&OrderNo="+OrderNo;
                getAPIRequest.request(getApplicationContext(), fetchGetResultListener, API_URL);
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        // Lets this activity go unless a newer one took its place. InnerBrowser.delegate stays,
        // since the InnerBrowser's close button calls it unchecked.
        if (activity == this) {
            activity = null;
            AppController.delegate = null;
            MyFirebaseMessagingService.delegate = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // AdvancedWebView returns false when it has already stepped back in its own history. Only
        // a true result lets the activity's default back handling run.
        if (!mWebView.onBackPressed()) { return; }
        super.onBackPressed();
    }



    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Any load error swaps in the bundled offline page and marks the app disconnected, so the
        // next available network in onChange reloads the home page.
        mWebView.loadUrl("file:///android_asset/no_wifi.html");
        is_connected = false;
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public void onChange(NetworkInfo info) {
        // A null or unavailable network always shows the offline page, even if it is already
        // showing.
        if(info == null || !info.isAvailable()) {
            mWebView.loadUrl("file:///android_asset/no_wifi.html");
            is_connected = false;
        } else {
            // Reloads the home page only on the change from offline to online. Repeated online
            // events leave the current page alone.
            if(!is_connected) {
                mWebView.loadUrl("https://apps.portal-host.example/#/home/site-a");
                is_connected = true;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        // A push intent carries title and message extras; only the presence of "message" is
        // checked before the dialog is shown.
        if(extras != null && extras.containsKey("message")) {
            onReceivePush(intent.getExtras().getString("title"), intent.getExtras().getString("message"));
        }


        Uri data = intent.getData();

        if(data != null && data.getQueryParameter("OrderNo") != null) {
            // A link without OrderNo fetches nothing and leaves any pending order as it is.
            OrderNo = data.getQueryParameter("OrderNo");

            try {
                GETAPIRequest getAPIRequest = new GETAPIRequest();
                String API_URL = "https://apps.portal-host.example/android_pay?api_token=site-a&OrderNo="+OrderNo;
                getAPIRequest.request(getApplicationContext(), fetchGetResultListener, API_URL);
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * Builds the dialog but does not show it; onReceivePush shows it. The negative button does
     * nothing, so AlertDialog's built-in dismissal is its only effect.
     */
    public AlertDialog openDialog(final String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Titles containing the fixed escaped substring open the contact route, and all
                // other titles open the push route.
                String url = title.contains("\u5edf\u4fe1\u5373\u6642\u901a") ? "https://apps.portal-host.example/#/contact/site-a" : "https://apps.portal-host.example/#/push/site-a";
                mWebView.loadUrl(url);
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        builder.setMessage(msg).setTitle(title);

        return builder.create();
    }

    @Override
    public void onReceivePush(final String title, final String msg) {
        // The dialog is built and shown on the UI thread, so this method can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                openDialog(title, msg).show();
            }
        });
    }

    @Override
    public void onInnerBrowserDone(final String result, ConstVars.DoneType status, InnerBrowser activity) {
        Log.i("BrowserDone", result);
        // Every case schedules its WebView work with post, since this runs in the InnerBrowser's
        // flow rather than on this activity's own callbacks.
        switch (status) {
            case None:
            case Facebook:
                mWebView.post(new Runnable() {
                    public void run() {
                        // Loads the home route first, then oldUrl, the last non-home page that
                        // processHTML saw.
                        mWebView.loadUrl("https://apps.portal-host.example/#/home/site-a");
                        mWebView.loadUrl(oldUrl);
                    }
                });

                break;
            case Trade:
                // The result is escaped before being placed inside the single-quoted argument of
                // the CreditTrade component's onTradeDone.
                final String jsCall = String.format("vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].$children.filter(function(child){ return child.$options.name === 'CreditTrade' })[0].onTradeDone('%s')", escapeJs(result));
                mWebView.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("javascript:"+jsCall);
                    }
                });
                Log.i("jsCall", jsCall);
                break;
            case TradeCancel:
                mWebView.post(new Runnable() {
                    public void run() {
                        // A cancelled trade clears creditPayInfo, the same reset onResume applies
                        // when no order is pending.
                        mWebView.loadUrl("javascript:vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].creditPayInfo = null");
                    }
                });
                break;
            default:
                break;
        }

        // Finishes the InnerBrowser for every status, including unlisted ones that fall to
        // default.
        activity.finish();
    }

    /**
     * Handles the android_pay response for both onResume and deep-link fetches. Failures are
     * ignored here and leave OrderNo set.
     */
    FetchDataListener fetchGetResultListener = new FetchDataListener() {
        @Override
        public void onFetchStart() {

        }

        @Override
        public void onFetchComplete(String data) {
            final String jsCall;
            // An empty body means there is no payment result, so the cart's creditPayInfo is
            // cleared instead of calling onTradeDone.
            if(data.isEmpty()) {
                jsCall = "vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].creditPayInfo = null";
            } else {
                jsCall =  String.format("vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].$children.filter(function(child){ return child.$options.name === 'CreditTrade' })[0].onTradeDone('%s')", escapeJs(data));
            }
            mWebView.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl("javascript:" + jsCall);
                }
            });
            Log.i("jsCall", jsCall);
            // Clearing OrderNo makes the next onResume reset creditPayInfo instead of fetching
            // again.
            OrderNo = "";
        }

        @Override
        public void onFetchFailure(String msg) {

        }
    };


    @Override
    public void onRegDevice(String token) {
        // The token is placed unescaped inside single quotes, and dispatch runs the page store's
        // postBindingDevice action.
        final String jsCall = String.format("vapp.$store.dispatch('postBindingDevice','%s')", token);

        mWebView.post(new Runnable() {
            public void run() {
                mWebView.loadUrl("javascript:" + jsCall);
            }
        });
    }

    /**
     * Every pair must contain "=" or indexing [1] throws, and text after a second "=" is dropped.
     * A repeated name keeps its last value. For example, "a=1&b=2" gives {a=1, b=2}, and the first
     * key includes anything before its name, such as a URL path.
     */
    public static Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {

            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again. For example, it's becomes it\'s. A null input returns null, which
        // String.format then prints as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Bridge object registered as M_HTMLOUT. Its methods run on a WebView background thread, so
     * they reach the WebView only through post.
     */
    class JavaScriptInterface {
        @JavascriptInterface
        public void processHTML(final String url) {
            Log.i("HTML", url);
            // Only same-host pages outside #/home/ are remembered, so returning from InnerBrowser
            // never restores a home route from oldUrl.
            if(!url.startsWith("https://apps.portal-host.example/#/home/") && url.startsWith("https://apps.portal-host.example")) {
                oldUrl = url;
            }

            if(url.startsWith("https://apps.portal-host.example/#/home/")) {
                // Each time a home route finishes loading, the current Firebase token is sent to
                // the page's postBindingDevice action again.
                final String token = FirebaseInstanceId.getInstance().getToken();
                final String jsCall = String.format("vapp.$store.dispatch('postBindingDevice','%s')", token);
                mWebView.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("javascript:" + jsCall);
                    }
                });
            }
        }
    }
}
