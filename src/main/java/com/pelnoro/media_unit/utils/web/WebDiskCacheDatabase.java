/*
 * Keeps a SQLite index of disk cache entries, one row per key holding the serialized request
 * headers, the checksum and the accounted size, while the response header and body live in files
 * handled by WebDiskCacheResource. Every operation opens its own connection through getDatabase
 * and closes it before returning, so calls share no connection state. getDatabase also creates the
 * table and the unique key index if they are missing. Row ids grow with each insert or replace, so
 * evict drops the oldest row first and touch moves a row to the newest end. Failures are printed
 * and turned into 0, null or false rather than thrown.
 */
package com.pelnoro.media_unit.utils.web;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.web.HttpDiskResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebDiskCacheDatabase {

    /**
     * Part of the database file name, so a different value opens a separate file, for example
     * webcache-6.db for the current value.
     */
    private static final int DATABASE_VERSION = 6;

    //--------------------------------------------//
    // Web Disk Cache Item
    //--------------------------------------------//
    public static class WebDiskCacheInfo {
        /**
         * Fields follow the column order of the SELECT in fetchItem, which fetchInfo reads by
         * position 0 to 4.
         */
        public long id;
        public String key;
        public String requestHeaders;
        public String checksum;
        public long size;
    }

    //--------------------------------------------//
    // Database operations
    //--------------------------------------------//
    public int getSize() {
        try {
            // Counts every row as at least 65536 bytes, the same floor that
            // WebDiskCacheResource.getSize applies. For example, rows of 1000 and 100000 bytes sum
            // to 65536 + 100000 = 165536.
            return fetchInt("SELECT SUM(MAX(size, CAST(? AS INTEGER))) FROM items", new String[]{String.valueOf(65536)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getCount() {
        try {
            return fetchInt("SELECT COUNT(1) FROM items");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private File getPath() {
        return PLStorage.getFile(PLStorageFolderConstants.DATA, "webcache-" + DATABASE_VERSION + ".db");
    }

    private SQLiteDatabase getDatabase() {
        // Opens a new read-write connection on every call, creating the file if it is absent, and
        // runs the schema statements each time. The unique index on key is what makes the REPLACE
        // statements in put and putItem overwrite the existing row for the same key.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getPath().getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
        db.execSQL("CREATE TABLE IF NOT EXISTS items(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT, `requestHeaders` TEXT, `checksum` TEXT, `size` INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS items_key ON items(`key`)");
        return db;
    }

    private SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    /**
     * Helper methods
     **/
    public int fetchInt(String query, String[] args) {
        // Returns the first column of the first row, or 0 when the query yields no row or fails.
        // The cursor and the connection are closed in finally on every path.
        int result = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null) db.close();
        }
        return result;
    }

    public int fetchInt(String query) {
        return fetchInt(query, null);
    }

    public List<String> fetchStrings(String query) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Stays null until the first row is read, so an empty table or a failed query returns null
        // rather than an empty list; getKeys passes this on.
        ArrayList<String> result = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst())
                do {
                    if (result == null)
                        result = new ArrayList<>();
                    result.add(cursor.getString(0));
                } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null) db.close();
        }
        return result;
    }

    public WebDiskCacheInfo fetchInfo(String query, String[] args) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        WebDiskCacheInfo result = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst())
                do {
                    // Each row overwrites the previous result, so the last row wins. With the
                    // unique key index, a key query yields at most one row.
                    result = new WebDiskCacheInfo();
                    result.id = cursor.getInt(0);
                    result.key = cursor.getString(1);
                    result.requestHeaders = cursor.getString(2);
                    result.checksum = cursor.getString(3);
                    result.size = cursor.getLong(4);
                } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null) db.close();
        }
        return result;
    }

    //--------------------------------------------//
    // Database operations: SQL
    //--------------------------------------------//
    public void put(String key, WebDiskCacheResource resource) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("requestHeaders", MapEx.toJSON(resource.requestHeaders).toString());
            values.put("checksum", resource.getChecksum());
            values.put("size", resource.getSize());
            // replaceOrThrow is given no id, so a row replacing an existing key gets a fresh,
            // larger id and counts as newest for evict. The stored size comes from
            // resource.getSize, which already applies the 65536-byte floor.
            db.replaceOrThrow("items", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    public void beginTransaction(){ /*Not supported yet*/}

    public void commit(){/*Not supported yet*/}

    public void endTransaction(){/*Not supported yet*/}

    public WebDiskCacheResource get(String key) {
        WebDiskCacheInfo info = fetchItem(key);
        if (info != null)
            try {
                // Rebuilds the resource from the row's header JSON and the key's header and body
                // files. A missing row, or any parse or file error, yields null.
                Map<String, String> requestHeaders = MapEx.createFromJson(new JSONObject(info.requestHeaders));
                HttpDiskResponse response = HttpDiskResponse.createFrom(WebDiskCacheResource.getHeaderFile(key), WebDiskCacheResource.getBodyFile(key));
                if ("4fd52951ee2f6b9b27afa1c19eb06c52".equals(key))
                    Log.d("d", "4fd52951ee2f6b9b27afa1c19eb06c52 read from db");
                return WebDiskCacheResource.createFrom(key, requestHeaders, response, info.checksum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }

    public WebDiskCacheInfo fetchItem(String key) {
        return fetchInfo("SELECT `id`, `key`, `requestHeaders`, `checksum`, `size` FROM items WHERE `key` = ?", new String[]{key});
    }

    public void touch(String key) {
        // Rewriting the row through putItem gives it a new id, which moves it behind all other
        // rows in evict's order. An absent key is left alone.
        WebDiskCacheInfo cacheInfo = fetchItem(key);
        if (cacheInfo != null)
            putItem(cacheInfo);
    }

    public void putItem(WebDiskCacheInfo cacheInfo) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The id column is omitted, so INSERT OR REPLACE deletes the row with the same key and
            // inserts it again with the next AUTOINCREMENT id.
            db.execSQL("INSERT OR REPLACE INTO items(`key`, `requestHeaders`, `checksum`, `size`) VALUES(?, ?, ?, ?)", new String[]{cacheInfo.key, cacheInfo.requestHeaders, cacheInfo.checksum, String.valueOf(cacheInfo.size)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    public void remove(String key) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.execSQL("DELETE FROM items WHERE `key` = ?", new String[]{key});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    public void clear() {
        // Deletes the whole database file; the next call to getDatabase recreates an empty table.
        FileEx.deleteFile(getPath());
    }

    public boolean evict() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // Removes the row with the smallest id, which is the one least recently put or
            // touched. On an empty table nothing is deleted and true is still returned; false
            // means only that the statement threw.
            db.execSQL("DELETE FROM items WHERE id = (SELECT MIN(id) FROM items LIMIT 1)");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) db.close();
        }
        return true;
    }

    public List<String> getKeys() {
        return fetchStrings("SELECT `key` FROM items");
    }

    public void vacuum() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // VACUUM rebuilds the file to release the space left by deleted rows.
            db.execSQL("VACUUM");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

}
