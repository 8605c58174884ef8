/*
 * Application object that keeps state shared between the activities: a SettingsStore created in
 * onCreate, the current album list and a list of selected paths. sortAlbums orders the albums by
 * path and then asks each album to sort its own files.
 */
package belbelia.studio.randomslideshow;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import belbelia.studio.mylib.MediaFileLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SlideshowApp extends Application {
    public SettingsStore settings;
    /**
     * Null until setAlbums is called. sortAlbums does nothing while it is null.
     */
    private ArrayList<MediaFileLoader.MediaFolder> albums = null;
    public ArrayList<String> selectedPaths = new ArrayList<String>();

    public ArrayList<MediaFileLoader.MediaFolder> getAlbums() {
        return albums;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext so the extra dex files load before onCreate
        // or any activity runs.
        MultiDex.install(this);
    }

    public void setAlbums(ArrayList<MediaFileLoader.MediaFolder> albums) {
        this.albums = albums;
    }

    public void sortAlbums(boolean reverse) {
        if(albums==null) {
            return;
        }
        try {
            // Sorts in place the very list passed to setAlbums, so any holder of that list sees
            // the new order.
            Collections.sort(albums, new NameComparator());
            for(MediaFileLoader.MediaFolder album:albums) {
                album.sortFiles(reverse);
            }
        } catch(Exception e) {
            //Sorting failures are ignored
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SelectImageDirectoryActivity reads this store through app.settings to filter folders by
        // file count.
        settings = new SettingsStore(getApplicationContext());
    }

    private class NameComparator implements Comparator<MediaFileLoader.MediaFolder> {
        @Override
        public int compare(MediaFileLoader.MediaFolder lhs, MediaFileLoader.MediaFolder rhs) {
            // Compares full paths ignoring case, so "/a/B" sorts before "/a/c".
            return lhs.getPath().compareToIgnoreCase(rhs.getPath());
        }
    }
}
