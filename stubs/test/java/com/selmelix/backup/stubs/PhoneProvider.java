package com.selmelix.backup.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the phone's own content providers (contacts, call log, SMS, calendar, media), which
 * Robolectric lacks. Each authority gets an SQLite database in memory; each path of a Uri is a
 * table that grows a column for every key stored in it, and queries answer from the rows kept.
 */
public class PhoneProvider extends ContentProvider {
    private static final String[] AUTHORITIES = {
            "com.android.contacts", "call_log", "sms", "com.android.calendar", "media"};

    private SQLiteDatabase db;

    /** Registers a new, empty provider for each authority. */
    public static void register() {
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri, Collection<String> columns) {
        String path = uri.getPath();
        String table = "\"" + (path == null || path.length() <= 1 ? "root" : path.substring(1)) + "\"";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> known = new HashSet<String>();
        Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (info.moveToNext()) {
            known.add(info.getString(1));
        }
        info.close();
        for (String column : columns) {
            if (known.add(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
            }
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Collection<String> columns = projection == null ? Collections.<String>emptyList() : Arrays.asList(projection);
        return db.query(table(uri, columns), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri, values.keySet()), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri, values.keySet()), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright. The real contacts provider, called by an app rather than a
        // sync adapter, only marks raw contacts deleted and keeps them.
        return db.delete(table(uri, Collections.<String>emptyList()), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the system providers answer with the MIME type of the Uri.
        return null;
    }
}
