/*
 * Static platform helpers. They convert dp to px, read the app version, and start or stop the
 * notification service. They mute or unmute master audio and expand the status bar by reflection
 * on hidden APIs. They also query activities, accessibility state and the default camera app, show
 * a mute toast and install a home-screen toggle shortcut. The methods share no state, and most
 * lookups catch their failures and return a fallback such as false, an empty string or "unknown".
 */
package com.belmera.mute.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.belmera.mute.R;
import com.belmera.mute.service.NotificationService;

import java.lang.reflect.Method;
import java.util.List;

public class SystemUtils {

    /**
     * Scales by densityDpi / 160 in float arithmetic. Example: 8 dp at 480 dpi gives 8 * 3 = 24
     * px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static String getAppVersionName(Context context) {
        // Stays an empty string when the package info can't be read.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * true starts NotificationService and false stops it. startService on a running service
     * doesn't create a second instance, and stopService on a stopped one has no effect.
     */
    public static void setNotificationServiceRunning(Context context, boolean running) {
        Intent startIntent = new Intent(context, NotificationService.class);
        Logger.logDebug("notificationService >" + running);
        if (running) {
            context.startService(startIntent);
        } else {
            context.stopService(startIntent);
        }
    }

    // AudioSystem.setMasterMute is a hidden API, so it is called via reflection
    public static boolean enableMasterMute()
    {
        final String SYSTEM_AUDIO = "android.media.AudioSystem";
        final String SYSTEM_SET_MUTE = "setMasterMute";
        // Returns false when the class lookup, the method lookup or the invocation throws.
        boolean succeded = true;
        try
        {
            Class<?> audioSystem = Class.forName(SYSTEM_AUDIO);
            Method setMasterMuteMethod = audioSystem.getMethod(SYSTEM_SET_MUTE, boolean.class);
            // The null receiver works because the call targets a static method.
            setMasterMuteMethod.invoke(null, true);
        }
        catch (Exception e)
        {
            Logger.logError("Class Exception: " + e.toString());
            succeded = false;
        }

        return succeded;
    }

    public static boolean hasActivityForCategory(Context context, String packageName, String category) {
        boolean hasApp = false;
        // A null or empty package name skips the query and returns false.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager mPm = context.getPackageManager();
                // ACTION_MAIN with the given category, limited to one package, matches that
                // package's entry activities. For example, CATEGORY_LAUNCHER tells whether the
                // package has a launcher icon.
                Intent i = new Intent(Intent.ACTION_MAIN, null);
                i.addCategory(category);
                i.setPackage(packageName);
                final List<ResolveInfo> apps = mPm.queryIntentActivities(i, 0);
                if (apps != null && apps.size() > 0) {
                    hasApp = true;
                }
            } catch (Exception ignored) {
            }
        }
        return hasApp;
    }

    public static void showMuteToast(Context context, boolean enable) {
        View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_mute,
                null);
        // When enabled, the layout's own image is shown. Otherwise the disabled icon replaces it.
        if (!enable) {
            ImageView imageView = layout.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ic_toast_mute_disable);
        }
        layout.setClickable(false);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Same reflective call as enableMasterMute, but passing false, with the same failure handling.
     */
    public static boolean disableMasterMute()
    {
        final String SYSTEM_AUDIO = "android.media.AudioSystem";
        final String SYSTEM_SET_MUTE = "setMasterMute";
        boolean succeded = true;
        try
        {
            Class<?> audioSystem = Class.forName(SYSTEM_AUDIO);
            Method setMasterMuteMethod = audioSystem.getMethod(SYSTEM_SET_MUTE, boolean.class);
            setMasterMuteMethod.invoke(null, false);
        }
        catch (Exception e)
        {
            Logger.logError("Class Exception: " + e.toString());
            succeded = false;
        }

        return succeded;
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> accessibilityServices =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_HAPTIC);
        for (int i = 0; i < accessibilityServices.size(); i++) {
            AccessibilityServiceInfo info = accessibilityServices.get(i);
            Logger.logDebug("checkAccessibilityPermissions >> " + info.getResolveInfo().serviceInfo.packageName);
            // Matching is by package only, so any enabled haptic service from this app returns
            // true.
            if (info.getResolveInfo().serviceInfo.packageName.equals(context.getPackageName())) {
                Logger.logDebug("checkAccessibilityPermissions t");
                return true;
            }
        }
        Logger.logDebug("checkAccessibilityPermissions f");
        return false;
    }

    public static String getCameraPackageName(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String packageName = "unknown";
        try {
            // With no camera app, resolveActivity returns null, and the dereference that follows
            // throws into the catch, leaving "unknown".
            ResolveInfo cameraApp = context.getPackageManager().resolveActivity(intent, 0);
            packageName = cameraApp.activityInfo.packageName;
        } catch (Exception e) {
            Logger.logInfo("Unable to search camera: " + e);
        }
        return packageName;
    }

    /**
     * True on API 24 and up.
     */
    public static boolean supportsNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns the handler's display label, or "unknown" on failure.
     */
    public static String getCameraAppLabel(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String label = "unknown";
        try {
            PackageManager pm = context.getPackageManager();
            ResolveInfo cameraApp = pm.resolveActivity(intent, 0);
            // A null resolution throws here and is caught below.
            label = cameraApp.activityInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            Logger.logInfo("Unable to search camera: " + e);
        }
        return label;
    }

    /**
     * True on API 23 and up.
     */
    public static boolean supportsMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // StatusBarManager is a hidden API, so it is called via reflection
    public static void expandStatusBar(Context context) {
        try {
            String systemService = "statusbar";

            // The status bar service is looked up by its raw service name.
            Object statusbarService = context.getSystemService(systemService);
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

            Method expand;
            // From API 17 the method is expandNotificationsPanel, and below that it is expand. Any
            // exception leaves the call doing nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                expand = statusbarManager.getMethod("expandNotificationsPanel");
            } else {
                expand = statusbarManager.getMethod("expand");
            }

            expand.invoke(statusbarService);
        } catch (Exception ignore) {
        }
    }

    /**
     * True on API 21 and up.
     */
    public static boolean supportsLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void addToggleShortcut(Context context) {
        // The shortcut fires the toggle deep link, which ShortCutActivity handles by flipping the
        // service.
        Intent launcherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("belmera://mute/toggle"));
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent installShortCut = new Intent();
        installShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        installShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getResources().getString(R.string.shortcut_toggle_name));
        installShortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.mipmap.ic_shortcut));
        // duplicate set to true lets the launcher add another icon even if one already exists.
        installShortCut.putExtra("duplicate", true);
        installShortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(installShortCut);
        // The success toast shows right after the broadcast, without any reply from the launcher.
        Toast.makeText(context, context.getString(R.string.toast_shortcut_toggle_success), Toast.LENGTH_SHORT).show();
    }
}
