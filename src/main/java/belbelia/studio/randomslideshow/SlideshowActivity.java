/*
 * Runs a full-screen slideshow of the album files, with optional background music. onCreate
 * collects the paths and starts two worker threads. runSlideshow walks orderQueue, a list of
 * indexes into filePaths, through two timed fade phases per image, and playMusicLoop steps through
 * musicOrder over app.selectedPaths. The UI thread steers both through shared flags: gestures set
 * paused, goingForward, goingBack and zoomed, the music buttons set musicCommand, and onDestroy
 * sets stopped, which every worker loop polls in order to end.
 */
package belbelia.studio.randomslideshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import belbelia.studio.mylib.BooleanListUtil;
import belbelia.studio.mylib.DensityTable;
import belbelia.studio.mylib.FileExtensionUtil;
import belbelia.studio.mylib.MediaFileLoader;

import org.apache.commons.lang3.time.StopWatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import uk.co.senab.photoview.PhotoView;

public class SlideshowActivity extends Activity {
    /**
     * Key of the String extra in a cancelled result Intent; the values set in this class are
     * "OutOfMemory" and "PathListNull".
     */
    public static String ERROR_EXTRA_KEY = "Error";
    Activity activity;
    SlideshowApp app;

    /**
     * Path of the image now on screen. The slideshow thread sets it, and the delete and zoom
     * gestures read it.
     */
    String currentPath;
    /**
     * Every file of every album in one list; orderQueue and the "(n/total)" label index into it.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Position in orderQueue. Going back from the first entry takes it to -1, which runSlideshow
     * clamps to 0.
     */
    int queueIndex = 0;
    ArrayList<Boolean> visitedFlags = new ArrayList<>();
    /**
     * Indexes into filePaths in showing order; fillOrderQueue only appends to it, so earlier
     * positions stay valid for going back.
     */
    ArrayList<Integer> orderQueue = new ArrayList<>();
    /**
     * Both animations are shared by every image; their durations are set again before each use.
     */
    final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    /**
     * These are written on the UI thread and polled by the worker threads, hence volatile.
     */
    volatile boolean goingForward = false, goingBack = false, paused = false, stopped = false, zoomed = false;
    /**
     * The two hint flags make each first-time toast show once. playMusicLoop clears
     * musicAvailable, and the slide-up thread reads it.
     */
    boolean suspendHinted = false, musicAvailable = true, overlayHinted = false;
    /**
     * Only state 0 allows sliding up and only state 2 allows sliding down, so a fling during a
     * slide is ignored.
     */
    int overlayState = 0; // 0: hidden, 1: sliding up, 2: shown, 3: sliding down
    /**
     * Measures show time for the timer limit. It starts with the slideshow thread and is suspended
     * while paused.
     */
    StopWatch elapsedTimer = new StopWatch();

    /**
     * Indexes into app.selectedPaths in playing order; musicIndex is the position in it.
     */
    ArrayList<Integer> musicOrder = new ArrayList<>();
    int musicIndex = 0;

    // 0: do nothing, 1: next, 2: previous, 3: pause, 4: continue
    volatile int musicCommand = 0;

    /**
     * Appends one round of track indexes to musicOrder without clearing it, so a repeat round
     * extends the list and musicIndex runs on into it. Random mode draws until each index is
     * picked once; for example, draws 1,1,0,2 give 1,0,2. Setting stopped mid-draw leaves a
     * partial round.
     */
    private void buildMusicOrder() {
        if (app.settings.isMusicRandom()) {
            ArrayList<Boolean> chosen = new ArrayList<>();
            for (String path : app.selectedPaths) chosen.add(false);
            while (!stopped) {
                int nextIndex = new Random().nextInt(app.selectedPaths.size());
                if (chosen.get(nextIndex)) continue;
                musicOrder.add(nextIndex);
                chosen.set(nextIndex, true);
                if (BooleanListUtil.allTrue(chosen)) break;
            }
        }
        else {
            for (int i = 0; i < app.selectedPaths.size(); i++)
                musicOrder.add(i);
        }
    }

    /**
     * Runs on its own thread until stopped, until a looping round starts no track or, without
     * looping, until the last track ends. An empty selection or disabled music sets
     * musicAvailable false, which also keeps the media panel from sliding in.
     */
    private void playMusicLoop() {
        if (app.selectedPaths.size() == 0 || !app.settings.isMusicEnabled()) {
            musicAvailable = false;
            return;
        }
        // Lets the hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        buildMusicOrder();
        final MediaPlayer player = new MediaPlayer();
        // Reset with each new round; it becomes true once any track of that round has started.
        boolean played = false;
        while (!stopped) {
            // Get current path
            if (musicIndex < 0) musicIndex = 0;
            // A Previous press on the first track leaves musicIndex at -1, and the clamp above
            // replays track 0. At the end of the order a non-looping run stops here, and so does a
            // looping one whose last round started no track; otherwise it appends a fresh round
            // so the get below stays in range.
            if (musicIndex == musicOrder.size())
                if (!app.settings.isMusicRepeat() || !played) break;
                else { played = false; buildMusicOrder(); }
            // Read once here, as the posted updates below may run after musicIndex has moved on.
            final int track = musicOrder.get(musicIndex);
            final String musicPath = app.selectedPaths.get(track);
            File mediaFile = new File(musicPath);
            // A missing file is skipped forward, even right after a Previous press.
            if (!mediaFile.exists()) {
                musicIndex++;
                continue;
            }

            // Start playing
            try {
                if (player.isPlaying()) player.stop();
                // reset() returns the player to its idle state, so setDataSource can be called
                // again for the next track.
                player.reset();
                player.setDataSource(musicPath);
                // prepare() is synchronous, and it blocks only this worker thread.
                player.prepare();
                player.start();
                played = true;
                // Clears the Next or Previous command that led here, so the new track is not
                // skipped at once.
                musicCommand = 0;
            }
            catch (IOException ex) {
                // A file that cannot be opened or prepared is skipped forward.
                musicIndex++;
                continue;
            }

            // Play until next
            while (!stopped) {
                // While the command stays 3, this pass repeats, calling pause each time and never
                // reaching the end check, so a paused track does not count as finished.
                if (musicCommand == 3) {
                    player.pause();
                    continue;
                }
                // This clears the command back to 0, so the next tap on the play/suspend button
                // sends a pause again.
                if (musicCommand == 4) {
                    player.start();
                    musicCommand = 0;
                    continue;
                }
                // Leaves on a finished track or on a Next/Previous command; the command is kept
                // for the switch below.
                if (!player.isPlaying() || (musicCommand == 1 || musicCommand == 2)) break;
                // Refreshes the title and position about every 100 ms. For example, track index 2
                // of 5 selected files shows "(3/5)".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop thread may already have stopped, reset or released the player
                        // when this runs; MediaPlayer then throws IllegalStateException, which is
                        // ignored.
                        try {
                            if (player.isPlaying()) {
                                TextView mediaTitle = findViewById(R.id.SsAct_tv_MusicPath);
                                String musicName = new File(musicPath).getName();
                                mediaTitle.setText(musicName + " (" + (track + 1) + "/" + app.selectedPaths.size() + ")");

                                TextView mediaLength = findViewById(R.id.SsAct_tv_MusicLength);
                                mediaLength.setText(formatDuration(player.getCurrentPosition()) + " / " +
                                        formatDuration(player.getDuration()));
                            }
                        } catch (IllegalStateException ex) {
                            // do nothing
                        }
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // do nothing
                }
            }

            // Determine next
            switch (musicCommand) {
                // 0 means the track ended by itself, so it moves on like Next. Previous can take
                // musicIndex to -1, which the top of the outer loop clamps.
                case 0:
                    musicIndex++;
                    break;
                case 1:
                    musicIndex++;
                    break;
                case 2:
                    musicIndex--;
                    break;
                // Commands 3 and 4 leave the index unchanged.
                default:
                    break;
            }
        }

        // Finish playing. stop() throws on a player that holds no started track; reset() below
        // stops a paused one.
        if (player.isPlaying()) player.stop();
        player.reset();
        // release() frees the native player, which cannot be used after this.
        player.release();
        // Hides the media panel once music ends, whether the order ran out or the activity is
        // stopping.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.SsAct_ll_MediaPlayer).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both timed phases of runSlideshow and the progress bar maximum use this value. Returning 0
     * removes the fade-out phase and its share of the bar.
     */
    final int getFadeDuration() {
        if (app.settings.isFadeDisabled()) return 0;
        return app.settings.getFadeTime();
    }

    /**
     * Turns milliseconds into mm:ss and drops partial seconds: 125900 gives 125 s, that is 2 min 5
     * s, "02:05". Minutes do not wrap into hours, so 3725000 gives "62:05".
     */
    private String formatDuration(int duration) {
        int totalSeconds = duration / 1000;
        int mins = totalSeconds / 60;
        int secs = totalSeconds - (mins * 60);
        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * Wires touch handling on the main image. A tap toggles pause, a horizontal fling steps
     * through images, an upward fling slides the media panel in and a downward fling asks to exit.
     * A long press offers deletion, and a pinch opens the zoomable PhotoView.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupGestures() {
        final ImageView iv = findViewById(R.id.SsAct_iv_Main);
        final PhotoView pv = findViewById(R.id.SsAct_pv);

        final FrameLayout frameLayout = findViewById(R.id.SsAct_fl_Main);
        final FrameLayout photoViewFrame = findViewById(R.id.SsAct_fl_PhotoView);

        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on ACTION_DOWN makes the view receive the rest of the gesture;
                // without it, fling and long press would never fire.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // do nothing
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The hint toast shows only on the first tap.
                if (!suspendHinted)
                    Toast.makeText(activity, getString(R.string.SsAct_t_Suspended), Toast.LENGTH_LONG).show();
                suspendHinted = true;

                // Toggles the flag that both slideshow phases poll; the indicator is updated at
                // once rather than at the next image.
                paused = !paused;
                findViewById(R.id.SsAct_v_StoppedIndicator).setVisibility(paused ? View.VISIBLE : View.GONE);
                return false;
            }

            @Override
            public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
                double distX, distY;
                distX = ev2.getX() - ev1.getX();
                distY = ev2.getY() - ev1.getY();
                // Only the slope matters: atan maps it to -90..90 degrees, so a fling with |dy| <
                // |dx| counts as horizontal. For example, dx -200 and dy 50 give about -14
                // degrees, a left fling that goes forward. A purely vertical fling has dx 0, an
                // infinite slope and ±90 degrees.
                double radians = Math.atan(distY / distX);
                double degrees = radians / Math.PI * 180;
                if (degrees > -45 && degrees < 45) {
                    // A right fling goes back and a left fling goes forward. Either one clears
                    // paused, so the running phase loop leaves its wait, sees the flag and breaks.
                    if (distX > 0) {
                        // going back
                        goingBack = true;
                        paused = false;
                    }
                    else {
                        // going forward
                        goingForward = true;
                        paused = false;
                    }
                }
                else if (distY < 0) {
                    // show mediaplayer
                    if (overlayState != 0) return false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // With no music, the panel stays hidden and overlayState stays 0.
                            if (!musicAvailable) return;
                            overlayState = 1;
                            final DensityTable densityTable = new DensityTable(activity);
                            final LinearLayout layout = findViewById(R.id.SsAct_ll_MediaPlayer);
                            // Steps the bottom margin from about -height toward positive values in
                            // steps of 4, converted by dpToPixels and posted to the UI thread
                            // about 1 ms apart. Setting stopped ends the steps early.
                            for (int t = layout.getHeight(); t >= -100 && !stopped; t -= 4) {
                                final int distance = densityTable.dpToPixels(t);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                                        params.bottomMargin = -distance;
                                        layout.setLayoutParams(params);
                                    }
                                });
                                try {
                                    Thread.sleep(1);
                                }
                                catch (InterruptedException ex) {
                                    // do nothing
                                }
                            }

                            // Final position
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                                    // Always lands at a 100 px bottom margin, wherever the stepped
                                    // loop stopped.
                                    params.bottomMargin = 100;
                                    layout.setLayoutParams(params);
                                }
                            });

                            // Only from this state can a downward fling on the panel hide it
                            // again.
                            overlayState = 2;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The overlay hint shows only the first time the panel opens.
                                    if (!overlayHinted) {
                                        Toast music_overlay_toast = Toast.makeText(activity, getString(R.string.SsAct_t_MediaPlayerOverlayShowing), Toast.LENGTH_LONG);
                                        music_overlay_toast.setGravity(Gravity.CENTER, 0, 0);
                                        music_overlay_toast.show();
                                    }
                                    overlayHinted = true;
                                }
                            });
                        }
                    }).start();
                }
                else {
                    // exit
                    new AlertDialog.Builder(activity).setMessage(getText(R.string.SidAct_a_Finish))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).setNegativeButton("Cancel", null).show();
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent ev) {
                // Pauses the show while the dialog is open, so the image stays on screen and
                // currentPath keeps naming the file in the message.
                paused = true;
                new AlertDialog.Builder(activity).setMessage(getString(R.string.SsAct_a_Delete) + "\n" + currentPath)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reads currentPath again when the user confirms; while the show
                                // stays paused it still names the file shown in the message.
                                File deleteFile = new File(currentPath);
                                boolean success = deleteFile.delete();
                                if (success) {
                                    Toast.makeText(activity, getString(R.string.SsAct_t_DeleteSuccess), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(activity, getString(R.string.SsAct_t_DeleteFail), Toast.LENGTH_SHORT).show();
                                }
                                paused = false;
                                // Moves past the deleted image. runSlideshow also skips files that
                                // no longer exist when it reaches them.
                                goingForward = true;
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel resumes without moving to another image.
                                paused = false;
                            }
                        }).show();
            }
        });

        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                // Pauses and marks zoomed, so the image loaders leave the main view hidden;
                // clickPhotoViewBackButton undoes all of this.
                paused = true;
                zoomed = true;
                frameLayout.setVisibility(View.GONE);
                photoViewFrame.setVisibility(View.VISIBLE);
                Uri imageUri = Uri.fromFile(new File(currentPath));

                // Loads the file again into the PhotoView, without the cache-skipping options and
                // screen-size override used in runSlideshow.
                if (app.settings.isUseGlide()) {
                    if (!stopped) {
                        Glide.with(activity).load(imageUri).into(pv);
                    }
                } else {
                    pv.setImageURI(imageUri);
                }

                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
                // do nothing
            }
        });

        // Each event is routed by its pointer count, so once a second finger is down, events go to
        // the scale detector, and single-finger events go to the gesture detector.
        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getPointerCount() > 1)
                    return scaleGestureDetector.onTouchEvent(motionEvent);
                else return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Handles flings on the media panel. Only a downward, non-horizontal fling acts, sliding the
     * panel out when it is fully shown (state 2).
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupMusicGestures() {
        final LinearLayout layout = findViewById(R.id.SsAct_ll_MediaPlayer);
        GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public void onShowPress(MotionEvent e) {
                // do nothing
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) { return false; }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

            @Override
            public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
                double distX, distY;
                distX = ev2.getX() - ev1.getX();
                distY = ev2.getY() - ev1.getY();
                double radians = Math.atan(distY / distX);
                double degrees = radians / Math.PI * 180;
                if (degrees > -45 && degrees < 45) {
                    if (distX > 0) {
                        // nothing
                    }
                    else if (distX == 0) {
                        // nothing
                    }
                    else {
                        // nothing
                    }
                }
                else if (distY < 0) {
                    // do nothing
                }
                else {
                    // hide mediaplayer
                    if (overlayState != 2) return false;
                    // Reverses the slide-up: the margin steps from -100 dp down to -height, then
                    // lands at -height px. overlayState returns to 0, so an upward fling on the
                    // image can show the panel again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            overlayState = 3;
                            final LinearLayout layout = findViewById(R.id.SsAct_ll_MediaPlayer);
                            final DensityTable densityTable = new DensityTable(activity);
                            for (int t = 100; t <= layout.getHeight() && !stopped; t += 4) {
                                final int distance = densityTable.dpToPixels(t);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                                        params.bottomMargin = -distance;
                                        layout.setLayoutParams(params);
                                    }
                                });
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException ex) {
                                    // do nothing
                                }
                            }

                            // Final position
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                                    params.bottomMargin = -layout.getHeight();
                                    layout.setLayoutParams(params);
                                }
                            });

                            overlayState = 0;
                        }
                    }).start();
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // do nothing
            }
        });

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Binds the panel buttons to the musicCommand values that playMusicLoop reads, then starts
     * that loop on its own thread; onCreate calls it last.
     */
    private void setupMusicButtons() {
        setupMusicGestures();
        findViewById(R.id.SsAct_iv_MusicPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Previous and Next also show the suspend icon, because playMusicLoop starts the
                // chosen track playing and clears the command.
                musicCommand = 2;
                ((ImageView) findViewById(R.id.SsAct_iv_MusicPlaySuspend)).setImageResource(R.drawable.icon_music_suspend);
            }
        });
        findViewById(R.id.SsAct_iv_MusicPlaySuspend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an idle command (0) becomes a pause. Any other value, including a pending
                // pause from onStop, becomes a resume request.
                if (musicCommand == 0) {
                    musicCommand = 3;
                    // pause, so play
                    ((ImageView) findViewById(R.id.SsAct_iv_MusicPlaySuspend)).setImageResource(R.drawable.icon_music_play);
                }
                else {
                    musicCommand = 4;
                    // play, so pause
                    ((ImageView) findViewById(R.id.SsAct_iv_MusicPlaySuspend)).setImageResource(R.drawable.icon_music_suspend);
                }
            }
        });
        findViewById(R.id.SsAct_iv_MusicNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                musicCommand = 1;
                ((ImageView) findViewById(R.id.SsAct_iv_MusicPlaySuspend)).setImageResource(R.drawable.icon_music_suspend);
            }
        });
        findViewById(R.id.SsAct_tv_MusicOverlay_Finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Music runs on its own thread, apart from the slideshow thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                playMusicLoop();
            }
        }).start();
    }

    /**
     * Main loop of the slideshow thread. Each pass shows orderQueue[queueIndex] in two timed
     * phases: fade plus extra time, then fade. It returns when stopped or no file is left, and
     * leaves the loop when a non-looping queue is used up. Swipes end the current phase early,
     * and the direction flags decide which way queueIndex moves.
     */
    private void runSlideshow() throws InterruptedException {
        while (true) {
            // Going back from the first entry lands here; clearing goingBack makes later skips of
            // missing files move forward.
            if (queueIndex < 0) {
                queueIndex = 0;
                goingBack = false;
            }
            if (orderQueue.size() == 0) fillOrderQueue();
            if (queueIndex >= orderQueue.size()) { // queue ended ahead
                // fillOrderQueue appends, so queueIndex stays valid. It adds either a full round
                // (in order or a permutation) or, for random with duplicates allowed, a single
                // index. In that last mode a non-repeating show ends after one image, and a
                // repeating one grows by one entry per image.
                if (!app.settings.isRepeat()) break;
                else fillOrderQueue();
            }
            final int index = orderQueue.get(queueIndex);

            // finish if no file exists
            for (int i = 0; i < filePaths.size(); i++) {
                // The scan runs on every pass, so a show whose files have all disappeared ends at
                // its next image.
                File checkFile = new File(filePaths.get(i));
                if (!checkFile.exists()) {
                    if (i == filePaths.size() - 1) {
                        finish();
                        return;
                    }
                    continue;
                }
                break;
            }

            File imgFile = new File(filePaths.get(index));

            // check if index exists
            if (!imgFile.exists()) {
                // A vanished file is skipped in the current direction without showing anything.
                if (goingBack) queueIndex--;
                else queueIndex++;
                continue;
            }

            // The gestures read this path, so it is set only for a file that exists.
            currentPath = filePaths.get(index);
            final String name;
            if (app.settings.isShowFullPath()) name = imgFile.getPath();
            else name = imgFile.getName();

            final TextView tv = findViewById(R.id.SsAct_tv_Filename);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setTextSize(14);
                    // The label counts by position in filePaths, not in the queue: index 4 of 10
                    // shows "(5/10)".
                    tv.setText("(" + (index + 1) + "/" + filePaths.size() + "): " + name);
                    tv.setTextColor(app.settings.getTextColor());
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.SsAct_v_StoppedIndicator).setVisibility(paused ? View.VISIBLE : View.GONE);
                }
            });

            final ImageView iv = findViewById(R.id.SsAct_iv_Main);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The screen size in pixels becomes the Glide override, so images are loaded at about
            // the display size.
            final int width = size.x;
            final int height = size.y;

            final Uri imageUri = Uri.fromFile(imgFile);
            String originalPath = imgFile.getPath();
            String extension = FileExtensionUtil.getFileExtension(originalPath);
            // GIFs go straight into the view with Glide's cross-fade, so ImageLoadTarget's fade-in
            // is not used for them; every other file goes through ImageLoadRunnable.
            if (app.settings.isUseGlide() && (extension != null && extension.equals("gif"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!stopped) {
                            Glide.with(activity).load(imageUri)
                                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(width, height))
                                    .transition(DrawableTransitionOptions.withCrossFade(getFadeDuration()))
                                    .into(iv);
                        }
                        if (!zoomed) iv.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                runOnUiThread(new ImageLoadRunnable(this, imageUri, width, height, iv));
            }

            // reset since entered
            goingForward = false;
            goingBack = false;

            final ProgressBar bar = findViewById(R.id.SsAct_pb);
            // slide time, not total
            bar.setMax((getFadeDuration() * 2) + app.settings.getImageShownTime());

            // Fade-in
            final StopWatch fadeInTimer = new StopWatch();
            fadeInTimer.start();

            // Fading in, infinite loop
            while (true) {
                // With fading off, getFadeDuration is 0, so this phase lasts only the extra time.
                if (fadeInTimer.getTime() >= getFadeDuration() + app.settings.getImageShownTime()) {
                    break;
                }

                // stop
                if (stopped) return;

                // A swipe ends this phase at once. The fade-out phase then also ends on its first
                // pass, because the flags stay set until the next image.
                if (goingForward || goingBack) break;

                // Any running animation is cleared while paused. The isSuspended() checks make
                // suspend() run once when the pause starts and resume() once after it, not on every
                // 5 ms pass.
                while (paused && !stopped) { // wait while paused
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iv.clearAnimation();
                        }
                    });
                    if (!elapsedTimer.isSuspended()) elapsedTimer.suspend();
                    if (!fadeInTimer.isSuspended()) fadeInTimer.suspend();
                    Thread.sleep(5);
                }
                // Called on every pass, about each 5 ms, so the timer limit can end the show in
                // the middle of an image.
                updateTimer();
                if (elapsedTimer.isSuspended()) elapsedTimer.resume();
                if (fadeInTimer.isSuspended()) fadeInTimer.resume();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bar.setProgress((int) fadeInTimer.getTime());
                        } catch (RuntimeException ex) {
                            // nothing
                        }
                    }
                });
                Thread.sleep(5);
            }

            fadeInTimer.stop();

            // The fade-out animation runs alongside the second phase, which lasts getFadeDuration.
            if (!app.settings.isFadeDisabled()) {
                // The shared animation takes the current fade time, so a changed setting applies
                // from the next image on.
                fadeOutAnimation.setDuration(getFadeDuration());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv.startAnimation(fadeOutAnimation);
                    }
                });
            }

            final StopWatch fadeOutTimer = new StopWatch();
            fadeOutTimer.start();

            // Fading out, infinite loop
            while (true) {
                if (fadeOutTimer.getTime() >= getFadeDuration()) {
                    break;
                }

                // stop
                if (stopped) return;

                if (goingForward || goingBack) break;

                while (paused && !stopped) { // wait while paused
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iv.clearAnimation();
                        }
                    });
                    if (!elapsedTimer.isSuspended()) elapsedTimer.suspend();
                    if (!fadeOutTimer.isSuspended()) fadeOutTimer.suspend();
                    Thread.sleep(5);
                }
                updateTimer();
                if (elapsedTimer.isSuspended()) elapsedTimer.resume();
                if (fadeOutTimer.isSuspended()) fadeOutTimer.resume();
                // Offsets by the whole first phase so the bar fills on from where it stopped. For
                // example, 200 ms into the fade-out, with fade 500 and shown 3000, gives 3700.
                final int progress = (int) fadeOutTimer.getTime() + getFadeDuration() + app.settings.getImageShownTime();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setProgress(progress);
                    }
                });
                Thread.sleep(5);
            }

            fadeOutTimer.stop();

            // With fading on, the old image is cleared and hidden before the next load; with
            // fading off, it stays until the next image replaces it.
            if (!app.settings.isFadeDisabled()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv.clearAnimation();
                        iv.setImageDrawable(null);
                        iv.setVisibility(View.GONE);
                    }
                });
            }

            // The direction flag from a swipe, or else forward, decides the next entry; going back
            // from 0 gives -1, which the top of the loop clamps.
            if (goingBack) queueIndex--;
            else queueIndex++;
        } // while ends
    }

    /**
     * Closes the zoom view. It clears zoomed and paused and shows the main frame again. It also
     * moves the media panel to a -2000 px margin and resets overlayState to 0, so an upward fling
     * can show the panel again.
     */
    public void clickPhotoViewBackButton(View view) {
        zoomed = false;
        final FrameLayout mainFrame = findViewById(R.id.SsAct_fl_Main);
        final FrameLayout pvFrame = findViewById(R.id.SsAct_fl_PhotoView);
        mainFrame.setVisibility(View.VISIBLE);
        pvFrame.setVisibility(View.GONE);
        paused = false;
        findViewById(R.id.SsAct_v_StoppedIndicator).setVisibility(paused ? View.VISIBLE : View.GONE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout layout = findViewById(R.id.SsAct_ll_MediaPlayer);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
                params.bottomMargin = -2000;
                layout.setLayoutParams(params);
            }
        });

        overlayState = 0;
    }

    /**
     * Appends one batch of filePaths indexes to orderQueue, chosen by the settings: a full
     * permutation, a single random index that may repeat, or 0..n-1 in order. A null permutation
     * or an OutOfMemoryError finishes the activity with RESULT_CANCELED; only the latter adds the
     * "OutOfMemory" extra.
     */
    public void fillOrderQueue() {
        if (app.settings.isRandom()) {
            if (app.settings.isProhibitDuplicate()) {
                ArrayList<Integer> permutation = randomPermutation();
                if (permutation == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                try {
                    orderQueue.addAll(permutation);
                } catch (OutOfMemoryError ex) {
                    Intent noteIntent = new Intent();
                    noteIntent.putExtra(ERROR_EXTRA_KEY, "OutOfMemory");
                    setResult(RESULT_CANCELED, noteIntent);
                    finish();
                }
            }
            else {
                Random r = new Random();
                int index = r.nextInt(filePaths.size());
                orderQueue.add(index);
            }
        }
        else {
            for (int i = 0; i < filePaths.size(); i++)
                orderQueue.add(i);
        }
    }

    /**
     * Builds a random order of all filePaths indexes by drawing until each index has been hit
     * once. For example, with 3 files, draws 2,2,0,2,1 give [2,0,1]. Repeats grow more frequent as
     * the list fills. It returns null if stopped is set before it completes.
     */
    public ArrayList<Integer> randomPermutation() {
        ArrayList<Integer> result = new ArrayList<>();
        ArrayList<Boolean> chosen = new ArrayList<>();
        for (String path : filePaths) chosen.add(false);
        while (!stopped) {
            int nextIndex = new Random().nextInt(filePaths.size());
            if (chosen.get(nextIndex)) continue;
            result.add(nextIndex);
            chosen.set(nextIndex, true);
            boolean pass = true;
            for (Boolean f : chosen)
                if (!f) { pass = false; break; }
            if (pass) return result;
        }
        return null;
    }

    /**
     * Shows the remaining time as hh:mm:ss and finishes with RESULT_OK once it drops below zero.
     * When the timer is enabled but hidden, the limit still ends the show and only the text
     * update is skipped.
     */
    public void updateTimer() {
        if (app.settings.isTimerEnabled()) {
            // 60L makes the product long, so large minute counts cannot overflow int. Example: 2
            // minutes with elapsedTimer.getTime() at 5000 gives 115000, that is 115 s, shown as
            // "00:01:55".
            final long millis = (app.settings.getTimerMinutes() * 60L * 1000L) - elapsedTimer.getTime();
            final long seconds = millis / 1000;
            if (millis < 0) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            if (!app.settings.isShowTimer()) return;
            // For example, 3725 s gives 1 hour with 125 s left, then 2 minutes and 5 seconds,
            // shown as "01:02:05".
            final long hours = seconds / 3600;
            final long remainMinutes = seconds - 3600 * hours;
            final long minutes = remainMinutes / 60;
            final long remainSeconds = remainMinutes % 60;
            final TextView tv = findViewById(R.id.SsAct_tv_Timer);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv.setTextSize(14);
                    tv.setText(String.format(Locale.US, "%02d", hours) + ":" +
                            String.format(Locale.US, "%02d", minutes) + ":" +
                            String.format(Locale.US, "%02d", remainSeconds));
                    tv.setTextColor(app.settings.getTextColor());
                }
            });
        }
    }

    /**
     * Reports RESULT_OK, the same code the slideshow thread sets for a normal end.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    /**
     * Builds filePaths from every album, shows the overlays the settings enable, wires the
     * gestures, then starts the slideshow thread and the music thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this; // To put this as an argument in several parts
        app = (SlideshowApp) getApplication();

        // Hides the status and navigation bars and lays the content out behind them, for a
        // full-screen show.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

        setContentView(R.layout.activity_slideshow);

        findViewById(R.id.SsAct_RootLL).setBackgroundColor(app.settings.getBackgroundColor());

        // Keeps the display awake while the show runs; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ArrayList<MediaFileLoader.MediaFolder> albums = app.getAlbums();
        try {
            // A null album list or a null file list makes this loop throw NullPointerException.
            // That is reported back as RESULT_CANCELED with the "PathListNull" extra.
            for (MediaFileLoader.MediaFolder mf : albums) {
                filePaths.addAll(mf.files);
            }
        } catch (NullPointerException ex) {
            Intent noteIntent = new Intent();
            noteIntent.putExtra(ERROR_EXTRA_KEY, "PathListNull");
            setResult(RESULT_CANCELED, noteIntent);
            finish();
        }
        for (int i = 0; i < filePaths.size(); i++)
            visitedFlags.add(false);

        if (app.settings.isShowProgressBar())
            findViewById(R.id.SsAct_pb).setVisibility(View.VISIBLE);

        if (app.settings.isShowFilename())
            findViewById(R.id.SsAct_tv_Filename).setVisibility(View.VISIBLE);

        // Timer needs two conditions: must be enabled, must be visible
        if (app.settings.isTimerEnabled() & app.settings.isShowTimer())
            findViewById(R.id.SsAct_tv_Timer).setVisibility(View.VISIBLE);

        setupGestures();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // elapsedTimer starts together with the slideshow, so the limit counts show
                    // time. A normal return reports RESULT_OK. Any exception thrown out of
                    // runSlideshow, including InterruptedException from its sleeps, reports
                    // RESULT_CANCELED.
                    elapsedTimer.start();
                    runSlideshow();
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception ex) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }).start();

        setupMusicButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting stopped is what ends the slideshow, music and panel-slide loops, since each one
        // polls the flag.
        stopped = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        // Pauses music when the activity leaves the screen. Because the command is now 3, the next
        // tap on the play/suspend button sends 4 and resumes.
        musicCommand = 3;
        ((ImageView) findViewById(R.id.SsAct_iv_MusicPlaySuspend)).setImageResource(R.drawable.icon_music_play);
        super.onStop();
    }
}
