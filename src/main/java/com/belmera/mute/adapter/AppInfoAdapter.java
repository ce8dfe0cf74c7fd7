/*
 * Feeds the sorted app list into RecyclerView rows and keeps each row's switch in step with
 * SelectedAppsStore. The list starts empty and is replaced through setApps. Each bind sets the
 * label, loads the icon through the Picasso singleton from a URI built from the package name, tags
 * the switch with its entry and sets its state from the store. A switch change writes the store
 * and logs the change, and getSectionName gives the fast-scroll bubble text from sortKey.
 */
package com.belmera.mute.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.belmera.mute.R;
import com.belmera.mute.database.SelectedAppsStore;
import com.belmera.mute.model.AppInfoEntry;
import com.belmera.mute.util.AnalyticsLogger;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one row per installed package with an on/off switch. Rows are keyed by
 * AppInfoEntry.packageName, and an on switch means the package is in SelectedAppsStore.
 */
public class AppInfoAdapter extends RecyclerView.Adapter<AppInfoAdapter.AppViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    public class AppViewHolder extends RecyclerView.ViewHolder {
        public final SwitchCompat toggle;
        public final TextView nameView;
        public final ImageView iconView;

        public AppViewHolder(View view) {
            super(view);
            toggle = view.findViewById(R.id.sw);
            nameView = view.findViewById(R.id.name);
            iconView = view.findViewById(R.id.icon);

            // One listener per holder, set up once. It reads the entry from the switch tag because
            // a recycled holder shows different entries over time.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    AppInfoEntry entry = (AppInfoEntry) buttonView.getTag();
                    // Only a state that differs from the store passes this check, so each real
                    // toggle writes and logs once.
                    if (isChecked == store.containsApp(entry.packageName)) {
                        return;
                    }
                    if (isChecked) {
                        // The store keeps the package name together with the label.
                        store.addApp(entry.packageName, entry.label);
                    } else {
                        store.removeApp(entry.packageName);
                    }
                    AnalyticsLogger.getInstance(context).logEvent("APP_SELECT", entry.packageName, isChecked ? "ON" : "OFF", -1);
                }
            });
        }

        public void bind(AppInfoEntry info) {
            nameView.setText(info.label);

            // A bare package name parses into a URI with no scheme. The icon comes through the
            // request handler added to the Picasso singleton in AppApplication.
            Uri uri = Uri.parse(info.packageName);
            Picasso.with(context)
                    .load(uri)
                    .into(iconView);

            // setChecked below fires the listener whenever the state flips on a recycled row, so
            // the tag must already point at this entry. The listener then finds the store already
            // in that state and does nothing.
            toggle.setTag(info);
            if (store.containsApp(info.packageName)) {
                toggle.setChecked(true);
            } else {
                toggle.setChecked(false);
            }
        }
    }

    private List<AppInfoEntry> apps;
    private SelectedAppsStore store;
    private Context context;

    public AppInfoAdapter(Context ctx, List<AppInfoEntry> apps) {
        context = ctx;
        this.apps = apps;
        store = SelectedAppsStore.getInstance(ctx);
    }

    @Override
    public int getItemCount() {
        // Zero rows while the list is null, before setApps is called.
        return (null != apps ? apps.size() : 0);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(AppViewHolder holder, int position) {
        if (apps != null) {
            holder.bind(apps.get(position));
        }
    }

    /**
     * The given list is kept by reference, not copied, and every row is redrawn.
     */
    public void setApps(ArrayList<AppInfoEntry> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_appinfo_item, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public String getSectionName(int position) {
        // The first character of sortKey is the bubble text: #Camera gives # and Maps gives M. An
        // entry whose label lookup failed has no sortKey and gives an empty string.
        AppInfoEntry info = apps.get(position);
        if (info != null && !TextUtils.isEmpty(info.sortKey)) {
            return info.sortKey.substring(0, 1);
        }
        return "";
    }
}
