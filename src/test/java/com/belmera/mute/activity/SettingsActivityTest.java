/*
 * Tests the settings screen end to end. Each test launches it through the launcher intent, taps
 * preference rows, and checks stored flags, started activities and services, broadcasts, dialogs
 * and summaries. The helpers fake what the system would supply: enableAccessibilityService makes
 * the accessibility manager list a service from this package, nextStarted takes the next activity
 * started for a result with its request code, and lastBroadcast finds the newest broadcast sent
 * with an action. The RecordingStatusBar shadow replaces StatusBarManager for the whole class, so
 * the tile entry's expand call is counted instead of reaching the framework.
 */
package com.belmera.mute.activity;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Dialog;
import android.app.StatusBarManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.TwoStatePreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belmera.mute.AppTestBase;
import com.belmera.mute.R;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.service.AccessibilityService;
import com.belmera.mute.service.NotificationService;
import com.belmera.mute.util.Links;
import com.belmera.mute.util.Logger;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = SettingsActivityTest.RecordingStatusBar.class)
public class SettingsActivityTest extends AppTestBase {

    /** Records the hidden expand call that the tile entry makes through reflection. */
    @Implements(StatusBarManager.class)
    public static class RecordingStatusBar {
        /**
         * Static, so the test reads it without the shadow instance. The base class does not reset
         * it, so the test that reads it zeroes it first.
         */
        static int expanded;

        @Implementation
        protected void expandNotificationsPanel() {
            expanded++;
        }
    }

    private static void enableAccessibilityService(boolean enabled) {
        // Only the service's package name is filled in; the tests show that is enough for the
        // screen to count the service as enabled.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app().getPackageName();
        info.setResolveInfo(resolveInfo);
        shadowOf((AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(enabled ? Collections.singletonList(info) : Collections.<AccessibilityServiceInfo>emptyList());
    }

    private static void press(AlertDialog dialog, int which) {
        // Clicks the real dialog button, then idles so work posted by the click handler has run.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(Activity activity, int key) {
        return ((TwoStatePreference) preference(activity, key)).isChecked();
    }

    private static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The last broadcast sent with the action, null when there is none. */
    private static Intent lastBroadcast(String action) {
        Intent last = null;
        // Broadcasts are kept in send order, so the last match is the newest.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void screenShowsEveryPreferenceWithItsStoredState() throws Exception {
        // The flags are stored before launch, so the screen shows them on creation.
        prefs().setFlag(R.string.force_use, true);
        prefs().setFlag(R.string.setting_acc_toast, false);
        prefs().setFlag(R.string.ignore_ui_event, true);
        Activity activity = launchSettings();

        assertEquals("Mute", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Each init of the fragment finds its preference by key; this one only the service reads.
        assertNotNull(preference(activity, R.string.ignore_background_event));
        assertTrue(checked(activity, R.string.force_use));
        assertFalse(checked(activity, R.string.setting_acc_toast));
        assertTrue(checked(activity, R.string.ignore_ui_event));
        assertFalse(checked(activity, R.string.setting_acc));

        ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
        assertEquals(0, list.getDividerHeight());
        // Dividers are removed and 16 dp of bottom padding is added, converted to pixels with the
        // display density; at density 1.0 that is 16 px.
        assertEquals((int) (16 * app().getResources().getDisplayMetrics().density), list.getPaddingBottom());
        assertFalse(ShadowLog.getLogsForTag("StartAppSDK").isEmpty());
    }

    @Test
    public void processStartRunsNotificationServiceAsForceUseIsStored() throws Exception {
        // Runs the process start with the flag on, then off. clearProcessState drops the cached
        // PrefsManager so onCreate reads the newly stored flag, and NotificationService is
        // expected started when on and stopped when off.
        for (boolean on : new boolean[]{true, false}) {
            prefs().setFlag(R.string.force_use, on);
            clearProcessState();
            app().onCreate();
            assertEquals(NotificationService.class.getName(), nextService(on));
        }
    }

    @Test
    public void accessibilitySwitchAsksToEnableTheServiceThenOpensItsSettings() throws Exception {
        Activity activity = launchSettings();
        click(activity, R.string.setting_acc);

        // The tap does not flip the switch; it opens an AppCompat dialog, whose title view has
        // AppCompat's alertTitle id rather than the platform one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(app().getString(R.string.dialog_acc_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app().getString(R.string.dialog_acc_title), ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        press((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);

        // The positive button starts accessibility settings with request code 1000 and stores the
        // flag before the service is enabled.
        ShadowActivity.IntentForResult started = nextStarted(activity);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.intent.getAction());
        assertEquals(1000, started.requestCode);
        assertTrue(prefs().getFlag(R.string.setting_acc));
    }

    @Test
    public void accessibilityDialogOnlyWhileTheServiceIsOffAndCancelRereads() throws Exception {
        Activity activity = launchSettings();
        click(activity, R.string.setting_acc);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel leaves the switch off and starts nothing.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked(activity, R.string.setting_acc));
        assertNull(nextStarted(activity));

        enableAccessibilityService(true);
        click(activity, R.string.setting_acc);
        // With the service enabled, the same tap opens no new dialog, so the latest dialog is
        // still the old one, and the switch and flag turn on directly.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(checked(activity, R.string.setting_acc));
        assertTrue(prefs().getFlag(R.string.setting_acc));
    }

    @Test
    public void accessibilitySwitchIsOnOnlyWithTheFlagAndTheService() throws Exception {
        Activity activity = launchSettings();
        // Each case is the stored flag, whether the service is enabled, and the expected switch
        // state; the switch is on only when both are true. Passing 1000 to onActivityResult makes
        // the fragment read both again.
        boolean[][] cases = {{true, true, true}, {true, false, false}, {false, true, false}};
        for (boolean[] c : cases) {
            prefs().setFlag(R.string.setting_acc, c[0]);
            enableAccessibilityService(c[1]);
            fragment(activity).onActivityResult(1000, Activity.RESULT_OK, null);
            assertEquals(c[2], checked(activity, R.string.setting_acc));
        }
    }

    @Test
    public void forceUseSwitchRunsTheServiceAndFollowsDataUpdates() throws Exception {
        Activity activity = launchSettings();
        // Turning force use on stores the flag, starts NotificationService and sends a tile
        // update. Turning it off stops the service.
        click(activity, R.string.force_use);
        assertTrue(prefs().getFlag(R.string.force_use));
        assertEquals(NotificationService.class.getName(), nextService(true));
        assertNotNull(lastBroadcast("com.belmera.mute.action.tile.update"));

        click(activity, R.string.force_use);
        assertFalse(prefs().getFlag(R.string.force_use));
        assertEquals(NotificationService.class.getName(), nextService(false));

        // The flag is changed behind the screen, and the data-update broadcast makes the screen
        // read it again.
        prefs().setFlag(R.string.force_use, true);
        broadcast(new Intent("com.belmera.mute.action.data.update"));
        assertTrue(checked(activity, R.string.force_use));
    }

    @Test
    public void shortcutEntryInstallsTheToggleShortcut() throws Exception {
        Activity activity = launchSettings();
        click(activity, R.string.shortcut);

        // The shortcut is installed through the INSTALL_SHORTCUT broadcast, whose target is a VIEW
        // intent for the app's toggle URI.
        Intent install = lastBroadcast("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("belmera://mute/toggle", target.getDataString());
        assertEquals(app().getString(R.string.shortcut_toggle_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(app().getString(R.string.toast_shortcut_toggle_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        // A mailto handler is installed so the contact entry has something to start; the next test
        // shows it starts nothing without one.
        installHandler("com.example.mail", Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT, "mailto");
        Activity activity = launchSettings();

        RecordingStatusBar.expanded = 0;
        // The tile entry expands the notification panel instead of starting an activity.
        click(activity, R.string.tile);
        assertEquals(1, RecordingStatusBar.expanded);

        click(activity, R.string.homebutton);
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, nextStarted(activity).intent.getAction());
        click(activity, R.string.more_publish_playstore);
        assertEquals(Links.developerUrl, nextStarted(activity).intent.getDataString());
        click(activity, R.string.more_playstore);
        assertEquals(Links.playStoreUrl, nextStarted(activity).intent.getDataString());
        assertEquals("1.0", preference(activity, R.string.more_playstore).getSummary());

        click(activity, R.string.more_us);
        Intent mail = nextStarted(activity).intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail intent's data equals the contact entry's summary.
        assertEquals(preference(activity, R.string.more_us).getSummary(), mail.getDataString());

        click(activity, R.string.useage_account);
        ShadowActivity.IntentForResult usage = nextStarted(activity);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.intent.getAction());
        // 3000 is the request code used for usage access.
        assertEquals(3000, usage.requestCode);
    }

    @Test
    public void mailAndUsageAccessOpenNothingWhenNotNeeded() throws Exception {
        Activity activity = launchSettings();
        click(activity, R.string.more_us);
        assertNull(nextStarted(activity));

        // Once usage stats list a recently used app, the usage entry opens nothing and only stores
        // its flag.
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, usedNow("com.example.app"));
        click(activity, R.string.useage_account);
        assertNull(nextStarted(activity));
        assertTrue(prefs().getFlag(R.string.useage_account));
    }

    @Test
    public void checkboxesStoreTheFlagsThatTheServicesRead() throws Exception {
        Activity activity = launchSettings();
        // Each checkbox starts unset, so one tap stores true. The assertion message is the key's
        // string, which names the failing box.
        int[] keys = {R.string.setting_acc_default_cammera_app, R.string.setting_acc_ignore_statusbar, R.string.ignore_ui_event,
                R.string.force_use_igonre_noti, R.string.ignore_background_event, R.string.use_widget_txt};
        for (int key : keys) {
            click(activity, key);
            assertTrue(app().getString(key), prefs().getFlag(key));
        }
        assertNotNull(lastBroadcast("com.belmera.mute.action.tile.update"));

        // The toast option reads as on when unset, so one tap stores false.
        assertTrue(prefs().getFlagWithDefault(R.string.setting_acc_toast, true));
        click(activity, R.string.setting_acc_toast);
        assertFalse(prefs().getFlagWithDefault(R.string.setting_acc_toast, true));
    }

    @Test
    public void cameraSummaryNamesTheCameraApp() throws Exception {
        // With no camera handler the summary is formatted with "unknown". After a package handling
        // IMAGE_CAPTURE is added, a fresh launch formats its label, Snap.
        assertEquals(app().getString(R.string.pref_mute_list_default_cammera_app_sub, "unknown"),
                preference(launchSettings(), R.string.setting_acc_default_cammera_app).getSummary());

        install("com.example.camera", "Snap");
        installHandler("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT, null);
        assertEquals(app().getString(R.string.pref_mute_list_default_cammera_app_sub, "Snap"),
                preference(launchSettings(), R.string.setting_acc_default_cammera_app).getSummary());
    }

    @Test
    public void selectAppSummaryShowsTheCountOrZero() throws Exception {
        Activity activity = launchSettings();
        SelectedAppsStore store = SelectedAppsStore.getInstance(app());
        for (String app : new String[]{"a.one", "b.two", "c.three"}) {
            store.addApp(app, app);
        }
        // Store changes appear only once request code 2000 reaches the fragment. Three rows give
        // "3" before the select_app text, while zero rows use a separate string rather than "0"
        // plus that text.
        fragment(activity).onActivityResult(2000, Activity.RESULT_OK, null);
        assertEquals("3" + app().getString(R.string.select_app), preference(activity, R.string.setting_acc_select_app).getSummary());

        for (String app : new String[]{"a.one", "b.two", "c.three"}) {
            store.removeApp(app);
        }
        fragment(activity).onActivityResult(2000, Activity.RESULT_OK, null);
        assertEquals(app().getString(R.string.select_app_zero), preference(activity, R.string.setting_acc_select_app).getSummary());
    }

    @Test
    public void betaEntriesOnlyWithTracing() throws Exception {
        // The beta category exists only when tracing is on at launch.
        assertNull(preference(launchSettings(), R.string.beta_category));

        Logger.traceEnabled = true;
        installHandler("com.example.mail", Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT, "mailto");
        Activity activity = launchSettings();
        click(activity, R.string.beta_event_save);
        assertTrue(prefs().getFlag(R.string.beta_event_save));

        // The sent text ends each log entry with a newline, so one entry gives ">ON\n". Sending
        // also turns event saving off, in both the stored flag and the checkbox.
        AccessibilityService.eventLog.add(">ON");
        click(activity, R.string.beta_event_send);
        assertEquals(">ON\n", nextStarted(activity).intent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(prefs().getFlag(R.string.beta_event_save));
        assertFalse(checked(activity, R.string.beta_event_save));
    }
}
