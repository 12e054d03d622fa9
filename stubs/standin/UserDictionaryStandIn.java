/*
 * Stand-in for the system's user dictionary provider (authority user_dictionary), which the
 * Android host here does not have: it keeps the words in memory. Insert, query and delete work
 * on its rows; a query or delete takes no selection (all rows).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.UserDictionary.Words;

import java.util.ArrayList;
import java.util.List;

/**
 * Insert copies the values, stamps the next id counting from 1 and appends the row; query returns
 * every row in the asked columns, and delete empties the list.
 */
public class UserDictionaryStandIn extends ContentProvider {
    private static final String[] COLUMNS = {
            Words._ID, Words.WORD, Words.FREQUENCY, Words.LOCALE, Words.APP_ID, Words.SHORTCUT };

    private final List<ContentValues> mRows = new ArrayList<>();
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(Words._ID, mNextId);
        mRows.add(row);
        return ContentUris.withAppendedId(uri, mNextId++);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        noSelection(selection);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : mRows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        noSelection(selection);
        int deleted = mRows.size();
        mRows.clear();
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw here, while the system provider updates rows.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static void noSelection(String selection) {
        if (selection != null) {
            throw new UnsupportedOperationException("selection: " + selection);
        }
    }
}
