/*
 * Shows the image folders found by MediaFileLoader as tappable cards and returns the chosen folder
 * paths, joined by ";", under SELECTED_DIRS. onCreate starts a worker thread that runs
 * loadDirectories. That method filters folders by the settings' minimum file count and builds one
 * frame per album off the UI thread. When loadThumbnails is set, it starts one more thread per
 * frame to load up to three thumbnails, then posts the frames to the screen with runOnUiThread.
 * albums, selected and selectableViews share indexes: frame i toggles selected[i], and the
 * complete item maps each true entry back to albums[i]. The volatile cancelled flag, set in
 * onDestroy, stops the threads from building or posting more work.
 */
package belbelia.studio.randomslideshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import belbelia.studio.mylib.DensityTable;
import belbelia.studio.mylib.MediaFileLoader;

import java.util.ArrayList;

public class SelectImageDirectoryActivity extends AppCompatActivity {
    /**
     * Result extra key. Its value is one string of folder paths, each followed by ";", for example
     * "/a;/b;".
     */
    public static String SELECTED_DIRS = "SelectedDirs";

    /**
     * Assigned in onCreate before the loader thread starts, so loadDirectories can read
     * app.settings.
     */
    SlideshowApp app;
    /**
     * When false, frames get only the name and path, and no thumbnail threads are started.
     */
    public boolean loadThumbnails = true;

    /**
     * Volatile so that the UI thread's write in onDestroy is seen by the loader and thumbnail
     * threads without a lock.
     */
    volatile boolean cancelled = false;

    /**
     * Folders that passed the filter. Index i here matches index i in selected and the i-th frame
     * built.
     */
    ArrayList<MediaFileLoader.MediaFolder> albums = new ArrayList<MediaFileLoader.MediaFolder>();

    /**
     * Frames built on the worker thread and waiting to be attached in one UI-thread batch.
     */
    ArrayList<LinearLayout> directoryViews = new ArrayList<LinearLayout>();
    /**
     * The same frames, guarded by the monitor of selected so that select-all sees a list in step
     * with selected.
     */
    ArrayList<LinearLayout> selectableViews = new ArrayList<LinearLayout>();
    /**
     * One flag per album index, added as false when its frame is built.
     */
    ArrayList<Boolean> selected = new ArrayList<Boolean>();

    /**
     * Gives the inner classes and Runnables a Context for views and dialogs, where "this" would be
     * the anonymous object.
     */
    final Activity activity = this;

    @Override
    public boolean onSupportNavigateUp() {
        // No result is set, so the caller receives the default RESULT_CANCELED.
        finish();
        return true;
    }

    /**
     * Runs on the worker thread started in onCreate. Views are created here, but each change to
     * what is on screen is posted with runOnUiThread.
     */
    public void loadDirectories() {
        MediaFileLoader mfl = new MediaFileLoader(this);

        // The folder scan runs on this worker thread, so a slow scan does not block the UI.
        ArrayList<MediaFileLoader.MediaFolder> imageFolders=mfl.loadImageFolders();

        // A null or empty list means no image folders were found. The dialog cannot be cancelled,
        // and its OK button closes the activity.
        if(imageFolders==null || imageFolders.isEmpty()) {
            //No images
            final LinearLayout ll_Loading = (LinearLayout)findViewById(R.id.SidAct_ll_Loading);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No dialog once the activity is gone.
                    if(cancelled) return;
                    ll_Loading.setVisibility(View.GONE);
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.SidAct_a_NoImages))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            });
            return;
        }

        for(MediaFileLoader.MediaFolder folder:imageFolders) {
            if(app.settings.isEnableSelectPicturesFilter()) {
                //Add only if it fulfills the conditions specified in settings
                if(folder.getFileCount()>=app.settings.getPicturesFilterLowerLimit()) {
                    albums.add(folder);
                }
            } else {
                albums.add(folder);
            }
        }

        //Show views
        for(int i=0;i<albums.size();i++) {
            // Checked once per album, so frame building stops soon after the activity is
            // destroyed.
            if(cancelled) {
                break;
            }

            //Make frame
            final LinearLayout ll_frame = new LinearLayout(activity);
            ll_frame.setOrientation(LinearLayout.VERTICAL);
            // setBackground needs API 16, so older systems use the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                ll_frame.setBackground(getResources().getDrawable(R.drawable.shape_mainactivity_frame));
            } else {
                //noinspection deprecation
                ll_frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_mainactivity_frame));
            }
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            DensityTable dt = new DensityTable(activity);
            llp.setMargins(
                    0,
                    0,
                    0,
                    dt.dpPixelsFloat[10]);
            ll_frame.setPadding(
                    dt.dpPixelsFloat[8],
                    dt.dpPixelsFloat[8],
                    dt.dpPixelsFloat[8],
                    dt.dpPixelsFloat[8]);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                // Elevation exists only from Lollipop on, so older systems get a flat frame.
                ll_frame.setElevation(dt.dpPixelsFloat[5]);
            }

            ll_frame.setLayoutParams(llp);
            // Added under the same lock select-all uses, so that loop never sees selected while it
            // is growing.
            synchronized (selected) {
                selected.add(false);
            }

            // A fixed copy of i for the click listener and the thumbnail thread, which run after
            // the loop has moved on.
            final int index = i;
            ll_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the flag. Grey marks a selected frame and white an unselected
                    // one, and the plain color replaces the frame drawable.
                    if (selected.get(index)) {
                        selected.set(index, false);
                        ll_frame.setBackgroundColor(Color.WHITE);
                    } else {
                        selected.set(index, true);
                        ll_frame.setBackgroundColor(Color.parseColor("#a9a9a9"));
                    }
                }
            });

            //Album name
            TextView tv_name = new TextView(activity);
            // The title shows the folder name and its file count, for example "Camera (12)".
            tv_name.setText(albums.get(i).getName() + " (" + albums.get(i).files.size() + ")");
            tv_name.setTextSize(24.0f);
            tv_name.setTypeface(Typeface.DEFAULT_BOLD);
            ll_frame.addView(tv_name);

            //Album path
            TextView tv_path = new TextView(activity);
            tv_path.setText(albums.get(i).getPath());
            tv_path.setTextSize(14.0f);
            ll_frame.addView(tv_path);

            //Album thumbnail
            if(loadThumbnails) {
                // One thread per album loads the thumbnails of the first three files in its list,
                // as many as the folder has.
                Thread thumbThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The strip is created on the worker thread but configured and filled on
                        // the UI thread. It is attached to the frame only after all loads finish.
                        final LinearLayout lL_Thumbnail = new LinearLayout(activity);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lL_Thumbnail.setOrientation(LinearLayout.HORIZONTAL);
                            }
                        });

                        Display display = getWindowManager().getDefaultDisplay();
                        Point windowSize = new Point();
                        display.getSize(windowSize);

                        // Each thumbnail gets a third of this width. With a 1080-pixel-wide screen
                        // and a table value of 60, maxWidth is 1020 and each image is 340 wide.
                        final int maxWidth = windowSize.x - new DensityTable(activity).dpPixelsFloat[20];

                        MediaFileLoader thumbnailLoader = new MediaFileLoader(activity);
                        try {
                            // Decoding happens on this worker thread. Only the finished bitmap is
                            // handed to the UI thread.
                            final Bitmap bmp = thumbnailLoader.loadThumbnail(albums.get(index).files.get(0));
                            if (bmp != null) {
                                //show bitmap
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView iv = new ImageView(activity);
                                        try {
                                            iv.setImageBitmap(bmp);
                                        } catch(RuntimeException re) {
                                            //NO OP
                                        }
                                        lL_Thumbnail.addView(iv);

                                        // getLayoutParams is non-null only because addView has
                                        // just given the ImageView default LinearLayout params, so
                                        // this must come after addView.
                                        ViewGroup.LayoutParams params = iv.getLayoutParams();
                                        params.width = maxWidth / 3;
                                        // The height keeps the bitmap's aspect ratio at a width of
                                        // maxWidth/3. A 400x300 bitmap with maxWidth 1020 becomes
                                        // 340 wide and 300*1020/400/3 = 255 high.
                                        params.height = (int) ((float) bmp.getHeight() * (float) maxWidth / (float) bmp.getWidth() / 3.0f);
                                        iv.setLayoutParams(params);
                                    }
                                });
                            }

                            // Checking between loads keeps the work after onDestroy to the bitmap
                            // that was already decoding.
                            if(cancelled) {
                                //It's possible that exit from this activity while picture is loading.
                                return;
                            }

                            // The second and third thumbnails are loaded only when the folder has
                            // that many files.
                            if (albums.get(index).files.size() >= 2) {
                                final Bitmap bmp2 = thumbnailLoader.loadThumbnail(albums.get(index).files.get(1));
                                if (bmp2 != null) {
                                    //show bitmap
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ImageView iv = new ImageView(activity);
                                            try {
                                                iv.setImageBitmap(bmp2);
                                            } catch(RuntimeException re) {
                                                //NO OP
                                            }
                                            lL_Thumbnail.addView(iv);

                                            ViewGroup.LayoutParams params = iv.getLayoutParams();
                                            params.width = maxWidth / 3;
                                            params.height = (int) ((float) bmp2.getHeight() * (float) maxWidth / (float) bmp2.getWidth() / 3.0f);
                                            iv.setLayoutParams(params);
                                        }
                                    });
                                }
                            }

                            if(cancelled) {
                                //It's possible that exit from this activity while pictures is loading.
                                return;
                            }

                            if (albums.get(index).files.size() >= 3) {
                                final Bitmap bmp3 = thumbnailLoader.loadThumbnail(albums.get(index).files.get(2));
                                if (bmp3 != null) {
                                    //show bitmap
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ImageView iv = new ImageView(activity);
                                            try {
                                                iv.setImageBitmap(bmp3);
                                            } catch(RuntimeException re) {
                                                //NO OP
                                            }
                                            lL_Thumbnail.addView(iv);

                                            ViewGroup.LayoutParams params = iv.getLayoutParams();
                                            params.width = maxWidth / 3;
                                            params.height = (int) ((float) bmp3.getHeight() * (float) maxWidth / (float) bmp3.getWidth() / 3.0f);
                                            iv.setLayoutParams(params);
                                        }
                                    });
                                }
                            }

                            if(cancelled) {
                                //It's possible that exit from this activity while pictures is loading.
                                return;
                            }

                        } catch (OutOfMemoryError oom) {
                            return;//Too much operations for creating bitmap
                        }

                        // Attached last, so all three images posted earlier are already inside the
                        // strip when it appears.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_frame.addView(lL_Thumbnail);
                            }
                        });
                    }
                });
                // Returning here leaves loadDirectories, so this frame and later ones are not
                // added, and the posts that attach frames and hide the loading view do not run.
                try {
                    thumbThread.start();
                } catch (OutOfMemoryError oom) {
                    //Too much operations for creating bitmap
                    return;
                }
            }

            // Added under the lock so select-all can safely iterate selectableViews while this
            // thread is still adding frames.
            synchronized (selected) {
                selectableViews.add(ll_frame);
            }
            directoryViews.add(ll_frame);
        }

        // Nothing is posted to the UI once the activity is destroyed.
        if(cancelled) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All frames are added in one UI-thread post, so the cards appear together after
                // building ends. Thumbnails may fill in later.
                for (int i = 0; i < directoryViews.size(); i++) {
                    ((LinearLayout) findViewById(R.id.SidAct_ll_Directories)).addView(directoryViews.get(i));
                }
            }
        });

        if(cancelled) {
            return;
        }

        // The loading view is hidden only after the post that adds the frames has been queued.
        final LinearLayout ll_Loading = (LinearLayout)findViewById(R.id.SidAct_ll_Loading);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_Loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image_directory);

        // Set before the loader thread is started below, which reads app.settings.
        app = (SlideshowApp)getApplication();

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.SidAct_tb);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.SidAct_tb_Title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /**
         * Initialize AdMob
         */
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");
        AdView adv = (AdView) findViewById(R.id.SidAct_adv);
        AdRequest adr = new AdRequest.Builder().build();
        adv.loadAd(adr);


        //Load directories
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadDirectories();
            }
        });
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_image_directory_activity, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy. Running threads see it at their next check and stop building
        // or posting.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.SelectImageDirectoryActivity_Menu_Complete) {
            // Each selected album's path is followed by ";", so two picks give "/a;/b;" with a
            // trailing semicolon.
            String dirs = "";
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i)) {
                    dirs += albums.get(i).getPath() + ";";
                }
            }

            // Empty when nothing is selected or no frames exist yet. The dialog keeps the activity
            // open.
            if (dirs.isEmpty()) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.SidAct_a_NoSelect))
                        .setPositiveButton("OK", null)
                        .show();
                return true;
            }

            Intent intent = new Intent();
            intent.putExtra(SELECTED_DIRS, dirs);
            setResult(Activity.RESULT_OK, intent);
            // There is no return here, so control still reaches the select-all check and
            // super.onOptionsItemSelected.
            finish();
        }

        if (id == R.id.SelectImageDirectoryActivity_Menu_SelectAll) {
            // Select all marks every frame built so far. Tapping a frame afterwards deselects it.
            // The loader thread adds to both lists under the same lock.
            synchronized (selected) {
                for (LinearLayout frame : selectableViews) {
                    frame.setBackgroundColor(Color.parseColor("#a9a9a9"));
                }
                for (int i = 0; i < selected.size(); i++) {
                    selected.set(i, true);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
