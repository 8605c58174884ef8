/*
 * Runs the app's settings screen. It loads stored options from the shared application state into
 * switches and buttons, and writes each change straight back to the settings. It also launches the
 * pickers for image folders and music, and the slideshow itself. Results come back through
 * onActivityResult, keyed by request code: 1 for the folder scanner, 3 for the folder explorer, 4
 * for the music picker and 2 for the slideshow; they fill the album list and music paths held in
 * SlideshowApp and refresh the summary text. On Android 6 and up, onCreate asks for storage
 * permissions and the activity finishes if they are refused.
 */
package belbelia.studio.randomslideshow;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import belbelia.studio.mylib.DensityTable;
import belbelia.studio.mylib.MediaFileLoader;
import belbelia.studio.mylib.MediaFileLoader.MediaFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MainActivity extends Activity{
    /**
     * Shared application object. Its settings field is the store every control reads from and
     * writes to, and its album list and selectedPaths carry the current selection into the
     * slideshow.
     */
    private SlideshowApp appState;
    /**
     * Same object as this, used where an inner listener needs the activity as a Context, since
     * this inside the listener would be the listener itself.
     */
    private Activity activity;
    /**
     * Semicolon-separated folder paths of the current selection, as returned by a picker or
     * restored from settings; empty until one is chosen. startSlideshow saves it as the last
     * selection.
     */
    private String selectedDirs = "";
    /**
     * Created in onCreate and loaded again after each slideshow returns, so one can be shown on
     * the next return.
     */
    private InterstitialAd interstitialAd;

    /**
     * Reads the bundled license text asset line by line into one string, ending each line with a
     * newline, and shows it in a scrolling dialog.
     */
    private void showLicense() {
        InputStream inputStream = null;
        BufferedReader br = null;
        String str = "";
        try {
            inputStream = getAssets().open("text/license.txt");
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            for (; ; ) {
                // readLine returns null at end of stream; the streams are closed there and the
                // loop exits, so the normal path never reaches the catch block.
                if ((line = br.readLine()) != null)
                    str += line + "\n";
                else {
                    br.close();
                    inputStream.close();
                    break;
                }
            }

        } catch (IOException e) {
            //on a read error the text read so far is still shown
            try {
                if (br != null)
                    br.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e2) {
                // If closing fails as well, no dialog is shown at all.
                return;
            }
        }
        ScrollView sv = new ScrollView(this);
        DensityTable dt = new DensityTable(this);
        // The same entry of dt's table is used as padding on all four sides of the scroll view.
        sv.setPadding(dt.dpPixelsFloat[10], dt.dpPixelsFloat[10], dt.dpPixelsFloat[10], dt.dpPixelsFloat[10]);
        TextView tv = new TextView(this);
        tv.setText(str);
        sv.addView(tv);
        new AlertDialog.Builder(this)
                .setView(sv)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Refuses to start until an album list exists. Otherwise it records the current folders and
     * music paths as the last selection, which the restore button and restorePreviousDirs read,
     * then opens the slideshow under request code 2 so onActivityResult can handle its return.
     */
    private void startSlideshow() {
        if (appState.getAlbums() == null) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.MainAct_a_NullSelectedDirs))
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            // Because this is saved before launch, the restore button is re-evaluated with this
            // selection when the slideshow returns.
            appState.settings.setLastSelectedDirs(selectedDirs);
            appState.settings.setLastMusicPaths(appState.selectedPaths);
            Intent intent = new Intent(this, SlideshowActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Builds a seconds value from four digit wheels (hundreds, tens, units, tenths) around a fixed
     * decimal point, so values run from 0.0 to 999.9 seconds.
     */
    private void showFadeTimeDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        final NumberPicker hundred = new NumberPicker(this);
        hundred.setMinValue(0);
        hundred.setMaxValue(9);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so the
        // digit is chosen by scrolling rather than typed.
        hundred.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(hundred);

        NumberPicker decade = new NumberPicker(this);
        decade.setMinValue(0);
        decade.setMaxValue(9);
        decade.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(decade);

        final NumberPicker unit = new NumberPicker(this);
        unit.setMinValue(0);
        unit.setMaxValue(9);
        unit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(unit);

        TextView point = new TextView(this);
        point.setText(".");
        layout.addView(point);

        final NumberPicker tenth = new NumberPicker(this);
        tenth.setMinValue(0);
        tenth.setMaxValue(9);
        tenth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(tenth);

        TextView second = new TextView(this);
        second.setText(getString(R.string.Word_second));
        layout.addView(second);

        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: wheels 0, 0, 2 and 5 give 0 + 0 + 2 + 0.5 = 2.5 seconds, shown
                        // as "2.5" and stored as 2500 milliseconds.
                        double a = 100 * hundred.getValue() + 10 * decade.getValue() + unit.getValue() + ((double) tenth.getValue()) / 10;
                        // A zero time is ignored: the dialog closes, and both the button text and
                        // the stored setting stay as they were.
                        if (a == 0)
                            return;
                        Button b = findViewById(R.id.MainAct_b_FadeTime);
                        b.setText(String.format(Locale.US, "%3.1f", a));
                        // Rounding instead of truncating stops a product such as a*1000 that lands
                        // a hair below a whole number from losing a millisecond in the int cast.
                        appState.settings.setFadeTime((int)Math.round(a*1000));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Same four-wheel entry as the fade time dialog, but the result sets how long each image stays
     * on screen.
     */
    private void showImageTimeDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        final NumberPicker hundred = new NumberPicker(this);
        hundred.setMinValue(0);
        hundred.setMaxValue(9);
        hundred.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(hundred);

        NumberPicker decade = new NumberPicker(this);
        decade.setMinValue(0);
        decade.setMaxValue(9);
        decade.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(decade);

        final NumberPicker unit = new NumberPicker(this);
        unit.setMinValue(0);
        unit.setMaxValue(9);
        unit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(unit);

        TextView point = new TextView(this);
        point.setText(".");
        layout.addView(point);

        final NumberPicker tenth = new NumberPicker(this);
        tenth.setMinValue(0);
        tenth.setMaxValue(9);
        tenth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(tenth);

        TextView second = new TextView(this);
        second.setText(getString(R.string.Word_second));
        layout.addView(second);

        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: wheels 0, 1, 0 and 0 give 10.0 seconds, shown as "10.0" and
                        // stored as 10000 milliseconds; 0.0 is again ignored.
                        double a = 100 * hundred.getValue() + 10 * decade.getValue() + unit.getValue() + ((double) tenth.getValue()) / 10;
                        if (a == 0)
                            return;
                        Button b = findViewById(R.id.MainAct_b_ImageShownTime);
                        b.setText(String.format(Locale.US, "%3.1f", a));
                        appState.settings.setImageShownTime((int)Math.round(a*1000));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Three digit wheels for a whole number from 0 to 999, with no decimal part, used as the lower
     * limit of the picture filter.
     */
    private void showLowerLimitDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        final NumberPicker hundred = new NumberPicker(this);
        hundred.setMinValue(0);
        hundred.setMaxValue(9);
        hundred.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(hundred);

        NumberPicker decade = new NumberPicker(this);
        decade.setMinValue(0);
        decade.setMaxValue(9);
        decade.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(decade);

        final NumberPicker unit = new NumberPicker(this);
        unit.setMinValue(0);
        unit.setMaxValue(9);
        unit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(unit);

        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the time dialogs there is no zero check, so 0 is accepted and
                        // stored. Example: wheels 0, 5 and 0 give 50.
                        int a = 100 * hundred.getValue() + 10 * decade.getValue() + unit.getValue();
                        Button b = findViewById(R.id.MainAct_b_SelectPicturesFilter_LowerLimit);
                        b.setText(String.format(Locale.US, "%d", a));
                        appState.settings.setPicturesFilterLowerLimit(a);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Three digit wheels for a timer length in whole minutes, from 1 to 999.
     */
    private void showTimerMinutesDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        final NumberPicker hundred = new NumberPicker(this);
        hundred.setMinValue(0);
        hundred.setMaxValue(9);
        hundred.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(hundred);

        NumberPicker decade = new NumberPicker(this);
        decade.setMinValue(0);
        decade.setMaxValue(9);
        decade.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(decade);

        final NumberPicker unit = new NumberPicker(this);
        unit.setMinValue(0);
        unit.setMaxValue(9);
        unit.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(unit);

        TextView minute = new TextView(this);
        minute.setText(getString(R.string.Word_minute));
        layout.addView(minute);

        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int a = 100 * hundred.getValue() + 10 * decade.getValue() + unit.getValue();
                        // 0 minutes is rejected and leaves the old value in place. Example: wheels
                        // 1, 2 and 0 give 120.
                        if (a == 0)
                            return;
                        Button b = findViewById(R.id.MainAct_b_TimerMinutes);
                        b.setText(String.format(Locale.US, "%d", a));
                        appState.settings.setTimerMinutes(a);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Keeps the three playback-order switches consistent; runs after any user tap on one of them
     * and once at setup. With random off, no-duplicates is locked on. With random on and
     * duplicates allowed, repeat is locked on.
     */
    private void updateSwitchStates() {
        Switch prohibitDuplicate = findViewById(R.id.MainAct_sw_ProhibitDuplicate);
        Switch repeat = findViewById(R.id.MainAct_sw_Repeat);
        Switch random = findViewById(R.id.MainAct_sw_Random);
        if (!random.isChecked()) {
            prohibitDuplicate.setEnabled(false);
            // setChecked here fires the switch's change listener, so the forced value is also
            // written to settings.
            prohibitDuplicate.setChecked(true);
        } else {
            prohibitDuplicate.setEnabled(true);
        }
        // Reads prohibitDuplicate after the step above may have forced it, so random off always
        // leaves repeat enabled. Example: random on with no-duplicates off locks repeat on;
        // turning no-duplicates on frees repeat again but leaves it checked.
        if (random.isChecked()&&(!prohibitDuplicate.isChecked())) {
            repeat.setEnabled(false);
            repeat.setChecked(true);
        } else {
            repeat.setEnabled(true);
        }
    }

    /**
     * Called only after both storage permissions are granted. Setting the permission flag makes
     * later launches request permissions without the explanation dialog. The update note shows
     * once, because its flag is set before the dialog appears.
     */
    private void showUpdateNote() {
        appState.settings.setPermissionGranted(true);
        if (!appState.settings.isUpdateNoteShown()) {
            appState.settings.setUpdateNoteShown(true);
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.MainAct_a_UpdateNote))
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Wires every control on the screen: each switch and value button is first set from the stored
     * settings, then given a listener that writes changes back. Must run after setContentView and
     * after appState is assigned, as onCreate does.
     */
    private void setupViews() {
        TextView tvAppTitle = findViewById(R.id.MainAct_tv_AppTitle);
        tvAppTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf"));

        //SelectImageDirectoryButton
        findViewById(R.id.MainAct_b_SelectDirs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored without-scan option picks the folder picker: the explorer under
                // request code 3, or the scanning selector under 1. onActivityResult handles both
                // results the same way.
                if (appState.settings.isWithoutScan()) {
                    Intent intent = new Intent(activity, DirExplorerActivity.class);
                    startActivityForResult(intent, 3);
                } else {
                    Intent intent = new Intent(activity, SelectImageDirectoryActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });

        //WithFileManagerHelpIcon
        findViewById(R.id.MainAct_iv_Help_WithoutScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.MainAct_a_Help_WithFileManager))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

        //WithFileManagerSwitch
        ((Switch)findViewById(R.id.MainAct_sw_WithoutScan)).setChecked(appState.settings.isWithoutScan());
        ((Switch)findViewById(R.id.MainAct_sw_WithoutScan)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Below KitKat the option is refused: a message is shown and the switch is
                // unchecked, so the setting is never written on those versions.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.MainAct_a_NotSupportedVersionMessage_WithoutScanning))
                            .setPositiveButton("OK", null)
                            .show();
                    buttonView.setChecked(false);
                } else {
                    appState.settings.setWithoutScan(isChecked);
                }
            }
        });

        //RestoreDirectoriesButton
        findViewById(R.id.MainAct_b_SelectPreviousDirs).setEnabled(!appState.settings.getLastSelectedDirs().isEmpty());
        ((Button)findViewById(R.id.MainAct_b_SelectPreviousDirs)).setTextColor(ResourcesCompat.getColor(getResources(),appState.settings.getLastSelectedDirs().isEmpty()?R.color.Grey:R.color.Black,null));
        // The button is enabled, with black text, only when a previous selection was saved.
        // onActivityResult repeats this check when a slideshow returns, because startSlideshow may
        // have just saved one.
        findViewById(R.id.MainAct_b_SelectPreviousDirs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restorePreviousDirs may stop early after showing a message;
                // showSelectedImageDirs does nothing while no album list is set.
                restorePreviousDirs();
                appState.sortAlbums(false);
                showSelectedImageDirs();
            }
        });

        //StartSlideshowButton
        findViewById(R.id.MainAct_b_StartSlideshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSlideshow();
            }
        });

        //ImageShownTimeButton
        Button imageShownTimeButton = findViewById(R.id.MainAct_b_ImageShownTime);
        // Stored times are in milliseconds; for example 2500 is shown as "2.5".
        imageShownTimeButton.setText(String.format(Locale.US, "%3.1f", (float)appState.settings.getImageShownTime()/1000));
        findViewById(R.id.MainAct_b_ImageShownTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageTimeDialog();
            }
        });

        //FadeTimeButton
        Button fadeTimeButton = findViewById(R.id.MainAct_b_FadeTime);
        fadeTimeButton.setText(String.format(Locale.US, "%3.1f", (float)appState.settings.getFadeTime()/1000));
        findViewById(R.id.MainAct_b_FadeTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFadeTimeDialog();
            }
        });

        //NoFadeSwitch
        ((Switch)findViewById(R.id.MainAct_sw_DisableFadeTime)).setChecked(appState.settings.isFadeDisabled());
        ((Switch)findViewById(R.id.MainAct_sw_DisableFadeTime)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setFadeDisabled(isChecked);
            }
        });

        //RandomSwitch
        ((Switch)findViewById(R.id.MainAct_sw_Random)).setChecked(appState.settings.isRandom());
        ((Switch)findViewById(R.id.MainAct_sw_Random)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setRandom(isChecked);
            }
        });
        // The rules are checked on click, not on check change, so a user tap re-evaluates them
        // (setupViews applies them once when the three switches are set). A forced setChecked
        // inside updateSwitchStates therefore cannot call it again.
        findViewById(R.id.MainAct_sw_Random).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSwitchStates();
            }
        });

        //RepeatAfterEndSwitch
        ((Switch)findViewById(R.id.MainAct_sw_Repeat)).setChecked(appState.settings.isRepeat());
        ((Switch)findViewById(R.id.MainAct_sw_Repeat)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setRepeat(isChecked);
            }
        });
        findViewById(R.id.MainAct_sw_Repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSwitchStates();
            }
        });

        //ProhibitDuplicateSwitch
        ((Switch)findViewById(R.id.MainAct_sw_ProhibitDuplicate)).setChecked(appState.settings.isProhibitDuplicate());
        ((Switch)findViewById(R.id.MainAct_sw_ProhibitDuplicate)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setProhibitDuplicate(isChecked);
            }
        });
        findViewById(R.id.MainAct_sw_ProhibitDuplicate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSwitchStates();
            }
        });
        // Applies the lock rules to the values just loaded from settings, since the setChecked
        // calls above do not trigger the click listeners.
        updateSwitchStates();

        //SelectMusicButton
        findViewById(R.id.MainAct_b_SelectMusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SelectMusicActivity.class);
                startActivityForResult(intent, 4);
            }
        });

        //MusicEnableSwitch
        ((Switch)findViewById(R.id.MainAct_sw_MusicEnable)).setChecked(appState.settings.isMusicEnabled());
        ((Switch)findViewById(R.id.MainAct_sw_MusicEnable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setMusicEnabled(isChecked);
            }
        });

        //MusicRepeatSwitch
        ((Switch)findViewById(R.id.MainAct_sw_MusicRepeat)).setChecked(appState.settings.isMusicRepeat());
        ((Switch)findViewById(R.id.MainAct_sw_MusicRepeat)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setMusicRepeat(isChecked);
            }
        });

        //MusicRandomSwitch
        ((Switch)findViewById(R.id.MainAct_sw_MusicRandom)).setChecked(appState.settings.isMusicRandom());
        ((Switch)findViewById(R.id.MainAct_sw_MusicRandom)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setMusicRandom(isChecked);
            }
        });

        //SelectPicturesFilterSwitch
        ((Switch)findViewById(R.id.MainAct_sw_SelectImageFilter)).setChecked(appState.settings.isEnableSelectPicturesFilter());
        ((Switch)findViewById(R.id.MainAct_sw_SelectImageFilter)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setEnableSelectPicturesFilter(isChecked);
            }
        });

        //SelectPicturesFilterLowerLimitButton
        Button lowerLimitButton = findViewById(R.id.MainAct_b_SelectPicturesFilter_LowerLimit);
        lowerLimitButton.setText(String.format(Locale.US, "%d", appState.settings.getPicturesFilterLowerLimit()));
        findViewById(R.id.MainAct_b_SelectPicturesFilter_LowerLimit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLowerLimitDialog();
            }
        });

        //showFileNameSwitch
        ((Switch)findViewById(R.id.MainAct_sw_ShowFilename)).setChecked(appState.settings.isShowFilename());
        ((Switch)findViewById(R.id.MainAct_sw_ShowFilename)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setShowFilename(isChecked);
                // The full-path option only matters while filenames are shown, so its switch is
                // enabled only then; its own checked value is kept.
                findViewById(R.id.MainAct_sw_ShowFullPath).setEnabled(isChecked);
            }
        });

        //showFullPathSwitch
        findViewById(R.id.MainAct_sw_ShowFullPath).setEnabled(appState.settings.isShowFilename());
        ((Switch)findViewById(R.id.MainAct_sw_ShowFullPath)).setChecked(appState.settings.isShowFullPath());
        ((Switch)findViewById(R.id.MainAct_sw_ShowFullPath)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setShowFullPath(isChecked);
            }
        });

        //ShowProgressBarSwitch
        ((Switch)findViewById(R.id.MainAct_sw_ProgressBar)).setChecked(appState.settings.isShowProgressBar());
        ((Switch)findViewById(R.id.MainAct_sw_ProgressBar)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setShowProgressBar(isChecked);
            }
        });

        //TextColorButton
        findViewById(R.id.MainAct_b_SelectTextColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ColorPickerView colorPicker = new ColorPickerView(activity);
                // The picker starts at the stored color. Only OK stores the new one; Cancel
                // discards it.
                colorPicker.setColor(appState.settings.getTextColor());
                new AlertDialog.Builder(activity)
                        .setView(colorPicker)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int color = colorPicker.getColor();
                                appState.settings.setTextColor(color);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        //TextBackgroundColorButton
        findViewById(R.id.MainAct_b_SelectBackgroundColor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ColorPickerView colorPicker = new ColorPickerView(activity);
                // Same flow as the text color picker, applied to the background color setting.
                colorPicker.setColor(appState.settings.getBackgroundColor());
                new AlertDialog.Builder(activity)
                        .setView(colorPicker)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int color = colorPicker.getColor();
                                appState.settings.setBackgroundColor(color);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });

        //TimerMinutesButton
        Button timerMinutesButton = findViewById(R.id.MainAct_b_TimerMinutes);
        // Timer minutes are stored as a plain count and shown without decimals.
        timerMinutesButton.setText(String.format(Locale.US, "%d", appState.settings.getTimerMinutes()));
        findViewById(R.id.MainAct_b_TimerMinutes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimerMinutesDialog();
            }
        });

        //EnableTimerSwitch
        ((Switch)findViewById(R.id.MainAct_sw_EnableTimer)).setChecked(appState.settings.isTimerEnabled());
        ((Switch)findViewById(R.id.MainAct_sw_EnableTimer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setTimerEnabled(isChecked);
            }
        });

        //showTimerSwitch
        ((Switch)findViewById(R.id.MainAct_sw_ShowTimer)).setChecked(appState.settings.isShowTimer());
        ((Switch)findViewById(R.id.MainAct_sw_ShowTimer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appState.settings.setShowTimer(isChecked);
            }
        });

        //ReviewButton
        findViewById(R.id.MainAct_b_Review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=belbelia.studio.randomslideshow"));
                startActivity(browserIntent);
            }
        });

        //LicenseButton
        findViewById(R.id.MainAct_b_License).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicense();
            }
        });

        //PrivacyPolicyButton
        findViewById(R.id.MainAct_b_PrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy/random-slideshow"));
                startActivity(browserIntent);
            }
        });

        //AppVersion
        TextView tvAppVersion = findViewById(R.id.MainAct_tv_AppVersion);
        tvAppVersion.setText(getString(R.string.MainAct_tv_AppVersion_Header)+"92");

        //ScrollToTopIcon
        findViewById(R.id.MainAct_iv_GoToTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
    }

    /**
     * Sends a fresh ad request to each of the two banner views. It is called at start, after a
     * folder selection and after a slideshow returns, so the banners refresh at those points.
     */
    private void loadBannerAds() {
        AdView adView1 = findViewById(R.id.MainAct_adv1);
        AdRequest request1 = new AdRequest.Builder().build();
        adView1.loadAd(request1);

        AdView adView2 = findViewById(R.id.MainAct_adv2);
        AdRequest request2 = new AdRequest.Builder().build();
        adView2.loadAd(request2);
    }

    /**
     * Requests the next interstitial into the single instance created in onCreate, so it must not
     * run before that.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Only called when the SDK level is Marshmallow or higher, where runtime permission requests
     * exist. The first time, a non-dismissable explanation dialog comes first; once a full grant
     * has set the permission flag, the request is made directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermissions() {
        final String[] p = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (appState.settings.isPermissionGranted()) {
            requestPermissions(p,1);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.MainAct_a_PermissionRequest))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(p,1);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * fullScroll with FOCUS_UP jumps the main scroll view to its top.
     */
    private void scrollToTop() {
        ScrollView sv = findViewById(R.id.MainAct_sv);
        sv.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Lists each album as "- path (file count)", with lines joined by newlines and no trailing
     * one, e.g. "- /a (12)\n- /b (3)". With no album list, the text view keeps its old contents.
     */
    private void showSelectedImageDirs() {
        if (appState.getAlbums()==null) return;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < appState.getAlbums().size(); i++) {
            builder.append("- ");
            builder.append(appState.getAlbums().get(i).getPath());
            builder.append(" (");
            builder.append(appState.getAlbums().get(i).getFileCount());
            builder.append(")");
            if (i!=appState.getAlbums().size()-1) builder.append("\n");
        }
        TextView textView = findViewById(R.id.MainAct_tv_ShowSelectedImageDirs);
        textView.setText(builder.toString());
    }

    /**
     * Lists the music paths one per line, each with a leading dash. selectedPaths must not be
     * null; an empty list clears the text view.
     */
    private void showSelectedMusicDirs() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < appState.selectedPaths.size(); i++) {
            builder.append("- ");
            builder.append(appState.selectedPaths.get(i));
            if (i!=appState.selectedPaths.size()-1) builder.append("\n");
        }
        TextView textView = findViewById(R.id.MainAct_tv_ShowSelectedMusicDirs);
        textView.setText(builder.toString());
    }

    /**
     * Routes each returning child activity by request code: 1 and 3 rebuild the album list from
     * the chosen folders, 2 handles the end of a slideshow, and 4 takes the chosen music files.
     * The codes are distinct, so at most one branch runs per call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //PreviousActivity is SelectImageDirectory
        if (requestCode==1) {
            if (resultCode==RESULT_OK) {
                // The scanner returns the folders under this extra key as a semicolon-separated
                // path list. Each path is loaded into a folder entry in order, and the list is
                // sorted afterwards.
                selectedDirs = data.getStringExtra(SelectImageDirectoryActivity.SELECTED_DIRS);
                MediaFileLoader mfl = new MediaFileLoader(this);
                ArrayList<MediaFolder> l = new ArrayList<>();
                // Example: "/a;/b" makes two loadFolder calls and gives a list of two entries.
                for(String s : selectedDirs.split(";")) l.add(mfl.loadFolder(s));
                appState.setAlbums(l);
                //SelectImageDirectoryButton - > Selected
                Button b1 = findViewById(R.id.MainAct_b_SelectDirs);
                b1.setText(getString(R.string.MainAct_b_SelectDir_Selected));
                //StartSlideshowButton -> enable
                Button b2 = findViewById(R.id.MainAct_b_StartSlideshow);
                // Enabling the start button and turning its text white marks that a selection
                // exists; startSlideshow still checks the album list itself.
                b2.setEnabled(true);
                b2.setTextColor(ResourcesCompat.getColor(getResources(),R.color.White,null));
                //SortImageDirectories
                appState.sortAlbums(false);
                //Update TextView
                showSelectedImageDirs();
                //BannerAds
                loadBannerAds();
            }
        }
        //PreviousActivity is DirExplorer
        if (requestCode==3) {
            if (resultCode==RESULT_OK) {
                // Same handling as request code 1; the explorer's result is read with the
                // scanner's extra key.
                selectedDirs = data.getStringExtra(SelectImageDirectoryActivity.SELECTED_DIRS);
                MediaFileLoader mfl = new MediaFileLoader(this);
                ArrayList<MediaFolder> l = new ArrayList<>();
                for(String s : selectedDirs.split(";")) l.add(mfl.loadFolder(s));
                appState.setAlbums(l);
                //SelectImageDirectoryButton - > Selected
                Button b1 = findViewById(R.id.MainAct_b_SelectDirs);
                b1.setText(getString(R.string.MainAct_b_SelectDir_Selected));
                //StartSlideshowButton -> enable
                Button b2 = findViewById(R.id.MainAct_b_StartSlideshow);
                b2.setEnabled(true);
                b2.setTextColor(ResourcesCompat.getColor(getResources(),R.color.White,null));
                //SortImageDirectories
                appState.sortAlbums(false);
                //Update TextView
                showSelectedImageDirs();
                //BannerAds
                loadBannerAds();
            }
        }
        //PreviousActivity is Slideshow
        if (requestCode==2) {
            String errName = "";
            // RESULT_CANCELED together with extras means the slideshow ended with an error,
            // named in ERROR_EXTRA_KEY.
            if (resultCode==RESULT_CANCELED&&data!=null) {
                // Any exception while reading the extra ends in a generic error dialog, and the
                // return skips the button and ad refresh below.
                try {
                    errName = data.getStringExtra(SlideshowActivity.ERROR_EXTRA_KEY);
                    // Only the out-of-memory name gets its own message and an early return. Any
                    // other name, or none, falls through to the normal refresh.
                    if (errName != null && errName.equals("OutOfMemory")) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.MainAct_a_OutOfMemoryError_Message))
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                } catch (Exception e) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.MainAct_a_UndefinedError))
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
            }
            //RestoreDirectoriesButton
            Button b3 = findViewById(R.id.MainAct_b_SelectPreviousDirs);
            // startSlideshow saved the last selection before launching, so the restore button is
            // re-evaluated here.
            b3.setTextColor(ResourcesCompat.getColor(getResources(),appState.settings.getLastSelectedDirs().isEmpty()?R.color.Grey:R.color.Black,null));
            findViewById(R.id.MainAct_b_SelectPreviousDirs).setEnabled(!appState.settings.getLastSelectedDirs().isEmpty());
            //BannerAds
            loadBannerAds();
            //InterstitialAds
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            loadInterstitialAd();
        }
        if (requestCode==4) {
            if (resultCode==RESULT_OK) {
                // The picker's result is one semicolon-joined string; empty pieces are dropped and
                // the rest sorted. Example: ";b.mp3;a.mp3" splits into "", "b.mp3" and "a.mp3",
                // leaving [a.mp3, b.mp3].
                String selectedMusic = data.getStringExtra(SelectMusicActivity.EXTRA_SELECTED_MUSIC_FILES);
                // A new list replaces the old music selection instead of adding to it.
                appState.selectedPaths = new ArrayList<>();
                for (String s : selectedMusic.split(";")) {
                    if (s != null && !s.isEmpty()) appState.selectedPaths.add(s);
                }
                Collections.sort(appState.selectedPaths);
                //Update TextView
                showSelectedMusicDirs();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before setupViews looks up views, and appState
        // must be assigned before the permission request reads its settings. The interstitial must
        // be created before it is loaded here or used in onActivityResult.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appState = (SlideshowApp)getApplication();
        activity = this;

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) requestStoragePermissions();

        setupViews();

        //Initialize AdMob
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000/0000000000");

        // Banners are loaded right away, before any folder is chosen.
        loadBannerAds();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.adInterstitialId));
        loadInterstitialAd();

        // setAppVolume takes a fraction of the device volume, so ad audio plays at one percent of
        // it.
        MobileAds.setAppVolume(0.01f);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both storage permissions are requested together. A granted result is 0 and a denied one
        // is -1, so the sum is 0 only when both are granted. Example: one granted and one denied
        // sum to -1 and lead to the warning. A result with fewer than two entries also takes the
        // warning path, and the request code is not checked.
        if (grantResults.length>1&&grantResults[0]+grantResults[1]==0) {
            showUpdateNote();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Warning / 警告")
                    .setMessage(getText(R.string.MainAct_a_PermissionDeny))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the non-cancelable warning finishes this activity, so the
                            // screen can't be used without storage access.
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Rebuilds the album list from the saved semicolon-separated folder list. None of the current
     * selection changes unless every saved path exists and the loaded folders hold at least one
     * file between them.
     */
    public void restorePreviousDirs() {
        MediaFileLoader mfl = new MediaFileLoader(this);
        ArrayList<MediaFolder> l = new ArrayList<>();
        int total = 0;
        for (final String s : appState.settings.getLastSelectedDirs().split(";")) {
            // A single missing folder aborts the whole restore with a message, before any state is
            // touched.
            if (!(new File(s)).exists()) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.MainAct_a_LastSelectedDirsIsMissing))
                        .setPositiveButton("OK",null)
                        .show();
                return;
            }
            MediaFolder mediaFolder = mfl.loadFolder(s);
            // Folders that loadFolder returns as null are skipped and add nothing to the total.
            if (mediaFolder!=null) {
                total += mediaFolder.getFileCount();
                l.add(mediaFolder);
            }
        }
        // Example: saved folders "/a;/b" holding 0 and 0 pictures give a total of 0, so only the
        // no-pictures message appears.
        if (total==0) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.MainAct_a_NoPictures))
                    .setPositiveButton("OK",null)
                    .show();
            return;
        }
        appState.setAlbums(l);
        // selectedDirs takes the saved string, so the next startSlideshow saves the same selection
        // back.
        selectedDirs = appState.settings.getLastSelectedDirs();
        //SelectImageDirectoryButton
        Button b1 = findViewById(R.id.MainAct_b_SelectDirs);
        b1.setText(getString(R.string.MainAct_b_SelectDir_Selected));
        //StartSlideshowButton
        findViewById(R.id.MainAct_b_StartSlideshow).setEnabled(true);
        ((Button)findViewById(R.id.MainAct_b_StartSlideshow)).setTextColor(ResourcesCompat.getColor(getResources(),R.color.White, null));
        //Update TextView
        appState.selectedPaths = appState.settings.getLastMusicPaths();
        // The saved music paths replace the current ones, so a restore brings back both the
        // folders and the music.
        showSelectedMusicDirs();
    }

}
