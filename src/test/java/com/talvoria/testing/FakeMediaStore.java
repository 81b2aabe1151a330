package com.talvoria.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's MediaStore for tests: video rows (bucket id, bucket name, file path) answered for
 * the columns asked, filtered by the gallery's "bucket_display_name = ? And bucket_id = ?".
 * A row with a fourth value is an image, answered only for the images uri.
 */
public class FakeMediaStore extends ContentProvider {
    private static final List<Object[]> rows = new ArrayList<>();

    public static void install(Object[]... videoRows) {
        rows.clear();
        for (Object[] row : videoRows) {
            rows.add(row);
        }
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            if (uri.getPathSegments().contains("images") != (row.length > 3)) {
                continue;
            }
            if (selectionArgs != null && !(row[1].equals(selectionArgs[0]) && String.valueOf(row[0]).equals(selectionArgs[1]))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    case "bucket_id": values[c] = row[0]; break;
                    case "bucket_display_name": values[c] = row[1]; break;
                    case "_data": values[c] = row[2]; break;
                    default: values[c] = i + 1;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Answers the scan a camera intent's file uri asks for with no content uri, so the file uri stays. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return new Bundle();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
