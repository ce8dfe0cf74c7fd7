/*
 * Runs once per process start to prepare shared state: it creates the selected-apps store and the
 * preference singletons, starts or stops the notification service to match the saved force_use
 * flag, and installs a Picasso singleton with AppIconLoader added so list rows can load app icons.
 */
package com.belmera.mute;

import android.app.Application;

import com.squareup.picasso.Picasso;
import com.belmera.mute.database.AppIconLoader;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.util.Logger;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.util.SystemUtils;

public class AppApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("AppApplication onCreate");

        SelectedAppsStore.getInstance(getApplicationContext());
        PrefsManager.getInstance(getApplicationContext());
        if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.force_use)) {
            SystemUtils.setNotificationServiceRunning(getApplicationContext(), true);
        } else {
            SystemUtils.setNotificationServiceRunning(getApplicationContext(), false);
        }

        // Image loader singleton with a handler for app icons
        Picasso picasso = new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new AppIconLoader(getApplicationContext()))
                .build();
        // setSingletonInstance throws if a Picasso singleton already exists, so this must run
        // before any Picasso.with call.
        Picasso.setSingletonInstance(picasso);
    }
}
