/*
 * Lets the user browse device storage and pick one file. showDirectory rebuilds the list container
 * on each call, showing either the storage roots or a "./" entry followed by one directory's
 * folders and then its files. Tapping a folder or "./" calls showDirectory again, while tapping a
 * file hands its path to the caller through finishWithPath. The fields currentPath and
 * atStorageRoot record what is on screen, so the back key can climb one level or close the screen.
 */
package belbelia.studio.mylib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectFileActivityLib extends AppCompatActivity {
    /**
     * Row text size in sp; it also sets the icon width and height.
     */
    int textSize=24;
    /**
     * Computed once when the object is built: 24 - 8 gives 16 sp for the path header.
     */
    int titleSize=textSize-8;
    /**
     * Last real directory shown; left unchanged while the root list is up, and onKeyDown reads it
     * only when atStorageRoot is false.
     */
    String currentPath="";
    boolean atStorageRoot=false;

    /**
     * Ascending by name ignoring case: comparing b to a and negating flips the order back, so
     * "apple" comes before "Banana".
     */
    private class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return b.getName().compareToIgnoreCase(a.getName()) * -1;
        }
    }
    private View createDivider() {
        View dividerView = new View(this);
        // Full width and one pixel high.
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        dividerView.setBackgroundColor(Color.BLACK);
        return dividerView;
    }
    /**
     * The toolbar up arrow uses onBackPressed rather than the directory climbing in onKeyDown,
     * then reports RESULT_CANCELED.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        setResult(RESULT_CANCELED);
        return true;
    }
    /**
     * Returns the chosen path under the extra key "SelectedPath" with RESULT_OK, then closes the
     * screen.
     */
    public void finishWithPath(File selectedItem) {
        Intent resultIntent=new Intent();
        resultIntent.putExtra("SelectedPath",selectedItem.getPath());
        setResult(RESULT_OK,resultIntent);

        finish();
    }
    /**
     * A null path, or one containing none of the storage roots, shows the root list; climbing
     * above a root ends up here.
     */
    public void showDirectory(String path) {
        final LinearLayout listContainer=(LinearLayout)findViewById(ViewIds.listContainer);

        listContainer.removeAllViews();

        TextView pathView=(TextView)findViewById(ViewIds.pathView);
        pathView.setTextSize(titleSize);
        pathView.setTextColor(Color.WHITE);

        // Example: with root "/storage/emulated/0", the parent "/storage/emulated" contains no
        // root, so the root list appears.
        if(path==null || isOutsideStorageRoots(path)) {
            pathView.setText("<Storage Root>");
            atStorageRoot=true;

            for(String storageRoot:getStorageRoots()) {
                TextView dirItemView=new TextView(this);
                dirItemView.setText(storageRoot);
                dirItemView.setTextSize(textSize);
                dirItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // storageRoot is a fresh variable on each pass, so every row opens its own
                        // root.
                        showDirectory(storageRoot);
                    }
                });
                listContainer.addView(dirItemView);
                listContainer.addView(createDivider());
            }
        } else {
            // Recorded only for real directories, so onKeyDown can find the parent.
            currentPath=path;
            pathView.setText(path);
            atStorageRoot=false;

            {
                TextView dirItemView=new TextView(this);
                dirItemView.setText("./");
                dirItemView.setTextSize(textSize);
                dirItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Opens the parent, the same step the back key takes; above a root this
                        // lands on the root list.
                        File currentDir=new File(path);
                        showDirectory(currentDir.getParent());
                    }
                });
                listContainer.addView(dirItemView);
                listContainer.addView(createDivider());
            }
            File currentDir=new File(path);
            ArrayList<File> files=new ArrayList<File>();
            ArrayList<File> dirs=new ArrayList<File>();
            // listFiles gives null for a folder that cannot be read or is gone; it then lists
            // nothing.
            File[] listed=currentDir.listFiles();
            if(listed!=null) for(File file:listed) {
                if(file.isDirectory()) dirs.add(file);
                else files.add(file);
            }
            // Each group is sorted by name, ignoring case.
            Collections.sort(dirs,new FileNameComparator());
            Collections.sort(files,new FileNameComparator());
            // Directories first, then files
            ArrayList<File> entries=new ArrayList<File>();
            entries.addAll(dirs);
            entries.addAll(files);

            for(final File entry:entries) {

                {
                    LinearLayout row=new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    listContainer.addView(row);
                    listContainer.addView(createDivider());

                    {
                        ImageView imageView= new ImageView(this);
                        imageView.setImageResource(entry.isFile() ? FileIconIds.fileIcon : FileIconIds.folderIcon);
                        row.addView(imageView);
                        // Non-null only because addView on the row just gave the icon LinearLayout
                        // params; reading them before that would give null.
                        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)imageView.getLayoutParams();
                        // The icon is a square of textSize sp in pixels, truncated: 24 sp at
                        // scaledDensity 2 gives 48 px.
                        params.width=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,textSize,getResources().getDisplayMetrics());
                        params.height=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,textSize,getResources().getDisplayMetrics());
                        // A raw pixel count, not scaled by density.
                        params.rightMargin=15;
                        imageView.setLayoutParams(params);
                    }

                    {
                        TextView dirItemView=new TextView(this);
                        dirItemView.setText(entry.getName());
                        dirItemView.setTextSize(textSize);
                        row.addView(dirItemView);
                    }

                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // isFile is checked at tap time; anything that is not a plain file is
                            // opened as a directory.
                            if(entry.isFile()) finishWithPath(entry);
                            else showDirectory(entry.getPath());
                        }
                    });
                }
            }
        }
    }
    /**
     * Cuts each app-specific files path at "Android", dropping the slash before it, so
     * "/storage/emulated/0/Android/data/app/files" becomes "/storage/emulated/0". Falls back to
     * the primary external storage directory when getExternalFilesDirs gives null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public ArrayList<String> getStorageRoots() {
        ArrayList<String> storageRoots=new ArrayList<String>();

        File[] files=getExternalFilesDirs(null);

        if(files==null) {
            storageRoots.add(Environment.getExternalStorageDirectory().getPath());
            return storageRoots;
        }
        else for(File file:files) {
            // An entry is null while its storage volume is unmounted or removed.
            if(file==null) continue;
            String rootPath=file.getPath();
            rootPath=rootPath.substring(0,rootPath.indexOf("Android")-1);
            storageRoots.add(rootPath);
        }

        return storageRoots;
    }
    /**
     * A substring test: a path containing any root anywhere counts as inside. The roots are
     * queried again on every call.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isOutsideStorageRoots(String path) {
        ArrayList<String> storageRoots=getStorageRoots();

        for(String storageRoot:storageRoots) {
            if(path.contains(storageRoot)) return false;
        }

        return true;
    }

    /**
     * Opens on the list of storage roots.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLayout);
        showDirectory(null);
    }

    /**
     * Back on the root list closes the screen; anywhere else it shows the parent of currentPath.
     * The back key is consumed either way, and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            if(atStorageRoot) finish();
            else {
                File currentDir=new File(currentPath);
                showDirectory(currentDir.getParent());
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
