/*
 * Feeds FCM receive intents to MyFirebaseMessagingService while ActivityManager is set to show the
 * app in front or behind. In front, a push broadcasts its badge extra and opens a dialog; behind,
 * it counts pushes in the badge_number preferences, broadcasts that count and posts a
 * notification. The dialog's positive button routes by title, and device binding reaches the web
 * app as a postBindingDevice dispatch.
 */
package com.calvodex.zhinangong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calvodex.fcm.MyFirebaseMessagingService;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTest {
    static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * Titles with this text lead the dialog to the contact route; other titles lead to the push
     * route.
     */
    static final String LIVE_CHAT = "\u5edf\u4fe1\u5373\u6642\u901a";

    MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        // the host's part: FirebaseInitProvider, a launcher that takes badges
        FirebaseApp.clearInstancesForTest();
        // clearInstancesForTest lets initializeApp build the default app anew in each test, which
        // would otherwise fail on the existing one.
        FirebaseApp.initializeApp(app);
        ResolveInfo badgeReceiver = new ResolveInfo();
        badgeReceiver.resolvePackageName = "launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), badgeReceiver);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** The app's own task is listed first, as it is whenever the app sits in recents. */
    void running(int importance) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), "Top");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // setTasks and setProcesses replace the lists, so one task and one process of this package
        // remain, and the importance alone picks front or behind.
        manager.setTasks(Collections.singletonList(task));
        manager.setProcesses(Collections.singletonList(process));
    }

    void push(String title, String body, String badge) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("body", body);
        service.handleIntent(badge == null ? intent : intent.putExtra("badge", badge));
        // Idles so dialogs and broadcasts posted to the main looper exist before the checks.
        idle();
    }

    List<Integer> badges() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE.equals(intent.getAction())) {
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    static AlertDialog dialog(String title, String message) {
        // The last dialog shown, so each check reads the latest push.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // AppCompat's AlertDialog puts the title in its alertTitle view and the message in the
        // platform message view.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void messageInFrontSetsTheBadgeAndOpensTheDialog() {
        MainActivity activity = start();
        running(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push(LIVE_CHAT + " reply", "Hello", "3");
        // In front, the extra's 3 is broadcast as is.
        assertEquals(Integer.valueOf(3), badges().get(badges().size() - 1));
        dialog(LIVE_CHAT + " reply", "Hello").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button on this title opens the contact route.
        assertEquals(PORTAL + "#/contact/site-a", loaded(activity));

        // no badge extra: the badge is left alone
        int sent = badges().size();
        push("News", "Festival", null);
        assertEquals(sent, badges().size());
        dialog("News", "Festival");
    }

    @Test
    public void dialogOpensThePushPageForOtherTitlesAndCloseDoesNothing() {
        MainActivity activity = start();
        // openDialog only builds the dialog; showing it is the caller's step.
        activity.openDialog("News", "Festival").show();
        dialog("News", "Festival").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PORTAL + "#/push/site-a", loaded(activity));

        activity.openDialog(LIVE_CHAT, "Hello").show();
        // Negative does nothing, so the push route stays the last load.
        dialog(LIVE_CHAT, "Hello").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(PORTAL + "#/push/site-a", loaded(activity));
    }

    @Test
    public void messageBehindCountsTheBadgeAndPostsANotification() {
        // With no activity started and the process cached, the push takes the background path.
        running(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("News", "Festival", "5");
        assertEquals(1, app.getSharedPreferences("badge_number", Context.MODE_PRIVATE).getInt("BADGE_COUNT", 0));
        push("News", "Prayer", "5");
        assertEquals(2, app.getSharedPreferences("badge_number", Context.MODE_PRIVATE).getInt("BADGE_COUNT", 0));
        // Behind, the extra's 5 is not used: the stored count rises by one per push, 1 then 2, and
        // 2 is broadcast.
        assertEquals(Integer.valueOf(2), badges().get(badges().size() - 1));

        // Id 0 holds the latest push, Prayer.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prayer", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_, notification.getSmallIcon().getResId());

        // tapping it opens MainActivity, whose onStart resets the badge
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // setup runs onStart, dropping both the broadcast badge and the stored count to 0, and the
        // tapped intent opens that push's dialog.
        Robolectric.buildActivity(MainActivity.class, tapped).setup();
        dialog("News", "Prayer");
        assertEquals(Integer.valueOf(0), badges().get(badges().size() - 1));
        assertEquals(0, app.getSharedPreferences("badge_number", Context.MODE_PRIVATE).getInt("BADGE_COUNT", 0));
    }

    @Test
    public void homeRoutesAndNewTokensBindTheDevice() throws Exception {
        MainActivity activity = start();
        // Reporting a home route as the current page dispatches postBindingDevice with the token.
        processHTML(activity, R.id.mWebView, "M_HTMLOUT", HOME);
        // no Google Play services here: the token is null
        assertEquals("javascript:vapp.$store.dispatch('postBindingDevice','null')", loaded(activity));

        view(activity).loadUrl("about:blank");
        processHTML(activity, R.id.mWebView, "M_HTMLOUT", NEWS);
        // Other routes bind nothing, so about:blank stays the last load.
        assertEquals("about:blank", loaded(activity));

        service.onNewToken("token-1");
        // A new token is dispatched straight into the open activity's page.
        assertEquals("javascript:vapp.$store.dispatch('postBindingDevice','token-1')", loaded(activity));
    }
}
