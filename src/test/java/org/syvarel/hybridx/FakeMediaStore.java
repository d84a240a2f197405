/*
 * Backs the media authority with an in-memory list of ContentValues rows, each tied to a file
 * media-<id> in the cache dir that insert creates empty. Code under test inserts, queries,
 * updates, deletes and opens files through the content resolver. Tests call file(uri) to write the
 * bytes a camera would leave. Collection URIs select every row of their kind, and item URIs select
 * the row with that id.
 */
package org.syvarel.hybridx;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.*;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the device's media provider (authority "media"): rows in memory, one file
 * each under the app's cache dir. Selections are ignored; sort orders are "column [DESC]".
 * Install with FakeMediaStore.install().
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Kept in insertion order; match builds a new list on each call, so sorting in query leaves
     * this one as it is.
     */
    private final List<ContentValues> rows = new ArrayList<>();
    /**
     * Ids start at 1 and only grow, so a deleted row's id and file name are never reused.
     */
    private long nextId = 1;

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file behind a row. */
    public File file(Uri uri) {
        // Builds the path from the URI's last segment, so it needs an item URI ending in a number;
        // the file need not exist yet.
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The item URI is the collection URI plus the new id, e.g. .../images/media plus 3 gives
        // .../images/media/3.
        Uri item = ContentUris.withAppendedId(uri, nextId);
        // Copying leaves the caller's ContentValues untouched while _id, kind and _data are added.
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId++);
        // Segment 1 of external/images/media is images, and of external/video/media is video, so
        // rows are grouped by that word.
        row.put("kind", uri.getPathSegments().get(1));
        // _data holds the absolute file path, which delete() uses to remove the file.
        row.put("_data", file(item).getAbsolutePath());
        rows.add(row);
        try {
            // The empty file exists from the start, so openFile can open it before anything is
            // written. An I/O failure surfaces as IllegalStateException, after the row has already
            // been added.
            file(item).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return item;
    }

    /** The rows of the URI's kind (images, video), or its one row. */
    private List<ContentValues> match(Uri uri) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            // Three path segments name a collection and take every row of the kind; a fourth, the
            // id, narrows it to one row. _id is stored as a Long and parseId's result is boxed to
            // Long, so equals compares values.
            if (row.get("kind").equals(uri.getPathSegments().get(1))
                    && (uri.getPathSegments().size() < 4 || row.get("_id").equals(ContentUris.parseId(uri)))) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = match(uri);
        if (sortOrder != null) {
            // The first word names the column, and any second word, such as DESC, reverses the
            // order. For "date_added DESC" with dates 1 and 2, the row with 2 comes first.
            String[] order = sortOrder.split(" ");
            // Values are compared as raw Comparables; rows lacking the column come first, or last
            // once reversed.
            Comparator<ContentValues> by = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(order.length > 1 ? by.reversed() : by);
        }
        // A null projection gives the columns _id and _data.
        String[] columns = projection != null ? projection : new String[]{"_id", "_data"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                // A column the row lacks becomes a null cell.
                builder.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> found = match(uri);
        for (ContentValues row : found) {
            // The given values are merged over each matched row, and the number of matched rows is
            // returned.
            row.putAll(values);
        }
        return found.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> found = match(uri);
        for (ContentValues row : found) {
            new File(row.getAsString("_data")).delete();
            // found is a separate list, so removing from rows while looping over it does not
            // disturb the loop.
            rows.remove(row);
        }
        return found.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the row's cache file in the mode the caller asks for, such as "r" or "w".
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
