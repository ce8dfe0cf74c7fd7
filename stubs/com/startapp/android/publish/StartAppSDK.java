// Stand-in for the StartApp ad SDK, which is not served here and is not rebuilt: it shows no ad
// and only logs that it was called.
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
    /**
     * Only appId is used; the other arguments are ignored.
     */
    public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
        Log.i("StartAppSDK", "init " + appId);
    }
}
