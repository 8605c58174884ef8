/*
 * Tests the ways MainActivity gets image and music folders: the scanning folder list, the folder
 * explorer, the music list and the previous-selection button. Files are real, under the
 * Robolectric external storage directory, and a media content provider stub is registered before
 * each test. Each flow clicks a MainActivity button, keeps the started-for-result intent and
 * builds the target activity from that intent. It drives the target activity, then hands its
 * result back through receiveResult. The static helpers touch, await, dialogMessage, next, launch
 * and start are also used by SlideshowTest.
 */
package belbelia.studio.randomslideshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import belbelia.studio.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    private final SettingsStore settings = ((SlideshowApp) RuntimeEnvironment.getApplication()).settings;
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void registerMediaStore() {
        // Registered before every test, because each test gets a new Robolectric environment.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Creates the folder and any empty files in it, and returns the folder so calls can be nested.
     * Files that already exist are left as they are.
     */
    static File touch(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String name : names) new File(dir, name).createNewFile();
        return dir;
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s, draining the main looper each time so results
        // posted by background work are delivered. The final assert fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the activity MainActivity asked for, with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return launch(from, type).get();
    }

    static <T extends Activity> ActivityController<T> launch(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the recorded intent passes its extras to the new activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void scanSelectsAllFoldersAndMainActivityShowsAndStoresThem() throws Exception {
        File dcim = touch(new File(storage, "DCIM"), "a.jpg", "b.png", "notes.txt");
        File pics = touch(new File(storage, "Pics"), "c.JPG");
        settings.setWithoutScan(false);
        MainActivity main = start();
        main.findViewById(R.id.MainAct_b_SelectDirs).performClick();
        // peek leaves the intent in place for next to take. The kept intent is the request that
        // receiveResult has to match.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        SelectImageDirectoryActivity sid = next(main, SelectImageDirectoryActivity.class);
        LinearLayout list = sid.findViewById(R.id.SidAct_ll_Directories);
        // The scan runs in the background, so the test waits until exactly two folder rows exist:
        // DCIM and Pics.
        await(() -> list.getChildCount() == 2);

        // Completing with nothing selected shows a dialog instead of finishing.
        shadowOf(sid).clickMenuItem(R.id.SelectImageDirectoryActivity_Menu_Complete);
        assertEquals(sid.getString(R.string.SidAct_a_NoSelect), dialogMessage());
        shadowOf(sid).clickMenuItem(R.id.SelectImageDirectoryActivity_Menu_SelectAll);
        shadowOf(sid).clickMenuItem(R.id.SelectImageDirectoryActivity_Menu_Complete);
        // The result lists each folder path followed by ";", including after the last one.
        assertEquals(dcim + ";" + pics + ";", shadowOf(sid).getResultIntent().getStringExtra(SelectImageDirectoryActivity.SELECTED_DIRS));
        shadowOf(main).receiveResult(request, shadowOf(sid).getResultCode(), shadowOf(sid).getResultIntent());

        // Each folder is shown with its picture count. DCIM gives 2 because notes.txt is not
        // counted, and Pics gives 1 because the uppercase .JPG counts.
        assertEquals("- " + dcim + " (2)\n- " + pics + " (1)",
                ((TextView) main.findViewById(R.id.MainAct_tv_ShowSelectedImageDirs)).getText().toString());
        assertEquals(2, ((SlideshowApp) main.getApplication()).getAlbums().size());
        main.findViewById(R.id.MainAct_b_StartSlideshow).performClick();
        // Starting the slideshow stores the selection as the last selected folders.
        assertEquals(dcim + ";" + pics + ";", settings.getLastSelectedDirs());
    }

    @Test
    public void scanRulesFilterAndNoImages() throws Exception {
        // With no pictures on storage, the scan ends in the no-images dialog.
        SelectImageDirectoryActivity empty = Robolectric.buildActivity(SelectImageDirectoryActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(empty.getString(R.string.SidAct_a_NoImages), dialogMessage());

        touch(new File(storage, "Many"), "1.jpg", "2.jpg", "3.jpg");
        touch(new File(storage, "Few"), "1.jpg");
        settings.setEnableSelectPicturesFilter(true);
        // With a lower limit of 2, Many (3 pictures) is listed and Few (1 picture) is not.
        settings.setPicturesFilterLowerLimit(2);
        SelectImageDirectoryActivity sid = Robolectric.buildActivity(SelectImageDirectoryActivity.class).setup().get();
        LinearLayout list = sid.findViewById(R.id.SidAct_ll_Directories);
        await(() -> list.getChildCount() > 0);
        // The extra wait gives a late row time to appear before the count is checked.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void explorerReturnsTheShownFolderWhenItHoldsPictures() throws Exception {
        // With without-scan on, the folder button opens the explorer instead of the scan list.
        settings.setWithoutScan(true);
        MainActivity main = start();
        main.findViewById(R.id.MainAct_b_SelectDirs).performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        DirExplorerActivity explorer = next(main, DirExplorerActivity.class);
        File root = new File(explorer.getStorageRoots().get(0));
        File photos = touch(new File(root, "Photos"), "p.jpg");
        File docs = touch(new File(root, "Docs"), "d.txt");

        // Docs holds no picture, so finishing shows a dialog and the explorer stays open.
        explorer.showDirectory(docs.getPath());
        shadowOf(explorer).clickMenuItem(R.id.DirExplorerActivity_Menu_FinishButton);
        assertEquals(explorer.getString(R.string.DeAct_a_NotFindingPictures), dialogMessage());
        assertFalse(explorer.isFinishing());

        // touch returns the root, now holding top.jpg. Tapping the first row leaves the label at
        // "Path: root", and finishing still does not end the explorer.
        explorer.showDirectory(touch(root, "top.jpg").getPath());
        ((LinearLayout) explorer.findViewById(R.id.DeAct_ll_Main)).getChildAt(0).performClick();
        assertEquals("Path: root", ((TextView) explorer.findViewById(R.id.DeAct_tv_nowShownDirPath)).getText().toString());
        shadowOf(explorer).clickMenuItem(R.id.DirExplorerActivity_Menu_FinishButton);
        assertFalse(explorer.isFinishing());

        // Photos holds one picture, so finishing returns it and MainActivity lists it with a count
        // of 1.
        explorer.showDirectory(photos.getPath());
        shadowOf(explorer).clickMenuItem(R.id.DirExplorerActivity_Menu_FinishButton);
        shadowOf(main).receiveResult(request, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        assertEquals("- " + photos + " (1)", ((TextView) main.findViewById(R.id.MainAct_tv_ShowSelectedImageDirs)).getText().toString());
    }

    @Test
    public void previousFoldersRestoreTheStoredSelectionAndMusic() throws Exception {
        MainActivity idle = start();
        // With no stored previous selection, the previous-folders button is disabled.
        assertFalse(idle.findViewById(R.id.MainAct_b_SelectPreviousDirs).isEnabled());

        File dir = touch(new File(storage, "Trip"), "x.jpg");
        File emptyDir = touch(new File(storage, "Empty"));
        java.util.ArrayList<String> music = new java.util.ArrayList<>();
        music.add("/music/song.mp3");
        // Stored music paths are restored together with the previous folders.
        settings.setLastMusicPaths(music);

        // A stored folder that no longer exists gives the missing dialog.
        settings.setLastSelectedDirs(new File(storage, "Gone") + ";");
        MainActivity main = start();
        main.findViewById(R.id.MainAct_b_SelectPreviousDirs).performClick();
        assertEquals(main.getString(R.string.MainAct_a_LastSelectedDirsIsMissing), dialogMessage());
        // A folder that exists but holds no picture gives the no-pictures dialog.
        settings.setLastSelectedDirs(emptyDir + ";");
        main.findViewById(R.id.MainAct_b_SelectPreviousDirs).performClick();
        assertEquals(main.getString(R.string.MainAct_a_NoPictures), dialogMessage());

        settings.setLastSelectedDirs(dir + ";");
        main.findViewById(R.id.MainAct_b_SelectPreviousDirs).performClick();
        // A valid folder fills both summaries and enables Start.
        assertEquals("- " + dir + " (1)", ((TextView) main.findViewById(R.id.MainAct_tv_ShowSelectedImageDirs)).getText().toString());
        assertEquals("- /music/song.mp3", ((TextView) main.findViewById(R.id.MainAct_tv_ShowSelectedMusicDirs)).getText().toString());
        assertTrue(main.findViewById(R.id.MainAct_b_StartSlideshow).isEnabled());
    }

    @Test
    public void musicFolderTapTogglesItsFilesAndTheChoiceReachesMainActivity() throws Exception {
        // With no music on storage, the music list shows the no-music dialog.
        SelectMusicActivity none = Robolectric.buildActivity(SelectMusicActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(none.getString(R.string.SmAct_a_NoMusic), dialogMessage());

        // Files are created b first, yet the summary below lists a.flac before b.mp3.
        File songs = touch(new File(storage, "Music"), "b.mp3", "a.flac");
        MainActivity main = start();
        main.findViewById(R.id.MainAct_b_SelectMusic).performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        SelectMusicActivity sm = next(main, SelectMusicActivity.class);
        LinearLayout list = sm.findViewById(R.id.SmAct_ll_MusicFiles);
        await(() -> list.getVisibility() == View.VISIBLE);

        shadowOf(sm).clickMenuItem(R.id.SmAct_menu_Complete);
        assertEquals(sm.getString(R.string.SmAct_a_NoSelect), dialogMessage());
        // Each folder is a card. Tapping its first child selects all the files in that folder.
        ViewGroup card = (ViewGroup) list.getChildAt(0);
        card.getChildAt(0).performClick();
        shadowOf(sm).clickMenuItem(R.id.SmAct_menu_Complete);
        shadowOf(main).receiveResult(request, shadowOf(sm).getResultCode(), shadowOf(sm).getResultIntent());
        assertEquals("- " + songs + "/a.flac\n- " + songs + "/b.mp3",
                ((TextView) main.findViewById(R.id.MainAct_tv_ShowSelectedMusicDirs)).getText().toString());
    }
}
