package org.syvarel.hybridx;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the device's media provider (authority "media"): rows in an in-memory SQLite
 * table, one file each under the app's cache dir. Install with FakeMediaStore.install().
 */
public class FakeMediaStore extends ContentProvider {
    private static final String COLUMNS = "_display_name TEXT, mime_type TEXT, relative_path TEXT, _data TEXT,"
            + " _size INTEGER, width INTEGER, height INTEGER, duration INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, bucket_display_name TEXT";
    private SQLiteDatabase db;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, " + COLUMNS + ")");
        return true;
    }

    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The file behind a row. */
    public File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("kind", kind(uri));
        long id = db.insert("media", null, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        try {
            file(item).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        row.put("_data", file(item).getAbsolutePath());
        db.update("media", row, "_id=?", new String[]{String.valueOf(id)});
        return item;
    }

    private String where(Uri uri, String selection) {
        String where = "kind='" + kind(uri) + "'";
        if (uri.getPathSegments().size() > 3) {
            where += " AND _id=" + ContentUris.parseId(uri);
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("media", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("media", values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        file(uri).delete();
        return db.delete("media", where(uri, selection), args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
