// Stand-in for the device's media store (authority "media"), which Robolectric does not have: it answers the
// images and audio queries of MediaFileLoader from the files that really lie under external storage.
package belbelia.studio.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("bmp", "jpg", "jpeg", "png", "gif", "webp");
    private static final List<String> AUDIO = Arrays.asList("wav", "mp3", "flac", "ogg", "m4a", "aac");

    @Override
    public boolean onCreate() {
        return true;
    }

    private static List<String> extensions(Uri uri) {
        return uri.getPathSegments().contains("audio") ? AUDIO : IMAGES;
    }

    /** Media files under external storage, in a fixed order, so that a file's index is its _id. */
    private static List<File> files(List<String> extensions) {
        List<File> found = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), extensions, found);
        return found;
    }

    private static void walk(File dir, List<String> extensions, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName().toLowerCase(Locale.ROOT);
            if (child.isDirectory()) walk(child, extensions, found);
            else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1))) found.add(child);
        }
    }

    /**
     * Projection and sortOrder are ignored, only _ID and DATA come back, and any non-null
     * selection just matches the path against selectionArgs[0]; the real media store runs the
     * selection as an SQL WHERE clause.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        List<File> files = files(extensions(uri));
        for (int id = 0; id < files.size(); id++) {
            String path = files.get(id).getPath();
            if (selection == null || path.equals(selectionArgs[0])) cursor.addRow(new Object[]{id, path});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return extensions(uri) == AUDIO ? "audio/*" : "image/*";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> files = files(extensions(uri));
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id >= files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(id), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Nothing is stored, unlike the real media store: insert gives null, and delete and update
     * report zero rows.
     */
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
