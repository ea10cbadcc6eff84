/*
 * Answers queries with a single DATA column of file paths, where row id n holds paths[n-1].
 * register() creates the provider under the given authorities and sets its paths. query() returns
 * every path when there is no selection, only the matching row for the selection "_id=?", and
 * nothing for any other selection. It does not override openFile, so opening a stream fails and a
 * reader must take the path instead.
 */
package nl.calsato.imagereceiver.intentimagereceiver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** The media store's image rows by _id, with their paths; like a document's provider, it opens no stream. */
public class MediaRows extends ContentProvider {
    private String[] paths;

    /**
     * authorities may list several names separated by ';', so one provider can answer both the
     * media store and the media documents authority.
     */
    static void register(String authorities, String... paths) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authorities;
        Robolectric.buildContentProvider(MediaRows.class).create(info).get().paths = paths;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        // Ids start at 1, so a query for _id 2 returns paths[1].
        for (int id = 1; id <= paths.length; id++) {
            // The selection must equal "_id=?" exactly; any other selection string yields an empty
            // cursor.
            if (selection == null || ("_id=?".equals(selection) && selectionArgs[0].equals(String.valueOf(id)))) {
                rows.addRow(new Object[]{paths[id - 1]});
            }
        }
        return rows;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
