/*
 * Picasso request handler that treats the request URI as a package name and returns that app's
 * icon as a Bitmap. load resolves the package's ApplicationInfo, loads its icon drawable from that
 * app's resources at the launcher's large-icon density, and draws it into a bitmap. An icon id of
 * zero, unreadable resources or a missing drawable fall back to the system default app icon, which
 * is built once and cached. An unknown package gives a null result.
 */
package com.belmera.mute.database;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class AppIconLoader extends RequestHandler {

    /**
     * Launcher large-icon density in dpi, so icons load at the size the launcher uses for large
     * icons.
     */
    private final int density;
    private final PackageManager packageManager;
    /**
     * Built on first use by getDefaultIcon and reused afterwards.
     */
    private Bitmap defaultIcon;

    public AppIconLoader(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.density = activityManager.getLauncherLargeIconDensity();
        this.packageManager = context.getPackageManager();
    }


    private Bitmap loadIconFromInfo(ApplicationInfo applicationInfo) {
        Resources resources = null;
        try {
            resources = packageManager.getResourcesForApplication(applicationInfo.packageName);
            // An icon id of 0 means the app declares no icon, so the default is used.
            if (resources != null && applicationInfo.icon != 0) {
                return loadIconFromResources(resources, applicationInfo.icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return getDefaultIcon();
    }

    private Bitmap loadIconFromResources(Resources resources, int icon) {
        Drawable drawable;
        try {
            // The newest getDrawableForDensity overload the platform offers is used. Below API 15
            // there is no density variant, so getDrawable loads at the device density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                drawable = resources.getDrawableForDensity(icon, density, null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                drawable = resources.getDrawableForDensity(icon, density);
            } else {
                drawable = resources.getDrawable(icon);
            }
        } catch (Resources.NotFoundException exception) {
            return getDefaultIcon();
        }
        return drawableToBitmap(drawable);
    }


    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that has a backing bitmap returns that bitmap directly, without
        // drawing.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size report -1 and are drawn into a 1x1 bitmap. Example:
        // 144x144 gives a 144x144 ARGB_8888 bitmap, while -1 by 144 gives 1x1.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, because a drawable's default bounds are empty and it
        // would draw nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap loadIconForPackage(String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
        return loadIconFromInfo(appInfo);
    }

    private Bitmap getDefaultIcon() {
        if (defaultIcon == null) {
            Drawable drawable;
            // From API 15 the mipmap icon is loaded at launcher density. Older platforms load the
            // drawable resource at device density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                drawable = Resources.getSystem().getDrawableForDensity(
                        android.R.mipmap.sym_def_app_icon, density);
            } else {
                drawable = Resources.getSystem().getDrawable(
                        android.R.drawable.sym_def_app_icon);
            }
            defaultIcon = drawableToBitmap(drawable);
        }
        return defaultIcon;
    }

    // The request's uri holds the package name whose icon is loaded
    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) {
        // Stays null when the package is not installed.
        RequestHandler.Result result = null;
        try {
            // LoadedFrom.DISK marks the bitmap as a local load rather than a network one.
            result = new RequestHandler.Result(loadIconForPackage(request.uri.toString()), Picasso.LoadedFrom.DISK);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    @Override
    public boolean canHandleRequest(Request request) {
        // Accepts any request whose uri is non-null.
        return (request.uri != null);
    }
}
