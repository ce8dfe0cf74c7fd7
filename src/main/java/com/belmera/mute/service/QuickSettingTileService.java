/*
 * Quick settings tile that shows and toggles the force_use flag. A tap flips the flag, passes the
 * new state to SystemUtils.setNotificationServiceRunning, refreshes the tile and broadcasts a data
 * update action. The tile's state is recomputed from the flag when listening starts, when the tile
 * is added, and whenever the tile update broadcast arrives while the service is bound.
 */
package com.belmera.mute.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.belmera.mute.R;
import com.belmera.mute.util.AnalyticsLogger;
import com.belmera.mute.util.PrefsManager;
import com.belmera.mute.util.SystemUtils;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

    private void updateTileState() {
        Tile qstTile = getQsTile();
        // getQsTile can return null, so the update is skipped then.
        if (qstTile == null) {
            return;
        }

        // A tile marked unavailable keeps that state; it is never switched to active or inactive
        // here.
        if (qstTile.getState() == Tile.STATE_UNAVAILABLE) {
            return;
        }

        boolean forceUsed = PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.force_use);
        qstTile.setState(forceUsed ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        qstTile.updateTile();
    }

    @Override
    public void onStartListening() {
        updateTileState();
        super.onStartListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        boolean forceUsed = PrefsManager.getInstance(getApplicationContext()).getFlag(R.string.force_use);
        // forceUsed holds the old value, so !forceUsed is the new state, used for the flag, the
        // service call and the analytics label. Example: a tap while the flag is off sets
        // force_use to true, passes true and logs ON.
        PrefsManager.getInstance(getApplicationContext()).setFlag(R.string.force_use, !forceUsed);
        if (!forceUsed) {
            SystemUtils.setNotificationServiceRunning(getApplicationContext(), true);
        } else {
            SystemUtils.setNotificationServiceRunning(getApplicationContext(), false);
        }

        updateTileState();
        // Broadcast after the flag change so that receivers of this action can react to the new
        // value.
        getApplicationContext().sendBroadcast(new Intent("com.belmera.mute.action.data.update"));

        AnalyticsLogger.getInstance(getApplicationContext()).logEvent("TILE", "ONOFF", !forceUsed ? "ON" : "OFF" , -1);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        updateTileState();

        AnalyticsLogger.getInstance(getApplicationContext()).logEvent("TILE", "ADD", "", -1);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    /**
     * Receiver for the tile update action; it is set only between onBind and onUnbind.
     */
    private TileUpdateReceiver tileReceiver;

    @Override
    public boolean onUnbind(Intent intent) {
        if (tileReceiver != null) {
            unregisterReceiver(tileReceiver);
        }
        tileReceiver = null;
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (tileReceiver == null) {
            tileReceiver = new TileUpdateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belmera.mute.action.tile.update");
        // Registered on each bind and unregistered in onUnbind, so tile update broadcasts refresh
        // the tile only while the service is bound.
        registerReceiver(tileReceiver,filter);

        return super.onBind(intent);
    }

    public class TileUpdateReceiver extends BroadcastReceiver {

        /**
         * An inner class, so it calls the updateTileState of the enclosing service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTileState();
        }
    }
}
