package com.belmera.mute.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Singleton over the select_apps table in app.db.
 */
public class SelectedAppsStore {
    private SQLiteDatabase database;
    private static SelectedAppsStore instance;
    private Context context;

    private SelectedAppsStore(Context context) {
        this.context = context;
    }

    /**
     * The instance is rebuilt while its database is null. Returns null when opening fails, so
     * callers must check.
     */
    public synchronized static SelectedAppsStore getInstance(Context context) {
        if (instance == null || instance.database == null) {
            instance = new SelectedAppsStore(context);
            if (!instance.openDatabase(context)) {
                instance = null;
            }
        }
        return instance;
    }

    /**
     * A null database gets one retry. On an exception the databases directory is created and
     * opening is tried once more. A second exception propagates to the caller.
     */
    private boolean openDatabase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context, "app.db", null, 1);
        try {
            database = databaseHelper.getWritableDatabase();
            if (database == null) {
                database = databaseHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            File appDir = new File(this.context.getApplicationInfo().dataDir + "/databases");
            appDir.mkdirs();
            database = databaseHelper.getWritableDatabase();
        }
        if (database == null) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Counts by fetching every row. Returns 0 for an empty table.
     */
    public int getSelectedCount() {
        Cursor cursor = database.rawQuery("SELECT * FROM select_apps", null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }

    /**
     * The package name goes in the service column and the label in the message column. The insert
     * is skipped when the package already has a row, so this method adds at most one row per
     * package. red_date gets the insert time in epoch milliseconds.
     */
    public void addApp(String packageName, String label) {
        if (!containsApp(packageName)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("service", packageName);
            contentValues.put("message", label);
            contentValues.put("red_date", System.currentTimeMillis());
            database.insert("select_apps", null, contentValues);
        }
    }

    /**
     * The package name is matched against the service column.
     */
    public boolean containsApp(String packageName) {
        String query = "SELECT * FROM select_apps WHERE service = ?";
        Cursor cursor = database.rawQuery(query, new String[]{packageName});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Deletes every row for that package, including duplicates.
     */
    public void removeApp(String packageName) {
        database.delete("select_apps", "service = ? ", new String[]{packageName});
    }
}
