/*
 * Sends an uncached Volley GET and reports its progress to a FetchDataListener. onFetchStart is
 * called synchronously before the request is queued. Afterwards either onFetchComplete gets the
 * body string or onFetchFailure gets an error text, chosen from the error type and any server
 * response body. A null listener is allowed, and every callback is skipped.
 */
package com.calvodex.http;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GETAPIRequest {

    public void request(Context context, final FetchDataListener listener, String url) throws JSONException {

        if (listener != null) {
            listener.onFetchStart();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) {
                            listener.onFetchComplete(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Checked first, so connection failures always get a fixed text.
                        if (error instanceof NoConnectionError) {
                            if (listener != null) {
                                listener.onFetchFailure("Network Connectivity Problem");
                            }
                        } else if (error.networkResponse != null && error.networkResponse.data != null) {
                            // The body bytes are decoded with the platform default charset and
                            // wrapped, so getMessage returns the raw body text.
                            VolleyError volleyError = new VolleyError(new String(error.networkResponse.data));

                            String message = "";
                            try {
                                // A JSON body with an "error" key supplies the message, e.g.
                                // {"error":"Invalid token"} gives "Invalid token"; a non-JSON body
                                // throws here and leaves the message empty.
                                JSONObject json = new JSONObject(volleyError.getMessage());
                                if (json.has("error")) {
                                    message = json.getString("error");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Falls back to the whole body text, which also covers an "error"
                            // value that is an empty string.
                            if (message.isEmpty()) {
                                message = volleyError.getMessage();
                            }

                            if (listener != null) {
                                listener.onFetchFailure(message);
                            }
                        } else if (listener != null) {
                            listener.onFetchFailure("Something went wrong. Please try again later");
                        }

                    }
                }
        );


        // setShouldCache returns the request, so it can be queued in one expression; with caching
        // off, every call reaches the network.
        RequestQueueService.getInstance(context).addToRequestQueue(stringRequest.setShouldCache(false));
    }

}
