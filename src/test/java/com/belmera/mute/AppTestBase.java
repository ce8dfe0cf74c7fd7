/*
 * Shared base for the Robolectric tests: it clears process-wide static state after each test and
 * gives helpers that drive the app by the routes a device would use. Every helper goes through
 * app() for the current test's application. The settings helpers find the preference fragment in
 * R.id.contents, look up preferences by string-resource key and click their list rows. The package
 * helpers add fake installs and intent filters to the shadow package manager. Most actions end by
 * idling the main looper, so posted work and broadcasts have run before the test asserts.
 */
package com.belmera.mute;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.service.AccessibilityService;
import com.belmera.mute.util.AnalyticsLogger;
import com.belmera.mute.util.Logger;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.widget.WidgetStyle1Provider;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric makes a new application for each test but keeps static fields within its sandbox,
 * so the app's process-wide singletons and the service's shared state are cleared after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Runs after every test in every subclass, so objects built in one test are not seen by the
     * next.
     */
    @After
    public void clearProcessState() throws Exception {
        // Each of these classes keeps its singleton in a static field named instance. reset throws
        // NoSuchFieldException if one is renamed, which fails every test at teardown.
        for (Class<?> owner : new Class<?>[]{PrefsManager.class, SelectedAppsStore.class, AnalyticsLogger.class}) {
            reset(owner, "instance", null);
        }
        // Picasso's global instance is cleared too, so image loads in the next test go through a
        // newly built instance.
        reset(Picasso.class, "singleton", null);
        // The service's last muted package and last event time are static, so without these resets
        // a mute in one test would carry into the next. The boxed 0L matches a long field when
        // Field.set unboxes it.
        reset(AccessibilityService.class, "lastMutedPackage", null);
        reset(AccessibilityService.class, "lastEventTime", 0L);
        reset(WidgetStyle1Provider.class, "updateReceiver", null);
        AccessibilityService.eventLog.clear();
        // Tracing is switched off, so a test that enables it does not leave the beta entries or
        // event logging on for later tests.
        Logger.traceEnabled = false;
    }

    /**
     * Sets a static field by reflection, whatever its visibility. The null target works only
     * because the field is static, and a primitive field needs a boxed value of the matching type,
     * as 0L for a long.
     */
    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PrefsManager prefs() {
        return PrefsManager.getInstance(app());
    }

    /** The activity class that the intent resolves to, as the system would resolve it. */
    protected static Class<? extends Activity> resolve(Intent intent) throws Exception {
        // Asks the package manager which activity handles the intent, then loads that class by
        // name. It throws NullPointerException when nothing resolves and ClassCastException when
        // the class is not an Activity.
        return Class.forName(intent.resolveActivity(app().getPackageManager()).getClassName()).asSubclass(Activity.class);
    }

    /** The class name of the next service started (or stopped), null when there is none. */
    protected static String nextService(boolean started) {
        // Each call takes the head of the shadow's queue, so two calls in a row return successive
        // services.
        Intent intent = started ? shadowOf(app()).getNextStartedService() : shadowOf(app()).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Sends the broadcast and lets the main looper deliver it. */
    protected static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen that the launcher intent names, as a launcher would. */
    protected static Activity launchSettings() throws Exception {
        // The launcher intent comes from the manifest, so the test follows whichever activity
        // declares the launcher category. setup drives the activity to the resumed, visible state,
        // and the idle lets work posted during setup finish.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity activity = Robolectric.buildActivity(resolve(launch), launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    protected static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.contents);
    }

    protected static Preference preference(Activity activity, int key) {
        // Keys are string resources, so callers pass R.string ids and the lookup uses the resolved
        // text. The result is null when the screen has no preference with that key.
        return fragment(activity).findPreference(app().getString(key));
    }

    /** Taps the preference's row in the settings list. */
    protected static void click(Activity activity, int key) {
        Preference preference = preference(activity, key);
        ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity against the adapter's items, so a preference absent from
        // the list is silently not clicked. A null view is passed because the list's click
        // listener works from the position and id.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Installs a package with the given label. */
    protected static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only the label is set, so the package has no activity of its own unless installHandler
        // adds one.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Gives the package an activity that handles the action in the category. */
    protected static void installHandler(String packageName, String action, String category, String scheme) {
        // The component is the package name plus .Main. Calling this twice for one package reuses
        // that component and adds a second filter.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // The shadow method declares a checked exception. It is rethrown as an AssertionError, so
        // callers need no throws clause and a failure fails the test.
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A UsageStats that names the package as used just now. */
    protected static UsageStats usedNow(String packageName) {
        UsageStats stats = new UsageStats();
        stats.mPackageName = packageName;
        // The window opens one second before now and ends now, with the last-used time equal to
        // the end, so the package reads as just used.
        stats.mBeginTimeStamp = System.currentTimeMillis() - 1000;
        stats.mEndTimeStamp = stats.mLastTimeUsed = System.currentTimeMillis();
        return stats;
    }

    /** The image of the last toast: the muted one, the unmuted one, or 0 for none. */
    protected static int lastToastImage() {
        // Returns 0 before any toast has been shown in this test.
        if (ShadowToast.getLatestToast() == null) {
            return 0;
        }
        ImageView image = (ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.image);
        // The drawable's source resource id, read through its shadow, tells ic_toast_mute apart
        // from ic_toast_mute_disable.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
