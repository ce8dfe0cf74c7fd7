/*
 * Tests how AccessibilityService mutes and unmutes on window-state events, using the toast each
 * decision shows as the observable result. connect stores the accessibility flag, selects three
 * packages and connects a new service before each test. event builds a TYPE_WINDOW_STATE_CHANGED
 * event with a package and text and advances a shared clock by one second, so events stay spaced
 * out unless a test moves the clock. A mute shows ic_toast_mute, an unmute shows
 * ic_toast_mute_disable, and repeating the current state shows no toast.
 */
package com.belmera.mute.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.accessibility.AccessibilityEvent;

import com.belmera.mute.AppTestBase;
import com.belmera.mute.R;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AccessibilityServiceTest extends AppTestBase {

    private AccessibilityService service;
    /**
     * Event clock in milliseconds. Each event adds 1000 before use, so the first event is at
     * 11000.
     */
    private long time = 10000;

    @Before
    public void connect() {
        prefs().setFlag(R.string.setting_acc, true);
        // systemui and the app's own package are selected too, so the filter test proves their
        // events are dropped by other rules, not by selection.
        for (String app : new String[]{"com.example.game", "com.android.systemui", "com.belmera.mute"}) {
            SelectedAppsStore.getInstance(app()).addApp(app, app);
        }
        service = Robolectric.buildService(AccessibilityService.class).create().get();
        service.onServiceConnected();
    }

    /** Sends a window-state event from the package, a second after the last one. */
    private void event(String packageName, String... text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setEventTime(time += 1000);
        event.getText().addAll(Arrays.asList(text));
        service.onAccessibilityEvent(event);
    }

    @Test
    public void selectedAppMutesAndAnotherAppUnmutes() throws Exception {
        // The connected info is read from the framework class's private mInfo field, as
        // onServiceConnected set it.
        Field info = android.accessibilityservice.AccessibilityService.class.getDeclaredField("mInfo");
        info.setAccessible(true);
        AccessibilityServiceInfo connected = (AccessibilityServiceInfo) info.get(service);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, connected.eventTypes);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_HAPTIC, connected.feedbackType);
        assertEquals(100, connected.notificationTimeout);

        event("com.example.game");
        assertEquals(R.drawable.ic_toast_mute, lastToastImage());
        // A second event from the already muted game shows no new toast, so the count stays 1.
        event("com.example.game");
        assertEquals(1, ShadowToast.shownToastCount());
        event("com.example.mail");
        assertEquals(R.drawable.ic_toast_mute_disable, lastToastImage());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void filtersReturnBeforeMuting() {
        // Every event up to the count check is dropped: a null event, a null package, the app
        // itself, the master flag off, force use on, systemui with UI events ignored, the shade
        // text with the status-bar option on, and a package with no launcher activity while
        // background events are ignored.
        service.onAccessibilityEvent(null);
        event(null);
        event("com.belmera.mute");
        prefs().setFlag(R.string.setting_acc, false);
        event("com.example.game");
        prefs().setFlag(R.string.setting_acc, true);
        prefs().setFlag(R.string.force_use, true);
        event("com.example.game");
        prefs().setFlag(R.string.force_use, false);
        prefs().setFlag(R.string.ignore_ui_event, true);
        event("com.android.systemui");
        prefs().setFlag(R.string.ignore_ui_event, false);
        prefs().setFlag(R.string.setting_acc_ignore_statusbar, true);
        event("com.android.systemui", "Notification shade.");
        prefs().setFlag(R.string.ignore_background_event, true);
        event("com.example.game");
        assertEquals(0, ShadowToast.shownToastCount());

        // With a launcher activity, the game passes the background filter and mutes.
        installHandler("com.example.game", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        event("com.example.game");
        assertEquals(R.drawable.ic_toast_mute, lastToastImage());
        prefs().setFlag(R.string.ignore_background_event, false);
        // A systemui event with other text is not stopped by the status-bar option and shows the
        // second toast.
        event("com.android.systemui", "Volume");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void eventsWithin100msOfAMuteAreDropped() {
        event("com.example.game");
        // The mute is at 11000. Setting time to 10060 makes the next event 11060, 60 ms later, and
        // it is dropped. The later 11150 is 150 ms after the mute and unmutes.
        time = 11060 - 1000;
        event("com.example.mail");
        assertEquals(1, ShadowToast.shownToastCount());
        time = 11150 - 1000;
        event("com.example.mail");
        assertEquals(R.drawable.ic_toast_mute_disable, lastToastImage());
    }

    @Test
    public void cameraMutesOnlyWithTheCameraOption() {
        install("com.example.camera", "Camera");
        installHandler("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT, null);
        // Neither camera package is selected. With the camera option off, both the hard-coded
        // package and the installed IMAGE_CAPTURE handler are ignored; with it on, each shows a
        // mute toast.
        event("com.lge.camera");
        event("com.example.camera");
        assertEquals(0, ShadowToast.shownToastCount());

        prefs().setFlag(R.string.setting_acc_default_cammera_app, true);
        event("com.lge.camera");
        assertEquals(1, ShadowToast.shownToastCount());
        event("com.example.camera");
        assertEquals(R.drawable.ic_toast_mute, lastToastImage());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void unmuteWaitsWhileUsageStatsNameTheMutedAppOnTop() {
        prefs().setFlag(R.string.useage_account, true);
        event("com.example.game");
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, usedNow("com.example.game"));
        // With usage access on, the mail event does not unmute while usage stats show the game as
        // just used.
        event("com.example.mail");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void interruptUnmutesSoTheSameAppMutesAgain() {
        event("com.example.game");
        // onInterrupt clears the mute state, so the same game mutes again and shows a second
        // toast.
        service.onInterrupt();
        event("com.example.game");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void tracingRecordsEventsAndOutcomes() {
        Logger.traceEnabled = true;
        // With event saving on and toasts off, no toast is shown, but each of the three events
        // logs its type once plus one outcome: Ignore Package for the app itself, then ON and OFF.
        prefs().setFlag(R.string.beta_event_save, true);
        prefs().setFlag(R.string.setting_acc_toast, false);
        event("com.belmera.mute");
        event("com.example.game");
        event("com.example.mail");
        assertEquals(0, ShadowToast.shownToastCount());
        String log = AccessibilityService.eventLog.toString();
        // split gives one more piece than there are matches, so length minus one counts
        // occurrences. The whole log is the assertion message.
        assertEquals(log, 3, log.split("TYPE_WINDOW_STATE_CHANGED").length - 1);
        assertEquals(log, 3, log.split(">Ignore Package|>ON|>OFF").length - 1);
    }
}
