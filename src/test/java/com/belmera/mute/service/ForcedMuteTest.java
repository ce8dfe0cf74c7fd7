package com.belmera.mute.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.View;
import android.widget.ImageView;

import com.belmera.mute.AppTestBase;
import com.belmera.mute.R;
import com.belmera.mute.activity.SettingsActivity;
import com.belmera.mute.activity.ShortCutActivity;
import com.belmera.mute.widget.WidgetStyle1Provider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForcedMuteTest extends AppTestBase {

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The binding that the system UI makes, which hands in its own tile service. */
    private static Intent fromHost() {
        Bundle host = new Bundle();
        // Any Binder fills the extra; the tile test passes this intent to buildService and then
        // calls bind().
        host.putBinder(TileService.EXTRA_SERVICE, new Binder());
        return new Intent().putExtras(host);
    }

    @Test
    public void notificationServicePostsTheOngoingNotificationWhileItRuns() {
        // startCommand runs after create with flags 0 and start id 1, so the service has been
        // started, not only created, before the notification is read.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertEquals(app().getString(R.string.force_notification_title), shadowOf(notification).getContentTitle());
        assertEquals(app().getString(R.string.force_notification_subtitle), shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_stat_volume_off, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The foreground id matches the posted notification's id 100, so that notification is the
        // one given to startForeground.
        assertEquals(100, shadowOf(controller.get()).getLastForegroundNotificationId());

        controller.destroy();
        // Destroying the service removes notification 100.
        assertNull(shadowOf(notifications()).getNotification(100));
    }

    @Test
    public void ignoringTheNotificationShowsTheMuteToastsInstead() {
        prefs().setFlag(R.string.force_use_igonre_noti, true);
        // Only create() is called here, unlike the test above; with the ignore flag set, a
        // foreground id of 0 means startForeground was never reached.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(0, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_toast_mute, lastToastImage());
        controller.destroy();
        // The toast shown on destroy differs from the one shown on create, so both ends of the
        // mute are covered.
        assertEquals(R.drawable.ic_toast_mute_disable, lastToastImage());
    }

    @Test
    public void tileShowsAndFlipsForcedMute() {
        // The tile is bound with the host intent before listening starts.
        ServiceController<QuickSettingTileService> controller = Robolectric.buildService(QuickSettingTileService.class, fromHost()).create().bind();
        QuickSettingTileService tile = controller.get();
        tile.onStartListening();
        // force_use is unset at this point, so the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertTrue(prefs().getFlag(R.string.force_use));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(NotificationService.class.getName(), nextService(true));
        // data.update must be the first broadcast the click sends.
        assertEquals("com.belmera.mute.action.data.update", shadowOf(app()).getBroadcastIntents().get(0).getAction());

        prefs().setFlag(R.string.force_use, false);
        broadcast(new Intent("com.belmera.mute.action.tile.update"));
        // Changing the flag alone does not refresh the tile; the tile.update broadcast does, while
        // the tile is bound.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        controller.unbind();
        prefs().setFlag(R.string.force_use, true);
        broadcast(new Intent("com.belmera.mute.action.tile.update"));
        // After unbind the same broadcast no longer reaches the tile, so it stays inactive
        // although the flag is now true.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void unavailableTileIsLeftAsItIs() {
        // Built without bind or host intent, unlike the tile test.
        QuickSettingTileService tile = Robolectric.buildService(QuickSettingTileService.class).create().get();
        tile.getQsTile().setState(Tile.STATE_UNAVAILABLE);
        prefs().setFlag(R.string.force_use, true);
        tile.onStartListening();
        // An unavailable tile keeps its state even though force_use is true.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
    }

    @Test
    public void widgetShowsForcedMuteAndFollowsUpdates() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        ShadowAppWidgetManager shadow = shadowOf(manager);
        ComponentName provider = new ComponentName(app(), WidgetStyle1Provider.class);
        // Widget id 7 is the id assertWidget reads, so the two must match.
        shadow.bindAppWidgetId(7, provider);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName());
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{7});
        broadcast(update);
        // Defaults: force_use off gives the mute_off image, and the text is hidden until
        // use_widget_txt is set.
        assertWidget(shadow, R.drawable.widget_ic_mute_off, View.INVISIBLE);
        shadow.getViewFor(7).performClick();
        // A click on the widget opens the same toggle URI that the shortcut tests open.
        assertEquals("belmera://mute/toggle", shadowOf(app()).getNextStartedActivity().getDataString());

        prefs().setFlag(R.string.force_use, true);
        broadcast(new Intent("com.belmera.mute.action.data.update"));
        assertWidget(shadow, R.drawable.widget_ic_mute_on, View.INVISIBLE);
        prefs().setFlag(R.string.use_widget_txt, true);
        // tile.update refreshes the widget too, and text visibility follows use_widget_txt.
        broadcast(new Intent("com.belmera.mute.action.tile.update"));
        assertWidget(shadow, R.drawable.widget_ic_mute_on, View.VISIBLE);

        prefs().setFlag(R.string.force_use, false);
        Intent options = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider);
        options.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle());
        // An options change with an empty bundle redraws from the current flags, so the image
        // returns to mute_off while the text stays visible.
        broadcast(options);
        assertWidget(shadow, R.drawable.widget_ic_mute_off, View.VISIBLE);
        int updateReceivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            updateReceivers += wrapper.getBroadcastReceiver() instanceof WidgetStyle1Provider.UpdateReceiver ? 1 : 0;
        }
        // After several update broadcasts exactly one UpdateReceiver is registered, so redraws do
        // not register duplicates.
        assertEquals(1, updateReceivers);
    }

    private static void assertWidget(ShadowAppWidgetManager shadow, int image, int textVisibility) {
        View widget = shadow.getViewFor(7);
        // Compares the resource id the drawable was created from, not the drawable object.
        assertEquals(image, shadowOf(((ImageView) widget.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(textVisibility, widget.findViewById(R.id.text).getVisibility());
    }

    /** Starts what the intent resolves to, as the system would, and returns whether it finished. */
    private static boolean open(Intent intent) throws Exception {
        // isFinishing is true only if the activity called finish() during create.
        return Robolectric.buildActivity(resolve(intent), intent).create().get().isFinishing();
    }

    @Test
    public void shortcutTogglesForcedMuteAndFinishes() throws Exception {
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("belmera://mute/toggle"))));
        assertTrue(prefs().getFlag(R.string.force_use));
        assertEquals(NotificationService.class.getName(), nextService(true));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("com.belmera.mute.action.data.update", sent.get(0).getAction());
        assertEquals("com.belmera.mute.action.tile.update", sent.get(1).getAction());
    }

    @Test
    public void shortcutPathsSetOrToggleOnlyWhatTheyName() throws Exception {
        // {path, stored before, stored after, service started (1), stopped (-1) or untouched (0)}
        Object[][] cases = {{"", true, false, -1}, {"/on", false, true, 1}, {"/on", true, true, 0},
                {"/off", true, false, -1}, {"/off", false, false, 0}, {"/what", true, true, 0}, {null, true, false, -1}};
        // This stop is consumed before the loop, so each nextService(false) inside it sees only
        // the stop caused by its own case.
        assertEquals(NotificationService.class.getName(), nextService(false)); // at process start, force_use off
        // Example: {"/on", true, true, 0} finds the flag already on, so nothing starts or stops.
        // {"", true, false, -1} toggles off and stops the service. {"/what"} leaves the flag
        // alone. null sends an explicit intent with no data, which toggles like the bare URI.
        for (Object[] c : cases) {
            prefs().setFlag(R.string.force_use, (Boolean) c[1]);
            Intent intent = c[0] == null ? new Intent(app(), ShortCutActivity.class)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse("belmera://mute" + c[0]));
            assertTrue(open(intent));
            assertEquals(c[2], prefs().getFlag(R.string.force_use));
            // Both queues are read on every case, so a leftover start or stop would fail the next
            // case.
            assertEquals((Integer) c[3] > 0, nextService(true) != null);
            assertEquals((Integer) c[3] < 0, nextService(false) != null);
        }
    }
}
