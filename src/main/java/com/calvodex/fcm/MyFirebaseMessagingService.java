/*
 * Receives Firebase Cloud Messaging pushes, keeps the launcher badge count, and either hands the
 * push to an in-app listener or posts a system notification. handleIntent sees each incoming
 * intent's extras before the base class processes it, and applies any "badge" extra straight to
 * the launcher icon. onMessageReceived then checks whether this app's task is on top and its
 * process is in the foreground. If so, the title and body go to the static delegate. Otherwise a
 * count kept in SharedPreferences is raised, shown as the badge, and sendNotification posts a
 * notification that opens MainActivity. New registration tokens are passed on to AppController's
 * delegate.
 */
package com.calvodex.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvodex.AppController;
import com.calvodex.misc.ConstVars;
import com.calvodex.zhinangong.MainActivity;
import com.calvodex.zhinangong.R;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Receiver for pushes that arrive while the app is in the foreground; the background path
     * never calls it.
     */
    public interface PushMessage
    {
        void onReceivePush(String title,String message);
    }
    /**
     * Static, so the process has one receiver at a time; while it is null, foreground pushes are
     * only logged.
     */
    public static PushMessage delegate = null;
    String activityName =null;

    @Override
    public void handleIntent(Intent intent) {
        Log.i("uniqbadge", "zzm");
        // Every extra is logged, and a failure on one key is caught inside the loop, so the
        // remaining keys are still read and super.handleIntent still runs.
        for (String key : intent.getExtras().keySet()) {
            try {
                Log.i("uniq", " "+key+" " + intent.getExtras().get(key));

                if(key.equals("badge")){
                    // The value is parsed from its string form, e.g. "5" gives 5; a non-numeric
                    // value throws, the catch below logs it, and the badge stays as it was.
                    int badgeCount=Integer.valueOf(intent.getExtras().get(key).toString());
                    Log.i("uniq"," badge count "+badgeCount);
                    ShortcutBadger.applyCount(this, badgeCount);
                    Log.i("uniq"," end");
                }
            }catch(Exception e){
                Log.i("uniqbadge", "zzm Custom_FirebaseMessagingService"+ e.getMessage());
            }
        }
        // Calling super keeps the normal FCM handling, which is what delivers the message to
        // onMessageReceived.
        super.handleIntent(intent);
    }

    @Override
    public void onNewToken(String token) {
        // With no delegate registered, the token is dropped; nothing here stores it.
        if(AppController.delegate != null)
        {
            AppController.delegate.onRegDevice(token);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // The first in the list of RunningTasks is the foreground task only before Lollipop; since
        // then it is this app's own task whenever that sits in recents, so the process must be in
        // the foreground too.
        List<ActivityManager.RunningTaskInfo> ar = mActivityManager.getRunningTasks(1);
        // getMyMemoryState fills this object with this process's importance, which the check below
        // compares with IMPORTANCE_FOREGROUND.
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcess);
        String runningActivity = ar.get(0).topActivity.getClassName();
        Log.d("current task :",
                "CURRENT Activity ::"
                        + runningActivity);
        // Both must hold: the top task's package equals ConstVars.PACKAGE_NAME ignoring case, and
        // the process is foreground.
        if (ar.get(0).topActivity
                .getPackageName().equalsIgnoreCase(ConstVars.PACKAGE_NAME)//your application package name
                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        {
        //code if app is in foreground
            Log.i("STATUS", "in foreground");


            if(delegate != null)
            {
                // The data payload must carry "title" and "body"; a missing key yields null, and
                // toString on it throws.
                delegate.onReceivePush(remoteMessage.getData().get("title").toString(),remoteMessage.getData().get("body").toString());

            }

                Log.d(TAG, "From: " + remoteMessage.getData().get("body").toString());
                Log.d(TAG, "From: " + remoteMessage.getFrom());
        }
        else{
        //code if app in not in foreground
            SharedPreferences pref = getSharedPreferences("badge_number", MODE_PRIVATE);
            // The counter starts at 0 and grows by one per background push, e.g. stored 2 becomes
            // 3, which is both saved and shown.
            int BadgeCount = pref.getInt("BADGE_COUNT", 0);
            BadgeCount += 1;

            // apply writes asynchronously, but later reads through the preferences object already
            // see the new value.
            pref.edit().putInt("BADGE_COUNT", BadgeCount).apply();
            ShortcutBadger.applyCount(getApplicationContext(), BadgeCount);


            Log.i("STATUS", "Activity Not Running");
            // Background pushes must carry "title", "body" and "badge" in their data payload.
            sendNotification(
                    remoteMessage.getData().get("title").toString(),
                    remoteMessage.getData().get("body").toString(),
                    remoteMessage.getData().get("badge").toString()
            );
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title FCM message title received.
     * @param message FCM message body received.
     * @param badge FCM message badge value received.
     */
    private void sendNotification(String title,String message,String badge) {
        // The extras let MainActivity read the push; SINGLE_TOP reuses an instance already on top
        // instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class );
        intent.putExtra("title", title);
        intent.putExtra("message", message);


        // Current milliseconds cast to int give a request code that differs between calls, so each
        // PendingIntent is distinct and FLAG_UPDATE_CURRENT does not overwrite an earlier
        // notification's extras.
        int requestCode = (int) System.currentTimeMillis();
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode , intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The same resource id is used both to create the channel and to build the notification,
        // so they always match.
        String channelId = getString(R.string.default_notification_channel_id);


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "channel name",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does not reset it, so this is called on every
            // notification.
            notificationManager.createNotificationChannel(channel);
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(contentIntent)
                .setColor(Color.parseColor("#e18b6b"))
                .build();

        // The id is always 0, so each new notification replaces the one shown before.
        notificationManager.notify(0, notification);
    }

    /**
     * Lollipop and later get the status-bar icon ic_stat_; older versions get the launcher mipmap.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = true;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            useWhiteIcon = false;
        }
        return useWhiteIcon ? R.drawable.ic_stat_ : R.mipmap.ic_launcher;
    }

}
