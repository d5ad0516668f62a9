package com.calvodex.zhinangong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.calvodex.Portal;
import com.calvodex.innerBrowser.InnerBrowser;
import com.calvodex.misc.ConstVars;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PaymentTest extends AppTest {
    /**
     * Everything up to onTradeDone; the activity adds the result as one single-quoted argument.
     */
    static final String TRADE_DONE = "javascript:vapp.$children[0].$children.filter(function(child){ return child.$options.name === 'CartCheck' })[0].$children.filter(function(child){ return child.$options.name === 'CreditTrade' })[0].onTradeDone";
    static final String FACEBOOK = "https://m.facebook.com/sharer.php?u=x";

    InnerBrowser inner(Intent intent) {
        return Robolectric.buildActivity(InnerBrowser.class, intent).setup().get();
    }

    InnerBrowser inner(ConstVars.DoneType status) {
        return inner(new Intent(app, InnerBrowser.class).putExtra("url", PORTAL + "bsp/pay").putExtra("status", status));
    }

    static void innerPage(InnerBrowser browser, String html) throws Exception {
        processHTML(browser, R.id.inner_mWebView, "HTMLOUT", html);
    }

    static String pay(String order) {
        // The path MainActivity requests for one order, as Portal records it.
        return "/android_pay?api_token=site-a&OrderNo=" + order;
    }

    @Test
    public void facebookOpensInTheInnerBrowserAndReturnsToTheLastPage() throws Exception {
        MainActivity main = start();
        // Reports NEWS as the current page, the page a later close returns to.
        processHTML(main, R.id.mWebView, "M_HTMLOUT", NEWS);
        Intent started = follow(main, R.id.mWebView, FACEBOOK);
        assertEquals(ConstVars.DoneType.Facebook, started.getSerializableExtra("status"));
        InnerBrowser browser = inner(started);
        assertEquals(FACEBOOK, web(browser, R.id.inner_mWebView).getLastLoadedUrl());
        browser.findViewById(R.id.inner_btn_close).performClick();
        assertEquals(NEWS, loaded(main));
        // Close reloads the last reported page in MainActivity and finishes the inner browser.
        assertTrue(browser.isFinishing());

        // Moving away first shows that the next return really reloads NEWS.
        view(main).loadUrl(HOME);
        browser = inner(started);
        // Page text holding window.close() acts like the close button.
        innerPage(browser, "<script>window.close()</script>");
        assertEquals(NEWS, loaded(main));
        assertTrue(browser.isFinishing());

        assertEquals(Uri.parse("market://details?id=x"), follow(browser, R.id.inner_mWebView, "market://details?id=x").getData());
        // another site opens outside, so its pages never reach HTMLOUT; the opened site stays in place
        assertEquals(Uri.parse("https://other.example/pay"), follow(browser, R.id.inner_mWebView, "https://other.example/pay").getData());
        assertFalse(web(browser, R.id.inner_mWebView).getWebViewClient().shouldOverrideUrlLoading(browser.findViewById(R.id.inner_mWebView), FACEBOOK + "&p=2"));
    }

    @Test
    public void tradeInTheInnerBrowserReachesTheWebApp() throws Exception {
        MainActivity main = start();
        InnerBrowser browser = inner(ConstVars.DoneType.Trade);
        innerPage(browser, "");
        // Empty page text is ignored and the browser stays open.
        assertFalse(browser.isFinishing());
        innerPage(browser, "{\"Status\":\"S\",\"Msg\":\"it's \\\\ok\n\"}");
        // Escaped to fit the single-quoted call: the quote in it's becomes \', the two backslashes
        // become four and the newline becomes the two characters \n.
        assertEquals(TRADE_DONE + "('{\"Status\":\"S\",\"Msg\":\"it\\'s \\\\\\\\ok\\n\"}')", loaded(main));
        assertTrue(browser.isFinishing());

        innerPage(inner(ConstVars.DoneType.Trade), "{\"Status\":\"F\"}");
        assertEquals(TRADE_DONE + "('{\"Status\":\"F\"}')", loaded(main));

        view(main).loadUrl(HOME);
        inner(ConstVars.DoneType.Trade).findViewById(R.id.inner_btn_close).performClick();
        // Closing a trade with no result clears creditPayInfo instead.
        assertEquals(CLEAR_PAY_INFO, loaded(main));
    }

    @Test
    public void chromePaymentIsFetchedOnTheNextResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        MainActivity main = controller.get();
        assertEquals(CLEAR_PAY_INFO, loaded(main));
        String trade = PORTAL + "bsp/ccredittrade?ShopNo=1&OrderNO=A1&PayNO=9";
        // Null means the WebView loads the trade page itself, while the activity also opens it in
        // Chrome and keeps order A1 pending.
        assertNull(web(main, R.id.mWebView).getWebViewClient().shouldInterceptRequest(view(main), trade));
        Intent chrome = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.chrome/com.android.chrome.Main", chrome.getComponent().flattenToString());
        assertEquals(Uri.parse(trade), chrome.getData());

        Portal.answer(200, "{\"Status\":\"S\"}");
        Portal.asked.clear();
        // Pause and resume stand for the return from Chrome; the resume fetches the pending order.
        controller.pause().resume();
        // Volley delivers on the main looper, which loaded idles, so waiting on the load also
        // pumps the answer in.
        Portal.await(() -> loaded(main).startsWith(TRADE_DONE));
        assertEquals(pay("A1"), Portal.asked.get(0));
        assertEquals(TRADE_DONE + "('{\"Status\":\"S\"}')", loaded(main));

        // a failed request leaves the order pending; an empty answer clears creditPayInfo
        web(main, R.id.mWebView).getWebViewClient().shouldInterceptRequest(view(main), trade);
        Portal.answer(500, "");
        controller.pause().resume();
        Portal.await(() -> Portal.asked.size() == 2);
        // Sleep and idle once more so the failure is delivered now, not during the steps below.
        Thread.sleep(200);
        idle();
        // Loading HOME means a later clearing script can only come from the next resume.
        view(main).loadUrl(HOME);
        Portal.answer(200, "");
        controller.pause().resume();
        Portal.await(() -> CLEAR_PAY_INFO.equals(loaded(main)));
        // The failure left A1 pending, so the third request asks for it again.
        assertEquals(pay("A1"), Portal.asked.get(2));
        assertEquals(CLEAR_PAY_INFO, loaded(main));
    }

    @Test
    public void returnLinkFetchesThatOrder() throws Exception {
        Portal.answer(200, "{\"Status\":\"S\"}");
        Portal.asked.clear();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zhinangong://pay?OrderNo=B2")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        // Launched by the link, the activity fetches its OrderNo, B2.
        Portal.await(() -> Portal.asked.contains(pay("B2")));
        assertTrue(Portal.asked.contains(pay("B2")));

        // A link reaching the running activity through onNewIntent is fetched too.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zhinangong://pay?OrderNo=B3")));
        Portal.await(() -> Portal.asked.contains(pay("B3")));
        assertTrue(Portal.asked.contains(pay("B3")));

        // a link without OrderNo fetches nothing
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zhinangong://pay"))).pause().resume();
        // Rules out a request whose order number is the text null.
        assertFalse(Portal.asked.contains(pay("null")));
    }
}
