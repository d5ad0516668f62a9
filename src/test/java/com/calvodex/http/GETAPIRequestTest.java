/*
 * Checks that GETAPIRequest hands successes and failures from the local Portal to its
 * FetchDataListener: fetch starts one request and runs the main looper until a callback fills its
 * result, and the test then compares the prefixed text.
 */
package com.calvodex.http;

import static org.junit.Assert.assertEquals;

import com.calvodex.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GETAPIRequestTest {
    static final String PAY = "https://apps.portal-host.example/android_pay?api_token=site-a&OrderNo=A1";

    /** What the listener got: "complete:" or "failure:" and the text. */
    static String fetch(String url) throws Exception {
        // Stays null, and fetch returns null, if no callback comes before Portal.await gives up.
        final String[] result = new String[1];
        new GETAPIRequest().request(RuntimeEnvironment.getApplication(), new FetchDataListener() {
            public void onFetchStart() {
            }

            public void onFetchComplete(String data) {
                result[0] = "complete:" + data;
            }

            public void onFetchFailure(String msgError) {
                result[0] = "failure:" + msgError;
            }
        }, url);
        Portal.await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void answersAndErrorsReachTheListener() throws Exception {
        Portal.answer(200, "{\"Status\":\"S\"}");
        assertEquals("complete:{\"Status\":\"S\"}", fetch(PAY));
        Portal.answer(404, "{\"error\":\"Order not found\"}");
        // A JSON error body gives just its error field.
        assertEquals("failure:Order not found", fetch(PAY));
        Portal.answer(500, "Server down");
        // A body that is not JSON is passed whole.
        assertEquals("failure:Server down", fetch(PAY));
        // Here the connection itself fails, which yields the fixed connectivity message.
        assertEquals("failure:Network Connectivity Problem", fetch("http://127.0.0.1:9/android_pay"));
    }
}
