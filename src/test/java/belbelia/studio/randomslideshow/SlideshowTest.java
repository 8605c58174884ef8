/*
 * Runs SlideshowActivity end to end. Each test writes settings into the shared SettingsStore and
 * creates files. launchFrom then stores the folder as the previous selection, presses
 * previous-folders and Start in a fresh MainActivity, and builds the slideshow from the recorded
 * intent. Waiting uses SelectionTest.await, which polls with a 5 s limit while draining the main
 * looper. Tests read package-visible fields such as queueIndex, orderQueue, currentPath,
 * musicIndex and musicCommand. Tests whose show would keep running set stopped to true before
 * returning.
 */
package belbelia.studio.randomslideshow;

import static belbelia.studio.randomslideshow.SelectionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    private final SettingsStore settings = ((SlideshowApp) RuntimeEnvironment.getApplication()).settings;
    private final File storage = Environment.getExternalStorageDirectory();

    /** Starts MainActivity, chooses the folder as the previous selection, presses Start and returns the started slideshow. */
    private SlideshowActivity startFrom(File dir, String... deleteBeforeStart) {
        return launchFrom(dir, deleteBeforeStart).get();
    }

    private ActivityController<SlideshowActivity> launchFrom(File dir, String... deleteBeforeStart) {
        // The trailing ";" matches the format the folder pickers return.
        settings.setLastSelectedDirs(dir + ";");
        MainActivity main = start();
        main.findViewById(R.id.MainAct_b_SelectPreviousDirs).performClick();
        // Files are deleted after the folder's pictures were loaded but before Start, so the show
        // meets files that have vanished.
        for (String name : deleteBeforeStart) new File(dir, name).delete();
        main.findViewById(R.id.MainAct_b_StartSlideshow).performClick();
        return launch(main, SlideshowActivity.class);
    }

    /** Runs the show to its end, collecting each filename line shown. */
    private static List<String> runToEnd(SlideshowActivity show) throws Exception {
        List<String> lines = new ArrayList<>();
        TextView name = show.findViewById(R.id.SsAct_tv_Filename);
        // The line is recorded only when it changes and is not empty, so one picture shown twice
        // in a row counts once. Polling ends when the show finishes.
        await(() -> {
            String line = name.getText().toString();
            if (!line.isEmpty() && (lines.isEmpty() || !lines.get(lines.size() - 1).equals(line))) lines.add(line);
            return show.isFinishing();
        });
        return lines;
    }

    @Test
    public void sequentialShowRunsInAlbumOrderAndEndsWithOk() throws Exception {
        File dir = touch(new File(storage, "Show"), "a.png", "b.png", "c.png");
        settings.setRandom(false);
        settings.setRepeat(false);
        // 500 ms per picture with fading off keeps three pictures well inside await's 5 s limit.
        settings.setImageShownTime(500);
        settings.setFadeDisabled(true);
        settings.setShowFilename(true);
        settings.setTextColor(0xFFFF0000);
        settings.setBackgroundColor(0xFF0000FF);
        SlideshowActivity show = startFrom(dir);
        assertEquals(View.VISIBLE, show.findViewById(R.id.SsAct_tv_Filename).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.SsAct_pb).getVisibility());

        // Each line reads "(index/total): name", in the order the files sort in the folder.
        assertEquals(Arrays.asList("(1/3): a.png", "(2/3): b.png", "(3/3): c.png"), runToEnd(show));
        assertEquals(0xFFFF0000, ((TextView) show.findViewById(R.id.SsAct_tv_Filename)).getCurrentTextColor());
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
    }

    @Test
    public void randomWithoutDuplicatesShowsEachFileOnceAndSkipsMissingFiles() throws Exception {
        File dir = touch(new File(storage, "Rnd"), "1.jpg", "2.jpg", "3.jpg", "4.jpg");
        settings.setRandom(true);
        settings.setProhibitDuplicate(true);
        settings.setRepeat(false);
        settings.setImageShownTime(500);
        settings.setFadeDisabled(true);
        // 3.jpg is deleted before Start, so only three pictures are shown.
        SlideshowActivity show = startFrom(dir, "3.jpg");
        List<String> lines = runToEnd(show);
        assertEquals(3, lines.size());
        // Cutting from ':' drops the counter, so distinctness compares file names only.
        assertEquals(3, lines.stream().map(l -> l.substring(l.indexOf(':'))).distinct().count());
        assertFalse(lines.stream().anyMatch(l -> l.endsWith("3.jpg")));
    }

    @Test
    public void slideLoadsItsImageWithFadeAndProgressBar() throws Exception {
        File dir = new File(storage, "Real");
        dir.mkdirs();
        // A real 4x4 PNG of type TYPE_INT_RGB is written so decoding yields a drawable.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", new File(dir, "r.png"));
        settings.setRepeat(true);
        settings.setFadeDisabled(false);
        settings.setFadeTime(300);
        settings.setImageShownTime(2000);
        settings.setShowProgressBar(true);
        SlideshowActivity show = startFrom(dir);
        android.widget.ImageView image = show.findViewById(R.id.SsAct_iv_Main);
        await(() -> image.getDrawable() != null);
        assertTrue(show.fadeInAnimation.hasStarted());
        assertEquals(300, show.fadeInAnimation.getDuration());
        android.widget.ProgressBar bar = show.findViewById(R.id.SsAct_pb);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With 2000 ms shown and a 300 ms fade, the bar's maximum is 2600.
        assertEquals(2600, bar.getMax());
        show.stopped = true;
    }

    @Test
    public void plainRandomDrawsOneFileAtATimeAndKeepsGoing() throws Exception {
        File dir = touch(new File(storage, "Draw"), "x.jpg", "y.jpg");
        settings.setRandom(true);
        settings.setProhibitDuplicate(false);
        settings.setRepeat(true);
        settings.setImageShownTime(50);
        settings.setFadeDisabled(true);
        SlideshowActivity show = startFrom(dir);
        // At 50 ms per picture, this waits until five pictures have been drawn.
        await(() -> show.queueIndex >= 5);
        assertFalse(show.isFinishing());
        // The queue grows at most one entry past the current index, so pictures are drawn one at a
        // time and not shuffled up front.
        assertTrue(show.orderQueue.size() <= show.queueIndex + 1);
        // Queue entries are picture indices, 0 or 1 for two files.
        assertTrue(show.orderQueue.stream().allMatch(i -> i == 0 || i == 1));
        show.stopped = true;
    }

    @Test
    public void errorResultsReachMainActivity() throws Exception {
        MainActivity main = start();
        // Start with no selection shows a dialog instead of opening the show.
        main.findViewById(R.id.MainAct_b_StartSlideshow).performClick();
        assertEquals(main.getString(R.string.MainAct_a_NullSelectedDirs), dialogMessage());

        ((SlideshowApp) main.getApplication()).setAlbums(null);
        SlideshowActivity show = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        assertTrue(show.isFinishing());
        assertEquals("PathListNull", shadowOf(show).getResultIntent().getStringExtra(SlideshowActivity.ERROR_EXTRA_KEY));

        Intent oom = new Intent().putExtra(SlideshowActivity.ERROR_EXTRA_KEY, "OutOfMemory");
        // Request code 2 is used to deliver a slideshow result. An "OutOfMemory" error maps to its
        // own message.
        main.onActivityResult(2, Activity.RESULT_CANCELED, oom);
        assertEquals(main.getString(R.string.MainAct_a_OutOfMemoryError_Message), dialogMessage());
    }

    private static void gesture(View v, float... xy) {
        long t = android.os.SystemClock.uptimeMillis();
        // xy holds x,y pairs. The first pair is DOWN, the last is UP and any between are MOVE, 10
        // ms apart, so two equal pairs make a tap.
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
    }

    /** A two-finger event whose fingers lie the given distance apart. */
    private static MotionEvent pinch(int action, float span) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            // Both fingers sit on y 300, spaced symmetrically around x 300. A span of 200 puts
            // them at 200 and 400.
            coords[i].x = 300 + (i == 0 ? -span : span) / 2;
            coords[i].y = 300;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // Builds one event carrying both pointers, with pointer count 2.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Long-presses the picture and confirms the delete dialog, returning its message. */
    private static String deleteByLongPress(View image) {
        // DOWN with no UP, then idling the looper for 2 s, lets the long-press timeout fire.
        image.dispatchTouchEvent(MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 300, 300, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        String message = dialogMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    @Test
    public void gesturesPauseSkipDeleteZoomAndAskToFinish() throws Exception {
        File dir = touch(new File(storage, "Gest"), "a.png", "b.png");
        settings.setRandom(false);
        settings.setRepeat(true);
        settings.setImageShownTime(60000);
        settings.setFadeDisabled(true);
        SlideshowActivity show = startFrom(dir);
        View image = show.findViewById(R.id.SsAct_iv_Main);
        TextView name = show.findViewById(R.id.SsAct_tv_Filename);
        await(() -> name.getText().toString().equals("(1/2): a.png"));

        // A tap toggles the paused indicator on, and a second tap hides it again.
        gesture(image, 300, 300, 300, 300);
        assertEquals(View.VISIBLE, show.findViewById(R.id.SsAct_v_StoppedIndicator).getVisibility());
        gesture(image, 300, 300, 300, 300);
        assertEquals(View.GONE, show.findViewById(R.id.SsAct_v_StoppedIndicator).getVisibility());

        // A leftward swipe from 500 to 200 moves to the next picture. The rightward one afterwards
        // moves back.
        gesture(image, 500, 300, 400, 302, 300, 304, 200, 306);
        await(() -> name.getText().toString().equals("(2/2): b.png"));
        gesture(image, 200, 300, 300, 302, 400, 304, 500, 306);
        await(() -> name.getText().toString().equals("(1/2): a.png"));

        // The delete dialog's message ends with the file's full path, and confirming it removes
        // the file.
        assertTrue(deleteByLongPress(image).endsWith(new File(dir, "a.png").getPath()));
        assertFalse(new File(dir, "a.png").exists());
        await(() -> name.getText().toString().equals("(2/2): b.png"));

        // Second finger down, with pointer index 1 encoded in the action bits. Spreading from 200
        // to 500 apart then opens the zoom view.
        image.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        image.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 500));
        assertEquals(View.VISIBLE, show.findViewById(R.id.SsAct_fl_PhotoView).getVisibility());
        // Passed null as the view. Afterwards the main frame is visible again and the zoom view is
        // gone.
        show.clickPhotoViewBackButton(null);
        assertEquals(View.VISIBLE, show.findViewById(R.id.SsAct_fl_Main).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.SsAct_fl_PhotoView).getVisibility());

        // A downward swipe asks whether to finish, and confirming it ends the show.
        gesture(image, 300, 100, 302, 200, 304, 300, 306, 400);
        assertEquals(show.getString(R.string.SidAct_a_Finish), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(show.isFinishing());
    }

    @Test
    public void timerEndsTheShow() throws Exception {
        File dir = touch(new File(storage, "Timed"), "a.png");
        settings.setRepeat(true);
        settings.setTimerEnabled(true);
        settings.setShowTimer(true);
        settings.setTimerMinutes(1);
        SlideshowActivity show = startFrom(dir);
        TextView timer = show.findViewById(R.id.SsAct_tv_Timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Waits until the one-minute timer text begins "00:00:5".
        await(() -> timer.getText().toString().startsWith("00:00:5"));
        show.stopped = true;

        settings.setShowTimer(false);
        // With the timer enabled at 0 minutes, the show ends with OK in under a second even though
        // repeat is on.
        settings.setTimerMinutes(0);
        SlideshowActivity hidden = startFrom(dir);
        assertEquals(View.GONE, hidden.findViewById(R.id.SsAct_tv_Timer).getVisibility());
        runToEnd(hidden);
        assertTrue(hidden.elapsedTimer.getTime() < 1000);
        assertEquals(Activity.RESULT_OK, shadowOf(hidden).getResultCode());
        hidden.stopped = true;
    }

    @Test
    public void leavingAPausedShowEndsIt() throws Exception {
        settings.setImageShownTime(60000);
        ActivityController<SlideshowActivity> controller = launchFrom(touch(new File(storage, "Paused"), "a.png"));
        SlideshowActivity show = controller.get();
        await(() -> show.currentPath != null);
        gesture(show.findViewById(R.id.SsAct_iv_Main), 300, 300, 300, 300);
        assertTrue(show.paused);
        // Pausing, stopping and destroying a paused show makes it finish.
        controller.pause().stop().destroy();
        await(show::isFinishing);
    }

    @Test
    public void deletingTheLastPictureOfARepeatingShowEndsIt() throws Exception {
        File dir = touch(new File(storage, "Last"), "a.png");
        settings.setRepeat(true);
        settings.setImageShownTime(60000);
        SlideshowActivity show = startFrom(dir);
        await(() -> show.currentPath != null);
        deleteByLongPress(show.findViewById(R.id.SsAct_iv_Main));
        await(show::isFinishing);
        int queued = show.orderQueue.size();
        // After finishing, the queue must not grow for another 200 ms.
        Thread.sleep(200);
        assertEquals(queued, show.orderQueue.size());
    }

    @Test
    public void musicPlaysTheChosenFilesAndNextMovesOn() throws Exception {
        File dir = touch(new File(storage, "Pix"), "a.png");
        File songs = touch(new File(storage, "Songs"), "one.mp3", "two.mp3");
        for (String song : new String[]{"one.mp3", "two.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(songs, song).getPath()), new ShadowMediaPlayer.MediaInfo(125500, 0));
        settings.setMusicEnabled(true);
        settings.setMusicRandom(false);
        settings.setImageShownTime(60000);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(new File(songs, "one.mp3").getPath(), new File(songs, "two.mp3").getPath()));
        settings.setLastMusicPaths(paths);
        SlideshowActivity show = startFrom(dir);
        TextView title = show.findViewById(R.id.SsAct_tv_MusicPath);
        TextView length = show.findViewById(R.id.SsAct_tv_MusicLength);
        await(() -> title.getText().toString().equals("one.mp3 (1/2)"));
        assertTrue(length.getText().toString().endsWith(" / 02:05"));
        Thread.sleep(300);
        // Busy-waits without draining the looper, until the second track is current and no music
        // command is pending.
        show.findViewById(R.id.SsAct_iv_MusicNext).performClick();
        while (show.musicIndex != 1 || show.musicCommand != 0) Thread.sleep(10);
        // Title updates posted while the first track played still show its number.
        ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
        // Runs the posted tasks one at a time, so any title mixing the old name with the new
        // number would be seen.
        while (!looper.isIdle()) {
            looper.runOneTask();
            assertNotEquals("one.mp3 (2/2)", title.getText().toString());
        }
        await(() -> title.getText().toString().equals("two.mp3 (2/2)"));
        android.widget.ImageView playPause = show.findViewById(R.id.SsAct_iv_MusicPlaySuspend);
        await(() -> show.musicCommand == 0);
        // Each click on play/pause swaps the icon between play and suspend.
        playPause.performClick();
        assertEquals(R.drawable.icon_music_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(R.drawable.icon_music_suspend, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        await(() -> show.musicCommand == 0);

        View panel = show.findViewById(R.id.SsAct_ll_MediaPlayer);
        // An upward swipe moves the music panel until its bottom margin reaches 100.
        gesture(show.findViewById(R.id.SsAct_iv_Main), 300, 500, 302, 400, 304, 300, 306, 200);
        await(() -> ((android.widget.FrameLayout.LayoutParams) panel.getLayoutParams()).bottomMargin == 100);
    }

    @Test
    public void loopingMusicWithEveryTrackMissingStops() throws Exception {
        // ASSERT makes any call in an invalid player state throw, so misusing the player after a
        // missing file fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        settings.setMusicEnabled(true);
        settings.setMusicRepeat(true);
        settings.setImageShownTime(60000);
        settings.setLastMusicPaths(new ArrayList<>(Arrays.asList(new File(storage, "gone.mp3").getPath())));
        SlideshowActivity show = startFrom(touch(new File(storage, "Quiet"), "a.png"));
        View panel = show.findViewById(R.id.SsAct_ll_MediaPlayer);
        // With every track missing, the panel is hidden and the music order still holds its single
        // entry.
        await(() -> panel.getVisibility() == View.GONE);
        assertEquals(1, show.musicOrder.size());
        show.stopped = true;
    }
}
