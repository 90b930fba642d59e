/*
 * Keeps a short SQLite history of finished extractions: addItem stamps each row with the current
 * time in seconds and then trims the table to the ten newest rows. getRecentItems returns rows
 * newest first, with the time turned back into milliseconds. Each method opens the database and
 * closes it before returning.
 */
package com.seldarex.unrar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentFileStore extends SQLiteOpenHelper {

    public RecentFileStore(Context context) {
        super(context, "simple_unrar_db", null, 1);
    }

    public List<RecentItem> getRecentItems(int limit) {
        List<RecentItem> list = new ArrayList<>();
        // A limit of zero or less drops the LIMIT clause, so every row is returned.
        String selectQuery = limit > 0 ? "SELECT  * FROM recent_items ORDER BY instime DESC LIMIT " + limit : "SELECT  * FROM recent_items ORDER BY instime DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // Column indexes follow the CREATE TABLE order in onCreate (id, srcpath, dstpath,
                // arcstat, instime), which SELECT * keeps.
                int id = cursor.getInt(0);
                String filePath = cursor.getString(1);
                String destPath = cursor.getString(2);
                int status = cursor.getInt(3);
                // Times are stored in whole seconds, so a stored 5 comes back as 5000 ms.
                long time = cursor.getLong(4) * 1000;
                list.add(new RecentItem(id, filePath, destPath, status, time));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    public void addItem(RecentItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("srcpath", item.getFileName());
        values.put("dstpath", item.getDestination());
        values.put("arcstat", item.getStatus());

        Date d = new Date();
        // The item's own id and time are not stored: SQLite assigns the INTEGER PRIMARY KEY, and
        // rows inserted within the same second share an instime.
        values.put("instime", d.getTime() / 1000);
        db.insert("recent_items", null, values);
        db.close();
        trimItems(10);
    }

    public void trimItems(int amount) {
        SQLiteDatabase db = this.getWritableDatabase();
        // In SQLite, LIMIT -1 means no limit, so every row after the newest amount rows is
        // deleted; with amount 10 and 12 rows, the two oldest go.
        db.execSQL("DELETE FROM recent_items WHERE id IN (SELECT id FROM recent_items ORDER BY instime DESC LIMIT -1 OFFSET " + amount + ")");
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_RECENT_TABLE = "CREATE TABLE recent_items(id INTEGER PRIMARY KEY,srcpath TEXT,dstpath TEXT,arcstat INTEGER,instime INTEGER NOT NULL)";
        db.execSQL(CREATE_RECENT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all history and recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS recent_items");
        onCreate(db);
    }
}
