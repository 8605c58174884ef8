/*
 * Lets the user browse folders on external storage and return one folder that directly holds an
 * image file. onCreate starts at the list of storage roots. showDirectory then rebuilds the whole
 * list each time: tapping a folder row, tapping the "./" row or pressing back calls it again with
 * a child or parent path. It keeps atRoot and currentPath up to date. The back key uses them to
 * decide between closing with RESULT_CANCELED and going up one level, and the finish menu item
 * scans currentPath for images before returning it under SELECTED_DIRS.
 */
package belbelia.studio.randomslideshow;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import belbelia.studio.mylib.MediaFileLoader;
import belbelia.studio.mylib.StringArrayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DirExplorerActivity extends AppCompatActivity {
    /**INTENTEXTRA keys**/
    public static String SELECTED_DIRS = "SelectedDirs";

    /**
     * True while the root list is shown. onKeyDown reads it to choose between finishing and going
     * up one level.
     */
    boolean atRoot = true;
    /**
     * Folder now listed, or null on the root list. onKeyDown takes its parent, and the finish item
     * scans it for pictures.
     */
    String currentPath = null;

    /**
     * create a divider which each view is separated with
     *
     * @return View
     */
    private View createDivider() {
        View divider = new View(this);
        // The divider is full width and one pixel high, placed after every row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(Color.BLACK);
        return divider;
    }

    /**
     * The toolbar up arrow cancels the whole picker, unlike the back key, which goes up one folder
     * first.
     */
    @Override
    public boolean onSupportNavigateUp() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
    }

    public void showDirectory(String dirPath) {
        LinearLayout fileContainer = (LinearLayout) findViewById(R.id.DeAct_ll_Main);
        // Every call replaces all rows, so the list never mixes entries from two folders.
        fileContainer.removeAllViews();

        // The null check comes first so isOutsideStorageRoots never sees null. A parent such as
        // "/storage" does not contain "/storage/sdcard", so going up from a root lands back on the
        // root list. currentPath is cleared, so the finish item returns no folder from here.
        if (dirPath == null || isOutsideStorageRoots(dirPath)) {
            ((TextView) findViewById(R.id.DeAct_tv_nowShownDirPath)).setText("Path: root");
            currentPath = null;

            // The roots are recomputed on each visit. Tapping a root row shows that root's
            // folders.
            ArrayList<String> roots = getStorageRoots();

            for (final String root : roots) {
                TextView tv = new TextView(this);
                tv.setText(root);

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDirectory(root);
                    }
                });

                fileContainer.addView(tv);
                fileContainer.addView(createDivider());
            }

            // Set only after the rows are built. From here the back key finishes the activity
            // instead of going up.
            atRoot = true;
            return;
        }

        currentPath = dirPath;
        atRoot = false;

        ((TextView) findViewById(R.id.DeAct_tv_nowShownDirPath)).setText("Path: " + dirPath);

        //Hierarchical TextView
        TextView hie_Prev = new TextView(this);
        // The "./" row goes to the parent folder. For a top-level path such as "/", getParent
        // returns null, which also shows the root list.
        hie_Prev.setText("./");

        hie_Prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File parents = new File(dirPath);
                showDirectory(parents.getParent());
            }
        });
        fileContainer.addView(hie_Prev);
        fileContainer.addView(createDivider());

        ArrayList<File> dirs = new ArrayList<>();
        File base_Dir = new File(dirPath);

        // listFiles returns null when the path cannot be listed as a directory. The "./" row has
        // already been added, so the user can still go back up.
        if (base_Dir.listFiles() == null) {
            return;
        }

        // Only subfolders become rows. Files are never shown here; they matter only to the finish
        // item.
        for (File f : base_Dir.listFiles()) {
            if (f.isDirectory()) {
                dirs.add(f);
            }
        }

        // Rows appear in ascending case-insensitive name order; see FileNameComparator.
        Collections.sort(dirs, new FileNameComparator());

        for (final File f : dirs) {
            TextView tv_file = new TextView(this);
            tv_file.setText(f.getName());

            tv_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full child path is passed, so the path label and currentPath always hold
                    // absolute paths.
                    showDirectory(f.getPath());
                }
            });

            fileContainer.addView(tv_file);
            fileContainer.addView(createDivider());
        }
    }

    /**
     * Get external storage root paths
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ArrayList<String> getStorageRoots() {
        // getExternalFilesDirs returns one app-specific folder per storage volume. Each root is
        // taken from it by cutting the path just before "/Android".
        ArrayList<String> roots = new ArrayList<>();
        File[] paths;

        // getExternalFilesDirs exists only from KitKat on. On older systems the call throws
        // NoSuchMethodError, and only the primary external storage is offered.
        try {
            paths = getExternalFilesDirs(null);
        } catch (NoSuchMethodError e) {
            // Fall back to the primary external storage
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            roots.add(rootPath);
            return roots;
        }

        if (paths == null) {
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            roots.add(rootPath);
            return roots;
        }

        for (File path : paths) {
            // An entry is null when its storage volume is not available, so that volume is
            // skipped.
            if (path == null) {
                continue;
            }

            //Path is like "/storage/sdcard/Android/data/name.of.app/files"
            String fullPath = path.getPath();
            // For "/storage/sdcard/Android/data/name.of.app/files", indexOf("Android") is 16, so
            // substring(0, 15) gives "/storage/sdcard".
            String rootPath = fullPath.substring(0, fullPath.indexOf("Android") - 1);
            roots.add(rootPath);
        }

        return roots;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isOutsideStorageRoots(String path) {
        // The roots are fetched again on each call, so a volume that appears or disappears is
        // reflected at once.
        ArrayList<String> roots = getStorageRoots();

        for (String root : roots) {
            // The test is substring containment, not a prefix check. "/storage/sdcard/DCIM"
            // contains "/storage/sdcard" and counts as inside, while "/storage" does not and
            // counts as outside.
            if (path.contains(root)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dir_explorer);

        /**
         * Initialize Toolbar
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.DeAct_tb);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setTitle(getString(R.string.DeAct_tb_Title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /**
         * Initialize AdMob
         */
        AdView adv = (AdView) findViewById(R.id.DeAct_Adv);
        AdRequest adr = new AdRequest.Builder().build();
        adv.loadAd(adr);

        // A null path makes showDirectory take its root-list branch, so browsing always begins at
        // the storage roots.
        showDirectory(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dir_explorer, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the root list cancels the picker. Anywhere else it shows the parent, and the
        // parent of a root falls outside every root, which returns to the root list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (atRoot) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                File parents = new File(currentPath);
                showDirectory(parents.getParent());
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.DirExplorerActivity_Menu_FinishButton) {
            // A folder is accepted only if at least one direct non-folder child has an extension
            // in MediaFileLoader.imageExtensions. Subfolders are not searched.
            boolean hasPicture = false;

            if (currentPath != null) {
                File[] files = (new File(currentPath)).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.isDirectory()) {
                            String filePath = f.getPath();
                            if (filePath.contains(".")) {
                                // The extension is the text after the last dot, and only when that
                                // dot is not the final character. "/x/a.jpg" gives "jpg", and
                                // "/x/name." is skipped.
                                if (filePath.lastIndexOf(".") != filePath.length() - 1) {
                                    String extension = filePath.substring(filePath.lastIndexOf(".") + 1);

                                    if (StringArrayUtil.containsString(extension, MediaFileLoader.imageExtensions)) {
                                        hasPicture = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // On the root list currentPath is null, so hasPicture stays false and the dialog below
            // is shown.
            if (hasPicture) {
                Intent intent = new Intent();
                intent.putExtra(SELECTED_DIRS, currentPath);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
            }

            // The activity stays open after this dialog, so the user can pick another folder.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.DeAct_a_NotFindingPictures))
                    .setPositiveButton("OK", null)
                    .show();
        }

        //noinspection SimplifiableIfStatement
        return super.onOptionsItemSelected(item);
    }

    private class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            // Negating rhs-versus-lhs gives the same sign as lhs-versus-rhs, so the order is
            // ascending and ignores case. For "beta" against "Alpha",
            // "Alpha".compareToIgnoreCase("beta") is negative, and negated it puts "beta" after
            // "Alpha".
            return -1 * rhs.getName().compareToIgnoreCase(lhs.getName());
        }
    }
}
