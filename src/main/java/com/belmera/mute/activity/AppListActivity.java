/*
 * Lists installed packages so the user can pick which ones go into SelectedAppsStore. onCreate
 * builds the toolbar and an empty AppInfoAdapter, then starts LoadAppsTask. Its background step
 * reads every installed package, builds sort keys that mark selected apps, and sorts them. Its
 * UI-thread step hides the spinner and hands the list to the adapter, and onDestroy cancels a task
 * that is still running.
 */
package com.belmera.mute.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.belmera.mute.R;
import com.belmera.mute.adapter.AppInfoAdapter;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.model.AppInfoEntry;
import com.belmera.mute.util.Logger;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class AppListActivity extends AppCompatActivity {
    private FastScrollRecyclerView listView;
    private AppInfoAdapter adapter;
    private LoadAppsTask loadTask;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressView = findViewById(R.id.circular_progress);
        listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // A null list makes the adapter report zero rows until showApps supplies the loaded
        // entries.
        adapter = new AppInfoAdapter(getApplicationContext(), null);
        listView.setAdapter(adapter);
        // A new activity instance starts with loadTask null, so each created instance runs its own
        // load, including one rebuilt after a configuration change.
        if (loadTask == null) {
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask delivers to onCancelled instead of onPostExecute, so the list and
        // spinner of a destroyed activity are not touched.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes. SettingsActivity opened this screen with request code 2000
        // and refreshes its selected-count summary when it returns.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppInfoEntry>> {
        @Override
        protected ArrayList<AppInfoEntry> doInBackground(Void... params) {
            return loadInstalledApps(params);
        }

        /**
         * Runs on the background thread. The store is read only here, so selection changes made
         * later on this screen do not alter the sort keys until the next load.
         */
        protected ArrayList<AppInfoEntry> loadInstalledApps(Void... params) {
            SelectedAppsStore store = SelectedAppsStore.getInstance(getApplicationContext());
            ArrayList<AppInfoEntry> apps = new ArrayList<AppInfoEntry>();

            PackageManager pm = getApplicationContext().getPackageManager();
            for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
                ApplicationInfo appInfo = info.applicationInfo;
                AppInfoEntry entry = new AppInfoEntry();
                entry.packageName = appInfo.packageName;

                // getApplicationLabel returns a CharSequence, which may be styled, so it is read
                // through toString(). A failure is swallowed, and such an entry is still added,
                // with label and sortKey left unset.
                try {
                    entry.label = pm.getApplicationLabel(appInfo).toString();
                    // Selected apps are grouped under the '#' section
                    if (store.containsApp(entry.packageName)) {
                        // For example, a selected app labelled Camera gets sortKey #Camera, which
                        // AppInfoAdapter.getSectionName turns into the section #.
                        entry.sortKey = "#" + entry.label;
                    } else {
                        entry.sortKey = entry.label;
                    }
                } catch (Exception e) {
                }
                apps.add(entry);
            }

            Collections.sort(apps);
            return apps;
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfoEntry> result) {
            showApps(result);
        }

        protected void showApps(ArrayList<AppInfoEntry> result) {
            super.onPostExecute(result);
            if (getApplicationContext() != null) {
                progressView.setVisibility(View.GONE);
                Logger.logDebug("onPostExecute setData >> " + result.size());

                adapter.setApps(result);
            }
        }
    }
}
