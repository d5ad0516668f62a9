/*
 * Constants shared across the app: the DoneType outcomes that InnerBrowser reports, the package
 * name that MyFirebaseMessagingService compares with the top task, and service URLs built from
 * TEMPLE_ID.
 */
package com.calvodex.misc;

public class ConstVars {

    public enum DoneType {
        Trade,
        TradeCancel,
        Browser,
        Facebook,
        None
    }
    public static final String PACKAGE_NAME = "com.calvodex.zhinangong";
    public static final String TEMPLE_ID = "sample-site";
    public static final String TEMPLE_URL = "https://apps.portal-service.example/#/home/" + TEMPLE_ID; // 母宮網址
    public static final String PUSH_MESSAGE_URL = "https://apps.portal-service.example/#/push/" + TEMPLE_ID; // push 推播頁網址
    public static final String CONTACT_MESSAGE_URL = "https://apps.portal-service.example/#/contact/" + TEMPLE_ID; // 聯絡頁網址
    public static final String API_TOKEN = "YOUR_API_TOKEN";
    public static final String URL_REG = "https://apps.portal-service.example/api/mobile/reg"; // 信眾註冊
    /**
     * Ends with the query parameter name, so callers must append the token value.
     */
    public static final String ANDROID_PAYINFO = "https://apps.portal-service.example/android_pay?api_token="; // 金流 for Android
    public static final String GCM_PREFIX = "a_"; // Android devices
}
