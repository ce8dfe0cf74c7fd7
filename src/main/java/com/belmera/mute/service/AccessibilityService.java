/*
 * Mutes the device while a selected app or a camera app is in the foreground, driven by
 * window-state accessibility events. onAccessibilityEvent passes each event through a chain of
 * early returns (debounce, fixed ignore list, preference switches, background-package and
 * status-bar checks). Events that survive go to handleForegroundPackage, which decides whether to
 * mute or unmute. The static lastMutedPackage and lastEventTime carry state from one event to the
 * next, and eventLog collects a trace while the beta preference is on. No event is handled while
 * the force_use flag is set.
 */
package com.belmera.mute.service;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.belmera.mute.R;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.util.Logger;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.util.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    /**
     * Public static trace buffer, filled only while saveEvents is true; each handled event adds a
     * separator line and the event text, and some branches add a marker line such as ">OFF".
     */
    public static ArrayList<String> eventLog = new ArrayList<>();

    /**
     * Event time of the last mute, or 0 when unset; only handleForegroundPackage sets it, when it
     * issues a mute, and the next event that arrives 100 ms or more later clears it.
     */
    private static long lastEventTime = 0;
	
	/**
	 * Package that caused the current mute, or null when nothing is muted; it is static, so it
	 * survives re-creation of the service within the process, and it is cleared on unmute and in
	 * onInterrupt.
	 */
	private static String lastMutedPackage;
	private UsageStatsManager usageStatsManager;
	/**
	 * Cache of the package returned by SystemUtils.getCameraPackageName; while it stays empty, the
	 * lookup runs again on each camera check.
	 */
	private String defaultCameraPackage = "";
    /**
     * Refreshed from the beta_event_save preference only when Logger.traceEnabled is set, so
     * otherwise it keeps its last value, which is false at start.
     */
    private boolean saveEvents = false;


    /**
     * Packages whose events are dropped before any preference is read, including this app's own
     * package.
     */
    private static LinkedList<String> ignoredPackages = new LinkedList<>();

    static {
        ignoredPackages.add("com.belmera.mute");
        ignoredPackages.add("com.google.android.packageinstaller"); // in app or app purchase
        ignoredPackages.add("com.samsung.android.app.cocktailbarservice"); // samsung edge mode
        ignoredPackages.add("com.samsung.android.spay"); // samsung pay
        ignoredPackages.add("com.samsung.android.app.aodservice"); // samsung screen
        ignoredPackages.add("com.samsung.android.soundassistant"); // samsung sound assistant
    }

    /**
     * Whole event-text strings, in the form List.toString gives for getText(), that mark a
     * status-bar panel rather than an app; only the setting_acc_ignore_statusbar check uses them.
     */
    private static LinkedList<String> ignoredUiTexts = new LinkedList<>();

    static {
        ignoredUiTexts.add("[알림 세부정보]");
        ignoredUiTexts.add("[Notification shade.]");
    }

    /**
     * Packages treated as camera apps without asking SystemUtils, when the default camera
     * preference is on.
     */
    private static LinkedList<String> defaultCameraPackages = new LinkedList<>();

    static {
        defaultCameraPackages.add("com.sec.android.app.camera");
        defaultCameraPackages.add("com.lge.camera");
        defaultCameraPackages.add("com.google.android.GoogleCamera");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // An event without a package name cannot be matched to any app, so it is dropped before it
        // is logged.
        if (event == null || event.getPackageName() == null) {
            return;
        }

        if(Logger.debugEnabled) {
            Logger.logError("Catch Event : " + event.toString());
            Logger.logError("Catch Event Package Name : " + event.getPackageName());
            Logger.logError("Catch Event TEXT : " + event.getText());
            Logger.logError("Catch Event ContentDescription  : " + event.getContentDescription());
            Logger.logError("Catch Event getSource : " + event.getSource());
            Logger.logError("=========================================================================");
        }

        try {

            // Only window state changes are handled; onServiceConnected subscribes to this type
            // alone.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                if(Logger.traceEnabled) {
                    saveEvents = PrefsManager.getInstance(getApplicationContext()).getFlagWithDefault(R.string.beta_event_save, false);
                    // Stops recording once the buffer passes 10000 lines, so the trace cannot grow
                    // without limit; this check runs only when traceEnabled is set.
                    if (eventLog.size() > 10000) {
                        saveEvents = false;
                    }
                }

                if(saveEvents) {
                    eventLog.add("---------------");
                    eventLog.add(event.toString());
                }

                // 이벤트 간격 체크
                long eventDiff = event.getEventTime() - lastEventTime;
                // Example: a mute at event time 5000 sets lastEventTime; an event at 5060 gives a
                // diff of 60 and is dropped, while one at 5200 gives 200 and clears lastEventTime,
                // so later events are not compared again until the next mute.
                if (lastEventTime > 0 && eventDiff < 100) {
                    if(saveEvents) {
                        eventLog.add(">Short Event");
                    }
                    Logger.logDebug("이벤트 시간이 너무 짧다. > " + eventDiff);
                    return;
                } else {
                    lastEventTime = 0;
                }

                String packageName = event.getPackageName().toString();

                // 예외 패키지
                if (ignoredPackages.contains(packageName)) {
                    Logger.logDebug("sIgnorePackage 이벤트 무시!!");
                    if(saveEvents) {
                        eventLog.add(">Ignore Package");
                    }
                    return;
                }

                // setting_acc is the master switch; it is read on every event after the ignore
                // list, so changing it takes effect on the next event.
                if (!PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.setting_acc)) {
                    return;
                }

                // 런처 아닌 UI 패키지 예외
                if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.ignore_ui_event)) {
                    // ignore_ui_event drops every systemui event, so while it is on, the
                    // status-bar text check below is never reached.
                    if (packageName.startsWith("com.android.systemui")) {
                        Logger.logDebug("sUIPackageName 이벤트 무시!!");
                        if(saveEvents) {
                            eventLog.add(">Ignore UI Package");
                        }
                        return;
                    }
                }

                // 백그라운에서 동작하는 패키지 구별 방법.
                if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.ignore_background_event)) {
                    // A package with neither a launcher nor a home activity counts as a background
                    // package and can trigger neither mute nor unmute.
                    boolean hasLauncherIntent = SystemUtils.hasActivityForCategory(getApplicationContext(), packageName, Intent.CATEGORY_LAUNCHER);
                    boolean hasHomeIntent = SystemUtils.hasActivityForCategory(getApplicationContext(), packageName, Intent.CATEGORY_HOME);
                    if (!hasLauncherIntent && !hasHomeIntent) {
                        Logger.logInfo("LauchPackage 이벤트 무시!!");
                        if(saveEvents) {
                            eventLog.add(">Ignore BG Package");
                        }
                        return;
                    }
                }

                if(PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.setting_acc_ignore_statusbar)) {
                    if (packageName.startsWith("com.android.systemui")) { // 런쳐 UI 예외
                        if (event.getText() != null) {
                            String eventTxt = event.getText().toString();

                            // getText() returns a List, so an event with no text gives "[]"; only
                            // exact matches with ignoredUiTexts are dropped, and other systemui
                            // events go on to handleForegroundPackage.
                            if (!eventTxt.equals("[]") && ignoredUiTexts.contains(eventTxt) == true) {
                                Logger.logDebug("sIgnoreUIText 이벤트 무시!!");
                                if(saveEvents) {
                                    eventLog.add(">Ignore UIText");
                                }
                                return;
                            }
                        }
                    }
                }

                // While force_use is on, this service leaves mute state alone; the quick settings
                // tile toggles this flag.
                if (!PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.force_use)) {
                    handleForegroundPackage(event);
                }
            }
        } catch (Exception e) {
            // Any exception from preference or package lookups is logged and the event discarded,
            // so the accessibility callback does not throw.
            Logger.logError("Accessibility event failed: " + e);
        }
    }

    /**
     * Decides whether to mute or unmute for the package of the event; it is synchronized on the
     * service instance, so one event at a time reads and writes lastMutedPackage and lastEventTime
     * here.
     */
    private synchronized void handleForegroundPackage(AccessibilityEvent event) {
        boolean executeMuteCommand = false;

        String packageName = event.getPackageName().toString();
        if (TextUtils.isEmpty(packageName)) {
            return ;
        }

        Logger.logInfo("checkPackage =================================== " + packageName);

        // 선택된 패키지인가?
        if (SelectedAppsStore.getInstance(getApplicationContext()).containsApp(packageName)) {
            Logger.logDebug("추가 앱 선택이 된 앱이다.");
            executeMuteCommand = true;
        }

        // 기본 카메라 앱인가?
        if (!executeMuteCommand) {
            if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.setting_acc_default_cammera_app)) {
                if (defaultCameraPackages.contains(packageName)) {
                    Logger.logDebug("지정된 기본 카메라 앱 이다.");
                    executeMuteCommand = true;
                } else {
                    // The lookup result is cached in defaultCameraPackage; an empty result leaves
                    // it empty, so the lookup repeats on the next package that is not in the fixed
                    // camera list.
                    if (TextUtils.isEmpty(defaultCameraPackage)) {
                        defaultCameraPackage = SystemUtils.getCameraPackageName(getApplicationContext());
                    }

                    if (!TextUtils.isEmpty(defaultCameraPackage) && defaultCameraPackage.equals(packageName)) {
                        Logger.logDebug("기본 카메라 앱 이다.");
                        executeMuteCommand = true;
                    }
                }
            }
        }

        if (executeMuteCommand) {
            // 무음 전환 명령 수행. 이미 수행된것은 무시한다.
            Logger.logDebug("무음 전환을 시도해라.");
            // Repeated events from the already muted app do nothing, so enableMasterMute and the
            // toast run once each time the user switches into that app.
            if (packageName.equals(lastMutedPackage)) {
                Logger.logDebug("이미 무음 전환된 앱이다.");
                return;
            }

            lastMutedPackage = packageName;
            // Starts the 100 ms debounce window that onAccessibilityEvent checks.
            lastEventTime = event.getEventTime();

            // 무음 전환 및 메시지 표시
            if (SystemUtils.enableMasterMute() && PrefsManager.getInstance(getApplicationContext()).getFlagWithDefault(R.string.setting_acc_toast, true)) {
                SystemUtils.showMuteToast(getApplicationContext(), true);
            }

            Logger.logDebug("ON ===============");
            if(saveEvents) {
                eventLog.add(">ON");
            }
        } else {
            // 무음 해지 명령 수행.
            Logger.logDebug("무음 해지를 시도해라.");
            // Nothing was muted, so there is nothing to undo.
            if (lastMutedPackage == null) {
                Logger.logDebug("이전에 전환된 앱은 없다.");
                if(saveEvents) {
                    eventLog.add(">Not Before Package");
                }
            } else if (packageName.equals(lastMutedPackage) == false) { // 이전에 전환된 패키지가 있는 경우.
                Logger.logDebug("이전에 전환된 앱이 있다.");

                // check top package
                if (PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.useage_account) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (usageStatsManager == null) {
                        usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService("usagestats");
                    }

                    if (usageStatsManager != null) {
                        long end = System.currentTimeMillis();
                        // A 20 second window ending now; with INTERVAL_DAILY the results are the
                        // daily buckets that overlap this window.
                        long begin = end - (1000 * 20); // 20초
                        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);

                        String topPackageName = "";
                        if (stats != null) {
                            // Keyed by getLastTimeUsed, so lastKey gives the most recently used
                            // package, and entries with the same time overwrite each other, the
                            // later one in the list winning. Example: times 100 for a and 250 for
                            // b make b the top package.
                            SortedMap<Long, UsageStats> statsByLastUsed = new TreeMap<>();
                            for (UsageStats usageStats : stats) {
                                statsByLastUsed.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if (!statsByLastUsed.isEmpty()) {
                                topPackageName = statsByLastUsed.get(statsByLastUsed.lastKey()).getPackageName();
                            }
                        }

                        Logger.logDebug("topPackageName > " + topPackageName);
                        // An empty topPackageName (no stats, or no usage service) never equals a
                        // package name, so the unmute goes ahead.
                        if (lastMutedPackage.equals(topPackageName) == true) { // 아직 포그라운드에서 동작 중인경우. 이 경우 라면 무시해라! 절대 해지는 안된다.
                            Logger.logDebug("이벤트 무시!!!");
                            if(saveEvents) {
                                eventLog.add(">Ignore TopPackage");
                            }
                            return;
                        }
                    }
                }

                Logger.logDebug("OFF ============== ");
                if(saveEvents) {
                    eventLog.add(">OFF");
                }
                // Cleared before disableMasterMute, so the next event from any selected app mutes
                // again.
                lastMutedPackage = null;

                if (SystemUtils.disableMasterMute() && PrefsManager.getInstance(getApplicationContext()).getFlagWithDefault(R.string.setting_acc_toast, true)) {
                    SystemUtils.showMuteToast(getApplicationContext(), false);
                }
            }
        }
    }


    @Override
    public void onInterrupt() {
        Logger.logDebug("onInterrupt");
        // With lastMutedPackage cleared and mute turned off, the next qualifying event starts a
        // fresh mute.
        lastMutedPackage = null;
        SystemUtils.disableMasterMute();
    }

    @Override
    public void onServiceConnected() {
        // Replaces the service info: window state events only, haptic feedback type, and events
        // delivered at most every 100 ms.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

}
