/*
 * Holds one static delegate, null until assigned, that receives device registration tokens.
 */
package com.calvodex;

import android.app.Application;

public class AppController extends Application {
    public interface AppDelegate {
        void onRegDevice(String token);
    }
    public static AppDelegate delegate = null;
}
