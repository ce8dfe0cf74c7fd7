/*
 * Runs the app as a launcher would and reports what the settings screen shows, without asserting
 * anything. The toolbar title and each preference are printed, then the window is drawn to a PNG
 * file. print walks the preference tree depth-first, indenting each nested group by two more
 * spaces. Native graphics mode is needed so that drawing the decor view into a Bitmap produces
 * real pixels.
 */
package com.belmera.mute;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would (run with -Dtest=LaunchSettingsScreen): Robolectric creates
 * the application from the manifest, the launcher intent starts the settings screen, and what
 * the screen shows is printed and drawn to target/settings-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchSettingsScreen extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Activity activity = launchSettings();
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        print(fragment(activity).getPreferenceScreen(), "");

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The FileOutputStream throws if the
        // target directory does not exist, which fails the run.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/settings-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/settings-screen.png");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Only two-state preferences get a marker, for example " [on]". A summary is appended
            // after " - " only when it is non-null.
            String state = preference instanceof TwoStatePreference ? (((TwoStatePreference) preference).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + preference.getTitle() + state + (preference.getSummary() != null ? " - " + preference.getSummary() : ""));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
