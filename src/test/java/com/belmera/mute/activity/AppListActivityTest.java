/*
 * Tests the app picker opened from the settings screen, and the store and icon loader behind it.
 * openList taps the settings entry, checks the request it started, and hands that intent to
 * showList. showList builds the picker and polls until the progress view is gone, because the apps
 * finish loading asynchronously. The tests read rows through view holders or the adapter, change
 * selections with the toggle, and check that the settings summary counts the SelectedAppsStore
 * rows. The icon test drives AppIconLoader directly with Picasso requests whose URI is just a
 * package name.
 */
package com.belmera.mute.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belmera.mute.AppTestBase;
import com.belmera.mute.R;
import com.belmera.mute.adapter.AppInfoAdapter;
import com.belmera.mute.database.AppIconLoader;
import com.belmera.mute.database.SelectedAppsStore;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppListActivityTest extends AppTestBase {

    /** Waits, running the main looper, until the condition holds or five seconds pass. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Makes up to 100 rounds of a 50 ms sleep plus 50 ms of looper time. The sleep lets
        // background work finish and the idle delivers what it posted. The final call asserts, so
        // a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.call());
    }

    private static Activity openList(Activity settings) throws Exception {
        click(settings, R.string.setting_acc_select_app);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // 2000 is the request code the settings screen uses when it starts the picker.
        assertEquals(2000, started.requestCode);
        return showList(started.intent);
    }

    /** Starts the picker and waits until its apps are loaded. */
    private static Activity showList(Intent intent) throws Exception {
        Activity list = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        waitUntil(() -> list.findViewById(R.id.circular_progress).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void pickedAppIsStoredAndCountedOnTheSettingsScreen() throws Exception {
        install("com.example.zoo", "Zoo");
        install("com.example.art", "Art");
        installHandler("com.example.art", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        SelectedAppsStore.getInstance(app()).addApp("com.example.zoo", "Zoo");
        Activity settings = launchSettings();
        Activity list = openList(settings);

        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.list);
        // Idles again so the RecyclerView lays out its rows. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        ShadowLooper.idleMainLooper();
        final AppInfoAdapter.AppViewHolder first = (AppInfoAdapter.AppViewHolder) recycler.findViewHolderForAdapterPosition(0);
        final AppInfoAdapter.AppViewHolder second = (AppInfoAdapter.AppViewHolder) recycler.findViewHolderForAdapterPosition(1);
        // Zoo comes first although Art sorts before it by name, because selected apps are listed
        // ahead of the rest.
        assertEquals("Zoo", first.nameView.getText().toString());
        assertTrue(first.toggle.isChecked());
        assertEquals("Art", second.nameView.getText().toString());
        assertFalse(second.toggle.isChecked());
        // Art has a launcher activity, so an icon is loaded for its row. The wait proves the load
        // completes.
        waitUntil(() -> second.iconView.getDrawable() != null);

        // Clicking the toggle writes to the store at once; there is no separate save step.
        second.toggle.performClick();
        assertTrue(SelectedAppsStore.getInstance(app()).containsApp("com.example.art"));
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());

        // The result is handed back by hand as RESULT_CANCELED, and the summary still updates, so
        // the refresh does not depend on the result code. The count is 2: Zoo, stored before
        // launch, plus Art, picked here.
        shadowOf(settings).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("2" + app().getString(R.string.select_app), preference(settings, R.string.setting_acc_select_app).getSummary());
    }

    @Test
    public void listSortsSelectedAppsFirstUnderHash() throws Exception {
        install("com.example.b", "beta");
        install("com.example.a", "Alpha");
        install("com.example.c", "gamma");
        SelectedAppsStore.getInstance(app()).addApp("com.example.c", "gamma");
        // The picker starts with a null intent.
        Activity list = showList(null);

        AppInfoAdapter adapter = (AppInfoAdapter) ((RecyclerView) list.findViewById(R.id.list)).getAdapter();
        StringBuilder sections = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            sections.append(adapter.getSectionName(i));
        }
        // Section names: the selected app gamma is under #, then the other apps follow in plain
        // string order, where capitals come before lower case. That puts Alpha (A) first, the
        // app's own package (section M) next and beta (b) last, giving "#AMb".
        assertEquals("#AMb", sections.toString());
    }

    @Test
    public void storeKeepsOneRowPerPackage() {
        SelectedAppsStore store = SelectedAppsStore.getInstance(app());
        store.addApp("com.example.a", "A");
        // Adding the same package twice still leaves one row.
        store.addApp("com.example.a", "A");
        assertEquals(1, store.getSelectedCount());
        assertTrue(store.containsApp("com.example.a"));
        assertFalse(store.containsApp("com.example.b"));
        store.removeApp("com.example.a");
        assertEquals(0, store.getSelectedCount());
    }

    @Test
    public void iconIsTheLauncherIconElseTheDefaultAndNoneWhenUninstalled() throws Exception {
        install("com.example.plain", "Plain");
        AppIconLoader loader = new AppIconLoader(app());
        Bitmap own = icon(loader, app().getPackageName());
        // The centre pixel of the app's own icon is compared with a fixed ARGB value, so changing
        // the launcher icon's colours breaks this assertion.
        assertEquals(0xFF5A6ABF, own.getPixel(own.getWidth() / 2, own.getHeight() / 2));
        Bitmap plain = icon(loader, "com.example.plain");
        // Plain has no launcher activity, and its bitmap differs from the app's own icon.
        assertFalse(plain.sameAs(own));
        // An uninstalled package gives a null result rather than an exception.
        assertNull(loader.load(new Request.Builder(Uri.parse("com.example.gone")).build(), 0));
    }

    private static Bitmap icon(AppIconLoader loader, String packageName) throws Exception {
        Request request = new Request.Builder(Uri.parse(packageName)).build();
        // The loader accepts a request whose URI is only the package name.
        assertTrue(loader.canHandleRequest(request));
        RequestHandler.Result result = loader.load(request, 0);
        assertNotNull(result);
        return result.getBitmap();
    }
}
