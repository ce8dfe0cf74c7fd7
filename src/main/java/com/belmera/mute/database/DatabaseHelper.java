/*
 * SQLite open helper that creates the select_apps table on first open, with an id, a package name,
 * a label and a timestamp column. The caller supplies the file name and version.
 */
package com.belmera.mute.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // AUTOINCREMENT keeps ids increasing and never reused. The LONG declared type gets SQLite
        // NUMERIC affinity.
        database.execSQL("CREATE TABLE select_apps( "
                + "_id INTEGER primary key autoincrement, "
                + "service TEXT ,"
                + "message TEXT ,"
                + "red_date LONG );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }
}
