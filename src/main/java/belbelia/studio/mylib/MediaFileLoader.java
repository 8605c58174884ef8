/*
 * Gathers image and audio file paths, from the platform media store or from one directory on disk,
 * and groups them into MediaFolder objects keyed by parent directory. The store-based loaders
 * query through the activity's ContentResolver, read each row's file path, keep only paths whose
 * extension appears in the matching extension array, and bucket each path under its parent folder.
 * Folder lists come back sorted by path, ignoring case. A single image's thumbnail is found by
 * looking up its media store id from its path.
 */
package belbelia.studio.mylib;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaFileLoader {
    /**
     * Compared with exact, case-sensitive equality by StringArrayUtil.containsString.
     */
    public static String[] imageExtensions=new String[]{
            "bmp",
            "jpg",
            "jpeg",
            "png",
            "gif",
            "BMP",
            "JPG",
            "JPEG",
            "PNG",
            "GIF",
    };
    public static String[] audioExtensions=new String[]{
            "wav",
            "mp3",
            "flac",
    };

    /**
     * Supplies the ContentResolver for every media store query.
     */
    Activity activity;

    public MediaFileLoader(Activity activity) {
        this.activity=activity;
    }
    /**
     * Returns null when the query throws SecurityException or yields no cursor, and an empty list
     * when no row passes the extension filter. Files inside each folder stay in cursor order.
     */
    public ArrayList<MediaFolder> loadImageFolders() {
        Cursor cursor;
        ContentResolver contentResolver=activity.getContentResolver();
        Uri collection;
        try {
            collection=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor=contentResolver.query(collection,null,null,null,null);
        } catch(SecurityException e) {
            return null;
        }
        if(cursor==null) return null;

        ArrayList<MediaFolder> folders=new ArrayList<MediaFolder>();

        if(cursor!=null && cursor.moveToFirst()) {
            do {
                int pathColumn=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String imagePath=cursor.getString(pathColumn);
                String imageExtension=FileExtensionUtil.getFileExtension(imagePath);
                // A null extension matches nothing, so such rows are skipped too; continue inside
                // a do-while still reaches the moveToNext condition.
                if(!StringArrayUtil.containsString(imageExtension,MediaFileLoader.imageExtensions)) continue;

                File file=new File(imagePath);
                String folderPath=file.getParent();
                boolean shouldCreateFolder=true;
                // Linear search for a folder with the same parent path ignoring case, so "/a/Pics"
                // and "/a/pics" share one entry; cost grows with rows times folders.
                for(int i=0;i<folders.size();i++) {
                    if(folderPath.equalsIgnoreCase(folders.get(i).path)) {
                        folders.get(i).files.add(imagePath);
                        shouldCreateFolder=false;
                        break;
                    }
                }
                if(folders.size()==0 || shouldCreateFolder) {
                    MediaFolder folder=new MediaFolder();
                    folder.path=folderPath;
                    folder.files.add(imagePath);
                    folders.add(folder);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();

        Collections.sort(folders,new FolderNameComparator());

        return folders;
    }
    /**
     * Reads the disk directly rather than the media store and keeps only direct, non-directory
     * children with an image extension, in listFiles order. Returns null when the folder does not
     * exist or cannot be listed.
     */
    public MediaFolder loadFolder(String folderPath) {
        MediaFolder folder=new MediaFolder();
        folder.path=folderPath;

        File folderRef=new File(folderPath);
        if(!folderRef.exists() || folderRef.listFiles()==null) return null;

        for(File file:folderRef.listFiles()) {
            if(file.isDirectory()) continue;
            String filePath=file.getPath();
            String imageExtension=FileExtensionUtil.getFileExtension(filePath);
            if(!StringArrayUtil.containsString(imageExtension,MediaFileLoader.imageExtensions)) continue;

            folder.files.add(filePath);
        }

        return folder;
    }
    /**
     * Same query, filtering and grouping as loadImageFolders, but with audioExtensions as the
     * filter.
     */
    public ArrayList<MediaFolder> loadAudioFolders() {
        Cursor cursor;
        ContentResolver contentResolver=activity.getContentResolver();
        Uri collection;
        try {
            collection=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cursor=contentResolver.query(collection,null,null,null,null);
        } catch(SecurityException e) {
            return null;
        }
        if(cursor==null) return null;

        ArrayList<MediaFolder> folders=new ArrayList<MediaFolder>();

        if(cursor!=null && cursor.moveToFirst()) {
            do {
                int pathColumn=cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String audioPath=cursor.getString(pathColumn);
                String audioExtension=FileExtensionUtil.getFileExtension(audioPath);
                if(!StringArrayUtil.containsString(audioExtension,MediaFileLoader.audioExtensions)) continue;

                File file=new File(audioPath);
                String folderPath=file.getParent();
                boolean shouldCreateFolder=true;
                for(int i=0;i<folders.size();i++) {
                    if(folderPath.equalsIgnoreCase(folders.get(i).path)) {
                        folders.get(i).files.add(audioPath);
                        shouldCreateFolder=false;
                        break;
                    }
                }
                if(folders.size()==0 || shouldCreateFolder) {
                    MediaFolder folder=new MediaFolder();
                    folder.path=folderPath;
                    folder.files.add(audioPath);
                    folders.add(folder);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();

        Collections.sort(folders,new FolderNameComparator());

        // Unlike image folders, each audio folder's paths end up in ascending, case-sensitive
        // String order.
        for(MediaFolder folder:folders) folder.sortFiles(false);

        return folders;
    }
    /**
     * Finds the media store row whose DATA column equals imagePath, takes the first match's _ID
     * and asks for the MINI_KIND thumbnail. Returns null when no row matches or on
     * OutOfMemoryError or NullPointerException; finally closes the cursor on every path out.
     */
    public Bitmap loadThumbnail(String imagePath) {
        Cursor cursor=null;
        try {
            ContentResolver contentResolver=activity.getContentResolver();
            Uri collection=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursor=contentResolver.query(collection,null,MediaStore.Images.Media.DATA+" = ?",new String[]{imagePath},null);
            Bitmap thumbnail=null;
            if(cursor!=null && cursor.moveToFirst()) {
                int idColumn=cursor.getColumnIndex(MediaStore.Images.Media._ID);
                long id=cursor.getLong(idColumn);
                thumbnail=MediaStore.Images.Thumbnails.getThumbnail(contentResolver,id,MediaStore.Images.Thumbnails.MINI_KIND,null);
            }

            return thumbnail;
        } catch(OutOfMemoryError | NullPointerException e) {
            return null;
        } finally {
            if(cursor!=null) cursor.close();
        }
    }
    /**
     * Orders folders by full path ignoring case, so "/b/x" sorts after "/A/y".
     */
    private class FolderNameComparator implements Comparator<MediaFolder> {
        @Override
        public int compare(MediaFolder o1,MediaFolder o2) {
            return o1.path.compareToIgnoreCase(o2.path);
        }
    }

    /**
     * Inner, non-static class, so instances exist only through a MediaFileLoader, whose loaders
     * set the private path field directly.
     */
    public class MediaFolder {
        public ArrayList<String> files=new ArrayList<String>();

        public int getFileCount() {
            return files.size();
        }
        private String path;
        /**
         * Returns the last path segment, so "/sdcard/DCIM/Camera" gives "Camera"; null for a null
         * or empty path.
         */
        public String getName() {
            if(path==null || path.length()==0) return null;
            try {
                File pathRef=new File(path);
                return pathRef.getName();
            } catch(Exception e) {
                return null;
            }
        }
        public String getPath() {
            return path;
        }
        /**
         * Sorts in place, ascending by default or descending when reverse is true.
         */
        public void sortFiles(boolean reverse) {
            if(files==null) return;
            if(!reverse) Collections.sort(files);
            else Collections.sort(files,Collections.reverseOrder());
        }
    }
}
