/*
 * Callbacks through which GETAPIRequest reports start, raw response body, or error text.
 */
package com.calvodex.http;

public interface FetchDataListener {

    void onFetchStart();
    void onFetchComplete(String data);
    void onFetchFailure(String msgError);
}
