/*
 * Exercises the storage file picker activity and a few small helper classes under Robolectric. The
 * picker test creates real files under the picker's first storage root and drives the picker with
 * tap, which finds a row in the list container by its label text and clicks it. It then checks the
 * shown path and the result the picker finishes with. A subclass overrides getExternalFilesDirs to
 * pose as a device whose second volume is unmounted, and the last test checks density conversion,
 * extension parsing, all-true checks and string array lookup.
 */
package belbelia.studio.mylib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyLibTest {
    /** Taps the row of the list whose text (or whose own TextView's text) is the given one. */
    private static void tap(Activity activity, String text) {
        LinearLayout list = activity.findViewById(ViewIds.listContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            // A row is either a bare TextView or a ViewGroup whose child at index 1 holds the
            // label. Any other kind of view gives null and is passed over.
            TextView label = row instanceof TextView ? (TextView) row
                    : row instanceof ViewGroup ? (TextView) ((ViewGroup) row).getChildAt(1) : null;
            // Returning right after the click clicks only the first match. It also stops the loop
            // from walking a list that the click may have rebuilt.
            if (label != null && label.getText().toString().equals(text)) { row.performClick(); return; }
        }
        // Reached only when no row matched, so the failure names the text that was looked for.
        fail("no row " + text);
    }

    @Test
    public void pickerGoesIntoAFolderAndBackAndReturnsTheTappedFile() throws Exception {
        SelectFileActivityLib picker = Robolectric.buildActivity(SelectFileActivityLib.class).setup().get();
        File root = new File(picker.getStorageRoots().get(0));
        File photo = new File(root, "Pictures/a.jpg");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        TextView pathView = picker.findViewById(ViewIds.pathView);
        // Before any root is opened, the path view shows a placeholder instead of a path.
        assertEquals("<Storage Root>", pathView.getText().toString());

        // Gone exists while the root is listed and is deleted before it is tapped, so its row
        // points at a folder that has vanished.
        new File(root, "Gone").mkdirs();
        tap(picker, picker.getStorageRoots().get(0));
        new File(root, "Gone").delete();
        tap(picker, "Gone");
        // The picker still moves into the vanished folder and shows exactly two rows, one of them
        // the "./" row tapped next.
        assertEquals(new File(root, "Gone").getPath(), pathView.getText().toString());
        assertEquals(2, ((LinearLayout) picker.findViewById(ViewIds.listContainer)).getChildCount());
        // "./" goes up one level, from Gone back to the root, as the later check on root.getPath()
        // confirms when leaving Pictures.
        tap(picker, "./");
        tap(picker, "Pictures");
        assertEquals(new File(root, "Pictures").getPath(), pathView.getText().toString());
        tap(picker, "./");
        assertEquals(root.getPath(), pathView.getText().toString());
        tap(picker, "Pictures");
        // Tapping a file row ends the picker instead of opening anything.
        tap(picker, "a.jpg");

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        // The chosen file comes back as an absolute path in the "SelectedPath" extra.
        assertEquals(photo.getPath(), Shadows.shadowOf(picker).getResultIntent().getStringExtra("SelectedPath"));
    }

    /** A device whose second storage volume is unmounted: its entry is null. */
    public static class SecondVolumeUnmounted extends SelectFileActivityLib {
        @Override
        public File[] getExternalFilesDirs(String type) {
            // Keeps the real first directory and puts null in the second slot, the way an
            // unmounted volume is reported.
            return new File[]{super.getExternalFilesDirs(type)[0], null};
        }
    }

    @Test
    public void pickerListsOnlyMountedVolumes() {
        SelectFileActivityLib picker = Robolectric.buildActivity(SecondVolumeUnmounted.class).setup().get();
        // The null entry is dropped, so one root remains, and the top list then holds two rows.
        assertEquals(1, picker.getStorageRoots().size());
        assertEquals(2, ((LinearLayout) picker.findViewById(ViewIds.listContainer)).getChildCount());
    }

    @Test
    public void helpers() {
        // With a font scale of 2, sp converts to twice as many pixels as dp, which the spToPixels
        // check below relies on.
        RuntimeEnvironment.setFontScale(2f);
        DensityTable table = new DensityTable(RuntimeEnvironment.getApplication());
        // dpPixels is a lookup table indexed by dp value, so entry 10 must equal dpToPixels(10).
        assertEquals(table.dpToPixels(10), table.dpPixels[10]);
        assertEquals(2 * table.dpToPixels(10), table.spToPixels(10));

        // The extension comes back lowercased and taken after the last dot only. A name with no
        // dot, or nothing after its last dot, gives null.
        assertEquals("jpg", FileExtensionUtil.getFileExtension("a.JPG"));
        assertEquals("gz", FileExtensionUtil.getFileExtension("x.tar.gz"));
        assertNull(FileExtensionUtil.getFileExtension("README"));
        assertNull(FileExtensionUtil.getFileExtension("a."));

        // An empty list counts as all true.
        assertTrue(BooleanListUtil.allTrue(new ArrayList<>()));
        assertTrue(BooleanListUtil.allTrue(new ArrayList<>(Arrays.asList(true, true))));
        assertFalse(BooleanListUtil.allTrue(new ArrayList<>(Arrays.asList(true, false))));

        String[] names = {"jpg", "png"};
        assertTrue(StringArrayUtil.containsString("png", names));
        assertFalse(StringArrayUtil.containsString("gif", names));
        // A null search string gives false instead of throwing.
        assertFalse(StringArrayUtil.containsString(null, names));
    }
}
