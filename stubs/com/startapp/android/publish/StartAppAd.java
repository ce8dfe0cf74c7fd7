// Stand-in for the StartApp ad SDK, which is not served here and is not rebuilt: it shows no ad
// and only logs that it was called.
package com.startapp.android.publish;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class StartAppAd {
    /**
     * Both arguments are ignored here.
     */
    public static void showSplash(Activity activity, Bundle savedInstanceState) {
        Log.i("StartAppSDK", "showSplash");
    }

    public static void showSlider(Activity activity) {
        Log.i("StartAppSDK", "showSlider");
    }
}
