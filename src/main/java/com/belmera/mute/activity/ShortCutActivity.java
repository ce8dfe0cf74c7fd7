/*
 * Headless activity that turns the notification service on, off or the other way, and keeps the
 * force_use preference in step with it: whenever one changes, the other changes too, with the
 * service first. A deep link chooses the action by its path, and any other launch is a plain
 * toggle. After that it sends two update broadcasts, logs the action to analytics and closes
 * itself.
 */
package com.belmera.mute.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belmera.mute.R;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.util.SystemUtils;

public class ShortCutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsManager prefsManager = PrefsManager.getInstance(getApplicationContext());
        Intent intent = getIntent();
        Bundle data = new Bundle();
        // Only a VIEW intent with a data URI is parsed as a deep link. Any other intent, or a null
        // one, falls through to a plain toggle.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            // Another scheme or host, or a path other than /toggle, /off, /on or empty, changes
            // nothing. The broadcasts and analytics event still go out, with an empty bundle.
            if ("belmera".equals(scheme) && "mute".equals(host)) {
                // TextUtils.isEmpty covers both a null and an empty path, so a link with no path
                // toggles the same as /toggle.
                if ("/toggle".equals(path) || TextUtils.isEmpty(path)) {
                    boolean isChecked = prefsManager.getFlag(R.string.force_use);
                    SystemUtils.setNotificationServiceRunning(getApplicationContext(), !isChecked);
                    prefsManager.setFlag(R.string.force_use, !isChecked);
                    data.putString("action", "scheme toggle");
                } else if ("/off".equals(path)) {
                    // /off and /on only act when the stored flag differs from the target, so
                    // repeating the same link leaves the service as it is.
                    if (prefsManager.getFlag(R.string.force_use)) {
                        SystemUtils.setNotificationServiceRunning(getApplicationContext(), false);
                        prefsManager.setFlag(R.string.force_use, false);
                    }
                    data.putString("action", "scheme off");
                } else if ("/on".equals(path)) {
                    if (!prefsManager.getFlag(R.string.force_use)) {
                        SystemUtils.setNotificationServiceRunning(getApplicationContext(), true);
                        prefsManager.setFlag(R.string.force_use, true);
                    }
                    data.putString("action", "scheme on");
                }
            }
        } else {
            data.putString("action", "direct toggle");
            boolean isChecked = prefsManager.getFlag(R.string.force_use);
            SystemUtils.setNotificationServiceRunning(getApplicationContext(), !isChecked);
            prefsManager.setFlag(R.string.force_use, !isChecked);
        }
        // Both broadcasts are sent on every path, even when nothing changed.
        getApplicationContext().sendBroadcast(new Intent("com.belmera.mute.action.data.update"));
        getApplicationContext().sendBroadcast(new Intent("com.belmera.mute.action.tile.update"));
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("SHORT_CUT", data);
        // The activity finishes at once and never shows UI of its own.
        finish();
    }
}
