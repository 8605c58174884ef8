/*
 * Drives MainActivity's settings screen and checks that each control writes through to the
 * SettingsStore held by SlideshowApp. start builds a fresh activity each time, and latestDialog
 * and message read the most recent dialog Robolectric recorded. collect gathers views of a type in
 * layout order, pick sets each NumberPicker to one digit before pressing OK, and ok presses the
 * positive button and drains the main looper. Each test clicks controls by id, fills any dialog
 * that opens, then reads the store or the button text. Some build a second activity to see the
 * stored values loaded again.
 */
package belbelia.studio.randomslideshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import android.app.AlertDialog;

import com.jaredrummler.android.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Taken from the application, so the test and every activity it starts read and write the same
     * store.
     */
    private final SettingsStore settings = ((SlideshowApp) RuntimeEnvironment.getApplication()).settings;

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void collect(View v, Class<?> type, List<View> found) {
        if (type.isInstance(v)) found.add(v);
        // A pre-order walk, so views land in the list in layout order, which pick relies on to
        // match digits to pickers.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    /** Sets the dialog's number pickers to the given digits and presses OK. */
    private static void pick(Dialog dialog, int... digits) {
        List<View> pickers = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), NumberPicker.class, pickers);
        // Digit i goes to the i-th picker. Pickers past the given digits keep their values, and
        // giving more digits than there are pickers throws.
        for (int i = 0; i < digits.length; i++) ((NumberPicker) pickers.get(i)).setValue(digits[i]);
        ok(dialog);
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper runs work posted by the button handler before the test asserts
        // anything.
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void startsThroughTheAppAndShowsStoredSettings() {
        settings.setImageShownTime(2500);
        MainActivity a = start();
        // A stored 2500 ms shows on the button as seconds, "2.5".
        assertEquals("2.5", ((Button) a.findViewById(R.id.MainAct_b_ImageShownTime)).getText().toString());
    }

    @Test
    public void imageAndFadeTimeDialogsStoreMillisecondsAndIgnoreZero() {
        MainActivity a = start();
        click(a, R.id.MainAct_b_ImageShownTime);
        // The four pickers hold tens, units and tenths of a second after a leading digit: 0,3,2,3
        // gives 32.3 s, stored as 32300 ms.
        pick(latestDialog(), 0, 3, 2, 3);
        assertEquals(32300, settings.getImageShownTime());
        assertEquals("32.3", ((Button) a.findViewById(R.id.MainAct_b_ImageShownTime)).getText().toString());
        click(a, R.id.MainAct_b_ImageShownTime);
        // An all-zero choice is ignored and the previous 32300 stays.
        pick(latestDialog(), 0, 0, 0, 0);
        assertEquals(32300, settings.getImageShownTime());

        click(a, R.id.MainAct_b_FadeTime);
        // 0,6,4,1 gives 64.1 s, stored as 64100 ms.
        pick(latestDialog(), 0, 6, 4, 1);
        assertEquals(64100, settings.getFadeTime());
        click(a, R.id.MainAct_sw_DisableFadeTime);
        assertTrue(settings.isFadeDisabled());
    }

    @Test
    public void orderRulesLockTheDependentSwitches() {
        MainActivity a = start();
        Switch random = a.findViewById(R.id.MainAct_sw_Random);
        Switch repeat = a.findViewById(R.id.MainAct_sw_Repeat);
        Switch noDuplicate = a.findViewById(R.id.MainAct_sw_ProhibitDuplicate);
        // Defaults: random is on and repeat is on but locked.
        assertTrue(random.isChecked() && repeat.isChecked() && !repeat.isEnabled());
        // Turning random off forces no-duplicate on and locks it.
        random.performClick();
        assertFalse(settings.isRandom());
        assertTrue(noDuplicate.isChecked() && !noDuplicate.isEnabled() && settings.isProhibitDuplicate());

        // Turning random back on unlocks no-duplicate. Turning no-duplicate off then forces repeat
        // on and locks it.
        random.performClick();
        assertTrue(settings.isRandom() && noDuplicate.isEnabled());
        noDuplicate.performClick();
        assertFalse(settings.isProhibitDuplicate());
        assertTrue(repeat.isChecked() && !repeat.isEnabled() && settings.isRepeat());

        // With no-duplicate on again, repeat unlocks and can be turned off.
        noDuplicate.performClick();
        assertTrue(repeat.isEnabled());
        repeat.performClick();
        assertFalse(settings.isRepeat());
    }

    @Test
    public void switchesAndDialogsAreStoredAndSurviveARestart() {
        MainActivity a = start();
        // Each of these switches is clicked once. before records its starting state, so the checks
        // hold whatever the defaults are.
        int[] switches = {R.id.MainAct_sw_MusicEnable, R.id.MainAct_sw_MusicRepeat, R.id.MainAct_sw_MusicRandom,
                R.id.MainAct_sw_SelectImageFilter, R.id.MainAct_sw_ShowFilename, R.id.MainAct_sw_ProgressBar,
                R.id.MainAct_sw_EnableTimer, R.id.MainAct_sw_ShowTimer, R.id.MainAct_sw_WithoutScan};
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            before[i] = ((Switch) a.findViewById(switches[i])).isChecked();
            click(a, switches[i]);
        }
        assertEquals(!before[0], settings.isMusicEnabled());
        assertEquals(!before[1], settings.isMusicRepeat());
        assertEquals(!before[2], settings.isMusicRandom());
        assertEquals(!before[3], settings.isEnableSelectPicturesFilter());
        assertEquals(!before[4], settings.isShowFilename());
        // The full path switch is enabled only while showing the filename is on.
        assertEquals(settings.isShowFilename(), a.findViewById(R.id.MainAct_sw_ShowFullPath).isEnabled());
        assertEquals(!before[5], settings.isShowProgressBar());
        assertEquals(!before[6], settings.isTimerEnabled());
        assertEquals(!before[7], settings.isShowTimer());
        assertEquals(!before[8], settings.isWithoutScan());

        click(a, R.id.MainAct_b_SelectPicturesFilter_LowerLimit);
        // Three pickers: 0,2,5 gives a lower limit of 25.
        pick(latestDialog(), 0, 2, 5);
        assertEquals(25, settings.getPicturesFilterLowerLimit());
        click(a, R.id.MainAct_b_TimerMinutes);
        // 0,4,2 gives 42 timer minutes.
        pick(latestDialog(), 0, 4, 2);
        assertEquals(42, settings.getTimerMinutes());

        // A second activity loads from the same store, so it shows every toggled state and the
        // stored minutes.
        MainActivity b = start();
        for (int i = 0; i < switches.length; i++)
            assertEquals(!before[i], ((Switch) b.findViewById(switches[i])).isChecked());
        assertEquals("42", ((Button) b.findViewById(R.id.MainAct_b_TimerMinutes)).getText().toString());
    }

    @Test
    public void colourButtonsStoreThePickedColour() {
        MainActivity a = start();
        // Each entry pairs a button id with the colour to set in the dialog it opens.
        int[][] buttons = {{R.id.MainAct_b_SelectTextColor, 0xFF00FF00}, {R.id.MainAct_b_SelectBackgroundColor, 0xFF0000FF}};
        for (int[] button : buttons) {
            click(a, button[0]);
            List<View> pickers = new ArrayList<>();
            collect(latestDialog().getWindow().getDecorView(), ColorPickerView.class, pickers);
            ((ColorPickerView) pickers.get(0)).setColor(button[1]);
            ok(latestDialog());
        }
        assertEquals(0xFF00FF00, settings.getTextColor());
        assertEquals(0xFF0000FF, settings.getBackgroundColor());
    }

    @Test
    public void licenceHelpAndGoToTop() throws Exception {
        MainActivity a = start();
        click(a, R.id.MainAct_b_License);
        List<View> texts = new ArrayList<>();
        collect(latestDialog().getWindow().getDecorView(), TextView.class, texts);
        // The licence dialog holds a text whose first line is the app's name.
        assertTrue(texts.stream().anyMatch(t -> ((TextView) t).getText().toString().startsWith("Random Slideshow\n")));

        click(a, R.id.MainAct_iv_Help_WithoutScan);
        // The help icon next to the without-scan switch shows the file manager help text.
        assertEquals(a.getString(R.string.MainAct_a_Help_WithFileManager),
                message());

        ScrollView sv = a.findViewById(R.id.MainAct_sv);
        sv.scrollTo(0, 500);
        click(a, R.id.MainAct_iv_GoToTop);
        // The scroll back to the top may be posted, so the looper is drained before scrollY is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, sv.getScrollY());
    }

    @Test
    public void reviewAndPrivacyPolicyOpenTheirAddresses() {
        MainActivity a = start();
        click(a, R.id.MainAct_b_Review);
        // Review opens a VIEW intent whose data carries the app's package name.
        Intent review = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertTrue(review.getDataString().contains("belbelia.studio.randomslideshow"));
        click(a, R.id.MainAct_b_PrivacyPolicy);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().contains("privacy-policy"));
    }

    @Test
    public void permissionFlow() {
        MainActivity a = start();
        // A fresh start first shows a dialog asking for permission.
        assertEquals(a.getString(R.string.MainAct_a_PermissionRequest),
                message());
        ok(latestDialog());
        // Confirming it requests permissions with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);

        int granted = PackageManager.PERMISSION_GRANTED;
        // With both granted, the store marks the permission granted and the update note shown, and
        // the update note dialog appears.
        a.onRequestPermissionsResult(1, new String[2], new int[]{granted, granted});
        assertTrue(settings.isPermissionGranted() && settings.isUpdateNoteShown());
        assertEquals(a.getString(R.string.MainAct_a_UpdateNote),
                message());

        // If any result is denied, the deny dialog appears, and confirming it finishes the
        // activity.
        a.onRequestPermissionsResult(1, new String[2], new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.MainAct_a_PermissionDeny),
                message());
        ok(latestDialog());
        assertTrue(a.isFinishing());
    }
}
