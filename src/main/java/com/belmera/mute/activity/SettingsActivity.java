/*
 * Hosts the main preferences screen inside a toolbar layout, after starting the ad SDK with a
 * splash and a slider. SettingsFragment inflates R.xml.preferences, and each init method binds one
 * preference. It sets the checked state or summary from PrefsManager, and for some entries from
 * live system state, then installs a listener that logs the toggle, writes the flag and calls the
 * same init method again to refresh. Screens opened for a result come back through
 * onActivityResult. A receiver registered between onResume and onPause refreshes the force-use
 * switch whenever the data-update action is broadcast.
 */
package com.belmera.mute.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.belmera.mute.R;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.service.AccessibilityService;
import com.belmera.mute.util.AnalyticsLogger;
import com.belmera.mute.util.Links;
import com.belmera.mute.util.Logger;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.util.SystemUtils;
import com.belmera.mute.util.UsageStatsHelper;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class SettingsActivity extends Activity {

    private SettingsFragment fragment;
    private PrefsManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialisation comes first because the splash and slider calls below go through the same
        // SDK.
        StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);

        StartAppAd.showSplash(this, savedInstanceState);

        StartAppAd.showSlider(this);

        setContentView(R.layout.activity_settings);
        prefs = PrefsManager.getInstance(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);

        fragment = new SettingsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // replace rather than add, so a fragment the framework restores after recreation is
        // swapped out instead of left under the new one.
        transaction.replace(R.id.contents, fragment);
        transaction.commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Non-static so onReceive can reach the fragment's preferences. On the data-update
         * broadcast it only re-reads the force_use flag into its switch.
         */
        public class DataUpdateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                initForceUsePref();
            }
        }

        /**
         * Created once on the first onResume and reused afterwards. It is registered in each
         * onResume and unregistered in each onPause, so it only hears broadcasts while the screen
         * is in front.
         */
        private DataUpdateReceiver updateReceiver;
        private PrefsManager prefs;
        private AnalyticsLogger tracker;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The view exists by now, so the inner list can be styled. It gets no dividers and 16
            // dp of bottom padding, converted by SystemUtils.dpToPx and truncated to whole pixels.
            // Clipping is off so rows scroll through the padding instead of being cut at it.
            ListView listView = getView().findViewById(android.R.id.list);
            listView.setClipToPadding(false);
            listView.setDividerHeight(0);
            listView.setPadding(0, 0, 0, (int) SystemUtils.dpToPx(16.0F, getActivity().getApplicationContext()));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request codes match the startActivityForResult calls below: 2000 is the app picker,
            // 1000 the system accessibility settings and 3000 the usage access settings. Each
            // result only re-binds the matching preference, since the user may have changed system
            // state there. The result code is not checked, so cancelling still refreshes.
            if (2000 == requestCode) {
                initSelectAppPref();
            }
            if (1000 == requestCode) {
                initAccessibilityPref();
            }
            if (3000 == requestCode) {
                initUsageAccessPref();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // prefs and tracker must be set before initPreferences, because every initial state
            // and listener uses them. The XML must also be inflated first, or findPreference
            // returns null and the init methods would call methods on null.
            prefs = PrefsManager.getInstance(getActivity().getApplicationContext());
            tracker = AnalyticsLogger.getInstance(getActivity().getApplicationContext());
            addPreferencesFromResource(R.xml.preferences);
            initPreferences();
        }

        @Override
        public void onPause() {
            if (updateReceiver != null) {
                // Unregistered through the same application context it was registered with in
                // onResume.
                getActivity().getApplicationContext().unregisterReceiver(updateReceiver);
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (updateReceiver == null) {
                updateReceiver = new DataUpdateReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.belmera.mute.action.data.update");
            getActivity().getApplicationContext().registerReceiver(updateReceiver, intentFilter);
            // Refreshes the switch on every resume to pick up force_use changes made while the
            // receiver was not registered.
            initForceUsePref();
        }

        /**
         * The switch shows on only when the stored flag is set and the system also reports the
         * service enabled. For example, a set flag with the service turned off in system settings
         * shows off.
         */
        private void initAccessibilityPref() {
            SwitchPreference preference = (SwitchPreference) findPreference(getString(R.string.setting_acc));
            preference.setChecked(prefs.getFlag(R.string.setting_acc) && SystemUtils.isAccessibilityServiceEnabled(getActivity()));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    // Logged through a fresh AnalyticsLogger lookup under the event name
                    // SERVICE_USE rather than the preference key.
                    AnalyticsLogger.getInstance(getActivity()).logEvent("SERVICE_USE", useIt ? "ON" : "OFF", "", 0);
                    // Turning on while the service is off asks the user to enable it. OK opens the
                    // system accessibility settings for request 1000, and Cancel re-binds the
                    // switch from current state.
                    if (useIt && !SystemUtils.isAccessibilityServiceEnabled(getActivity())) {
                        android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        dlg.setTitle(R.string.dialog_acc_title);
                        dlg.setMessage(R.string.dialog_acc_message);
                        dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                initAccessibilityPref();
                            }
                        });
                        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivityForResult(i, 1000);
                            }
                        }).create().show();
                    }
                    // The dialog does not block, so the flag is written and the switch re-bound at
                    // once, before the user answers. The real service state is picked up again
                    // when onActivityResult gets 1000.
                    prefs.setFlag(R.string.setting_acc, useIt);
                    initAccessibilityPref();
                    return true;
                }
            });
        }

        /**
         * Bound like the other flag checkboxes: the box is shown from the stored flag, and on
         * change the new value is logged as ON or OFF under the preference key and stored. The
         * value is then read back by calling the method again, which also reinstalls the listener.
         */
        private void initIgnoreStatusbarPref() {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.setting_acc_ignore_statusbar));
            preference.setChecked(prefs.getFlag(R.string.setting_acc_ignore_statusbar));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                    prefs.setFlag(R.string.setting_acc_ignore_statusbar, useIt);
                    initIgnoreStatusbarPref();
                    return true;
                }

            });
        }

        /**
         * The listener writes nothing to PrefsManager. It broadcasts the tile-update action, and
         * returning true lets the checkbox take the new value.
         */
        private void initWidgetPref() {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.use_widget_txt));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    getActivity().sendBroadcast(new Intent("com.belmera.mute.action.tile.update"));
                    return true;
                }

            });
        }

        /**
         * Called from initPreferences, onResume and DataUpdateReceiver, so the switch is re-read
         * each time the screen comes forward or the data-update action arrives. Setting the
         * listener again each time just replaces it.
         */
        private void initForceUsePref() {
            SwitchPreference preference = (SwitchPreference) findPreference(getString(R.string.force_use));
            preference.setChecked(prefs.getFlag(R.string.force_use));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                    // The flag is saved before the notification service is started or stopped and
                    // before the tile-update broadcast, so anything reading force_use afterwards
                    // sees the new value.
                    prefs.setFlag(R.string.force_use, useIt);
                    SystemUtils.setNotificationServiceRunning(getActivity().getApplicationContext(), useIt);

                    getActivity().sendBroadcast(new Intent("com.belmera.mute.action.tile.update"));
                    initForceUsePref();

                    return true;
                }

            });
        }

        private void initShortcutsAndLinks() {
            // Quick settings tiles need Nougat, so on older versions the tile entry is removed
            // from its category instead of being wired.
            if (SystemUtils.supportsNougat()) {
                findPreference(getString(R.string.tile)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        SystemUtils.expandStatusBar(getActivity().getApplicationContext());
                        // Returning false leaves the click unconsumed, so any intent the
                        // preference carries from XML can still be launched.
                        return false;
                    }
                });
            } else {
                PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.func_category));
                category.removePreference(findPreference(getString(R.string.tile)));
            }

            // The shortcut entry has no version check and is wired on every version.
            findPreference(getString(R.string.shortcut)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SystemUtils.addToggleShortcut(getActivity().getApplicationContext());
                    return false;
                }
            });
            // The home-button entry opens the system voice input settings. It is offered only
            // where supportsMarshmallow is true and is removed otherwise.
            if (SystemUtils.supportsMarshmallow()) {
                findPreference(getString(R.string.homebutton)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
                        startActivity(i);
                        return false;
                    }
                });
            } else {
                PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.func_category));
                category.removePreference(findPreference(getString(R.string.homebutton)));
            }


            findPreference(getString(R.string.more_publish_playstore)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK starts the store page in its own task; the same flag is set on the
                    // other link intents.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(Links.developerUrl));
                    startActivity(i);
                    return false;
                }
            });

            findPreference(getString(R.string.more_playstore)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(Links.playStoreUrl));
                    startActivity(i);
                    return false;
                }
            });

            // This entry's summary is replaced by the app's version name.
            findPreference(getString(R.string.more_playstore)).setSummary(SystemUtils.getAppVersionName(getActivity().getApplicationContext()));

            findPreference(getString(R.string.more_us)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The mailto address is taken from the preference's own summary text, so
                    // editing that summary in the XML changes the recipient. resolveActivity
                    // avoids an ActivityNotFoundException when no mail app is installed.
                    emailIntent.setData(Uri.parse(preference.getSummary().toString()));
                    if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                    return false;
                }
            });
        }

        private void initSelectAppPref() {
            Preference preference = findPreference(getString(R.string.setting_acc_select_app));
            SelectedAppsStore stores = SelectedAppsStore.getInstance(getActivity().getApplicationContext());

            // The summary is the count followed by the select_app text; for example, 3 selected
            // apps gives 3 plus that text. Zero uses the separate select_app_zero string. The
            // summary is recomputed when the picker returns with 2000.
            int selected = stores.getSelectedCount();
            if (selected > 0) {
                preference.setSummary(selected + getString(R.string.select_app));
            } else {
                preference.setSummary(getString(R.string.select_app_zero));
            }

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(getActivity().getApplicationContext(), AppListActivity.class);
                    startActivityForResult(i, 2000);
                    return false;
                }
            });
        }

        private void initDefaultCameraPref() {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.setting_acc_default_cammera_app));

            boolean isUsed = prefs.getFlag(R.string.setting_acc_default_cammera_app);
            // The summary formats the camera app's label from SystemUtils into the string
            // resource's placeholder.
            preference.setSummary(getString(R.string.pref_mute_list_default_cammera_app_sub, SystemUtils.getCameraAppLabel(getActivity().getApplicationContext())));
            preference.setChecked(isUsed);

            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                    prefs.setFlag(R.string.setting_acc_default_cammera_app, useIt);
                    // Re-binding also recomputes the summary, so a changed default camera app
                    // shows up after the next toggle.
                    initDefaultCameraPref();
                    return true;
                }

            });
        }

        private void initIgnoreUiEventPref() {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.ignore_ui_event));
            preference.setChecked(prefs.getFlag(R.string.ignore_ui_event));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                    prefs.setFlag(R.string.ignore_ui_event, useIt);
                    initIgnoreUiEventPref();
                    return true;
                }

            });
        }

        private void initIgnoreNotiPref() {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.force_use_igonre_noti));
            preference.setChecked(prefs.getFlag(R.string.force_use_igonre_noti));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                    prefs.setFlag(R.string.force_use_igonre_noti, useIt);
                    initIgnoreNotiPref();
                    return true;
                }

            });
        }

        private void initToastPref() {
            CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.setting_acc_toast));
            // Unlike the other flags, the toast flag reads as true when it has never been stored.
            preference.setChecked(prefs.getFlagWithDefault(R.string.setting_acc_toast, true));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean useIt = (Boolean) newValue;
                    tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                    prefs.setFlag(R.string.setting_acc_toast, useIt);
                    initToastPref();
                    return true;
                }

            });
        }

        private void initUsageAccessPref() {
            if (!SystemUtils.supportsLollipop()) {
                PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.func_spical_category));
                category.removePreference(findPreference(getString(R.string.useage_account)));
            } else {
                // Access is inferred from the usage stats list: an empty list counts as not
                // granted, even when access is granted but no stats came back.
                boolean usageAccessGranted = (!UsageStatsHelper.getUsageStats(getActivity().getApplicationContext()).isEmpty());

                boolean isEnabled = PrefsManager.getInstance(getActivity().getApplicationContext()).getFlag(R.string.useage_account);

                CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.useage_account));
                // Checked only when access appears granted and the stored flag is also set.
                preference.setChecked(usageAccessGranted && isEnabled);
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        // Access is checked again at tap time. If it is missing, the system usage
                        // access screen opens with request 3000, and that result re-binds this
                        // box. The listener always accepts the new value.
                        boolean usageAccessGranted = (!UsageStatsHelper.getUsageStats(getActivity().getApplicationContext()).isEmpty());
                        if (!usageAccessGranted) {
                            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 3000);
                        }
                        return true;
                    }
                });
            }
        }

        private void initBetaPref() {
            // The beta entries exist only when Logger.traceEnabled is set; otherwise the whole
            // beta category is removed from the top screen.
            if (Logger.traceEnabled) {
                CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.beta_event_save));
                preference.setChecked(prefs.getFlag(R.string.beta_event_save));
                preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean useIt = (Boolean) newValue;
                        tracker.logEvent(preference.getKey(), useIt ? "ON" : "OFF", "", 0);
                        prefs.setFlag(R.string.beta_event_save, useIt);
                        initBetaPref();
                        return true;
                    }

                });
                findPreference(getString(R.string.beta_event_send)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each line of AccessibilityService.eventLog becomes one line of the mail
                        // body.
                        StringBuilder buffer = new StringBuilder();
                        for (String line : AccessibilityService.eventLog) {
                            buffer.append(line).append("\n");
                        }

                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        i.setData(Uri.parse("mailto:"));
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                        i.putExtra(Intent.EXTRA_TEXT, buffer.toString());

                        if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(i);
                        }

                        // Saving is switched off after the send attempt whether or not a mail app
                        // was found, and the checkbox is re-bound to show that.
                        prefs.setFlag(R.string.beta_event_save, false);
                        initBetaPref();
                        return false;
                    }
                });
            } else {
                PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.preference_setting_top));
                screen.removePreference(findPreference(getString(R.string.beta_category)));
            }
        }

        private void initPreferences() {
            // Runs once from onCreate after the XML is inflated. The receiver, onResume and the
            // request-code handlers re-bind single entries later.
            initAccessibilityPref();
            initToastPref();
            initSelectAppPref();
            initDefaultCameraPref();
            initShortcutsAndLinks();
            initForceUsePref();
            initIgnoreStatusbarPref();
            initIgnoreUiEventPref();
            initIgnoreNotiPref();
            initWidgetPref();
            initUsageAccessPref();
            initBetaPref();
        }
    }
}
