/*
 * Passes each connectivity broadcast to the live MainActivity, as a NetworkStatus, with the active
 * network; with no activity instance the broadcast is dropped.
 */
package com.calvodex.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvodex.zhinangong.MainActivity;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    public interface NetworkStatus {
        void onChange(NetworkInfo info);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // null until MainActivity's first onCreate and after its onDestroy
        NetworkStatus status = MainActivity.getInstance();
        if (status != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo gives null when no network is active, and that null is passed
            // on unchanged.
            status.onChange(cm.getActiveNetworkInfo());
        }
    }
}
