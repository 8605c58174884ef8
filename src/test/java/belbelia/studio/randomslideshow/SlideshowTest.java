package belbelia.studio.randomslideshow;

import static belbelia.studio.randomslideshow.SelectionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    private final SettingsStore settings = ((SlideshowApp) RuntimeEnvironment.getApplication()).settings;
    private final File storage = Environment.getExternalStorageDirectory();

    /** Chooses the folder as the previous selection, presses Start and returns the started slideshow. */
    private SlideshowActivity startFrom(MainActivity main, File dir, String... deleteBeforeStart) {
        settings.setLastSelectedDirs(dir + ";");
        main.findViewById(R.id.MainAct_b_SelectPreviousDirs).performClick();
        for (String name : deleteBeforeStart) new File(dir, name).delete();
        main.findViewById(R.id.MainAct_b_StartSlideshow).performClick();
        return next(main, SlideshowActivity.class);
    }

    /** Runs the show to its end, collecting each filename line shown. */
    private static List<String> runToEnd(SlideshowActivity show) throws Exception {
        List<String> lines = new ArrayList<>();
        TextView name = show.findViewById(R.id.SsAct_tv_Filename);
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
        settings.setImageShownTime(500);
        settings.setFadeDisabled(true);
        settings.setShowFilename(true);
        settings.setTextColor(0xFFFF0000);
        settings.setBackgroundColor(0xFF0000FF);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlideshowActivity show = startFrom(main, dir);
        assertEquals(View.VISIBLE, show.findViewById(R.id.SsAct_tv_Filename).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.SsAct_pb).getVisibility());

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
        settings.setImageShownTime(100);
        settings.setFadeDisabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SlideshowActivity show = startFrom(main, dir, "3.jpg");
        List<String> lines = runToEnd(show);
        assertEquals(3, lines.size());
        assertEquals(3, lines.stream().map(l -> l.substring(l.indexOf(':'))).distinct().count());
        assertFalse(lines.stream().anyMatch(l -> l.endsWith("3.jpg")));
    }

    @Test
    public void errorResultsReachMainActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.MainAct_b_StartSlideshow).performClick();
        assertEquals(main.getString(R.string.MainAct_a_NullSelectedDirs), dialogMessage());

        ((SlideshowApp) main.getApplication()).setAlbums(null);
        SlideshowActivity show = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        assertTrue(show.isFinishing());
        assertEquals("PathListNull", shadowOf(show).getResultIntent().getStringExtra(SlideshowActivity.ERROR_EXTRA_KEY));

        Intent oom = new Intent().putExtra(SlideshowActivity.ERROR_EXTRA_KEY, "OutOfMemory");
        main.onActivityResult(2, Activity.RESULT_CANCELED, oom);
        assertEquals(main.getString(R.string.MainAct_a_OutOfMemoryError_Message), dialogMessage());
    }
}
