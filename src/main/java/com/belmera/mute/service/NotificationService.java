/*
 * Keeps the device muted for as long as this service exists, whichever app is in front. onCreate
 * shows a status notification, or only a toast when force_use_igonre_noti is set, and then enables
 * master mute. onDestroy removes the notification or shows an unmute toast, then disables mute.
 * notify, startForeground and cancel all use notification id 100.
 */
package com.belmera.mute.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import com.belmera.mute.R;
import com.belmera.mute.activity.SettingsActivity;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.util.SystemUtils;

public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        showForegroundNotification();
        SystemUtils.enableMasterMute();
    }

    @Override
    public void onDestroy() {
        // The flag is read again here, so this branch follows its current value, not the value
        // onCreate saw.
        if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.force_use_igonre_noti)) {
            showMuteToast(false);
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel(100);
        }

        SystemUtils.disableMasterMute();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    private void showMuteToast(boolean isMuted) {
        SystemUtils.showMuteToast(getApplicationContext(), isMuted);
    }

    private void showForegroundNotification() {
        // With the flag set, no notification is posted and startForeground is not called, so the
        // service runs without foreground status.
        if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.force_use_igonre_noti)) {
            showMuteToast(true);
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Tapping the notification opens SettingsActivity; FLAG_UPDATE_CURRENT updates any
            // existing PendingIntent with request code 0 instead of creating a new one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, SettingsActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.ic_stat_volume_off);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(getString(R.string.force_notification_title));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(0xFF5A6ABF);
            }
            builder.setContentText(getString(R.string.force_notification_subtitle));
            builder.setAutoCancel(false);
            // Ongoing and not auto-cancelled, so the user cannot swipe it away; onDestroy removes
            // it with cancel(100).
            builder.setOngoing(true);

            // Exceptions from these optional settings are swallowed, so the notification is still
            // built with the fields set above.
            try {
                builder.setTicker("ON");
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Durations in ms alternate off and on: no delay, vibrate 100, no gap, vibrate
                // 100.
                builder.setVibrate(new long[]{0, 100, 0, 100});

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setCategory(Notification.CATEGORY_STATUS);
                }
            } catch (Exception e) {

            }

            Notification notification = builder.build();
            notificationManager.notify(100, notification);

            // Uses the same id as notify, so the foreground notification replaces the one just
            // posted instead of adding a second one.
            startForeground(100, notification);
        }
    }
}
