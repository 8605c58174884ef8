/*
 * Lets the user pick audio files folder by folder and returns the picked paths to the caller.
 * onCreate starts a background thread that runs loadMusicFolders, which builds one card per folder
 * with a tappable row per file and posts each card to the UI thread. The Complete menu item then
 * joins the chosen paths into one result string. The two threads share selectedItems, guarded by
 * locking on the list itself, and the volatile stopped flag, which onDestroy sets so the loader
 * quits early. A tap on a file row toggles that file, and a tap on a folder title toggles the
 * whole folder.
 */
package belbelia.studio.randomslideshow;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import belbelia.studio.mylib.CustomLayoutLib_Item;
import belbelia.studio.mylib.CustomLayoutLib_Separator;
import belbelia.studio.mylib.DensityTable;
import belbelia.studio.mylib.MediaFileLoader;

import java.io.File;
import java.util.ArrayList;

public class SelectMusicActivity extends AppCompatActivity {

    /**
     * One file row: its path, the TextView that shows it, and whether it is picked. selected is
     * flipped only by click listeners, which run on the UI thread.
     */
    private class SelectableFile {
        boolean selected = false;
        String path = "";
        TextView textView = null;
    }

    Activity activity;
    /**
     * Volatile so the loading thread sees the write made by onDestroy on the UI thread and stops
     * at its next check.
     */
    volatile boolean stopped = false;

    /**
     * Replaced by the loader's result on the loading thread, and empty until then.
     */
    ArrayList<MediaFileLoader.MediaFolder> musicFolders = new ArrayList<>();
    /**
     * Every file row built so far, in folder order and then file order, picked or not. The
     * Complete handler keeps only those marked selected.
     */
    ArrayList<SelectableFile> selectedItems = new ArrayList<>();
    /**
     * Intent extra key under which the picked paths come back with RESULT_OK.
     */
    public static String EXTRA_SELECTED_MUSIC_FILES = "SelectedMusicFiles";

    @Override
    public boolean onSupportNavigateUp() {
        // Ends the screen without calling setResult, so the caller gets no paths.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_music);
        this.activity = this;

        SlideshowApp slideshowApp = (SlideshowApp) getApplication();
        Toolbar toolbar = findViewById(R.id.SmAct_tb);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //AdMobの初期化
        String manifestKEY = "ca-app-pub-0000000000000000/0000000000";
        MobileAds.initialize(getApplicationContext(), manifestKEY);
        AdView adView = findViewById(R.id.SmAct_adv);
        adView.loadAd(new AdRequest.Builder().build());


        // MusicFileの読み込み
        Thread loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadMusicFolders();
            }
        });
        loadingThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_music_files, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // 進捗を停止させる
        this.stopped = true;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.SmAct_menu_Complete) {
            // Each selected path is followed by ';', so picks "a" and "b" give "a;b;". An empty
            // string means nothing was picked.
            StringBuilder selectedPathList = new StringBuilder();

            // Locks against the loading thread, which may still be adding rows when the menu is
            // used.
            synchronized (this.selectedItems) {
                for (SelectableFile f : this.selectedItems) {
                    if (f.selected) {
                        selectedPathList.append(f.path);
                        selectedPathList.append(";");    // 「;」でPathをつなぐ
                    }
                }
            }

            String selectedPath = selectedPathList.toString();

            // With nothing picked, a notice is shown and the screen stays open with no result set.
            if (selectedPath.isEmpty()) {
                // １つも選択されていなかった場合
                AlertDialog.Builder build = new AlertDialog.Builder(this.activity);
                build.setMessage(getString(R.string.SmAct_a_NoSelect));
                build.setPositiveButton("OK", null);
                build.show();
                return true;
            }

            Intent intent = new Intent();
            intent.putExtra(EXTRA_SELECTED_MUSIC_FILES, selectedPath);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the loading thread. Null or an empty list from loadAudioFolders shows the
     * SmAct_a_NoMusic message, whose OK ends the screen.
     */
    private void loadMusicFolders() {

        MediaFileLoader mediaFileLoader = new MediaFileLoader(this.activity);
        this.musicFolders = mediaFileLoader.loadAudioFolders();

        // 音楽フォルダが無かった場合のアラートを表示
        if (this.musicFolders == null || this.musicFolders.isEmpty()) {
            SelectMusicActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No dialog once the screen is gone.
                    if (stopped) return;
                    findViewById(R.id.SmAct_ll_loading).setVisibility(View.GONE);

                    AlertDialog.Builder build = new AlertDialog.Builder(SelectMusicActivity.this.activity);
                    build.setMessage(getString(R.string.SmAct_a_NoMusic));
                    build.setCancelable(false);     //ダイアログを非キャンセルに
                    build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SelectMusicActivity.this.finish();      // 活動を終了させる
                        }
                    });
                    build.show();
                }
            });
            return;
        }

        // Each pass builds one folder card and hands it to the UI thread, so cards appear one at a
        // time in the order loadAudioFolders returned them.
        for (int item_num = 0; item_num < this.musicFolders.size(); item_num++) {

            //強制終了時はループを止める
            if (this.stopped) {
                return;
            }

            // レイアウト作成
            final LinearLayout layout = new LinearLayout(this.activity);
            layout.setOrientation(LinearLayout.VERTICAL);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(getResources().getDrawable(R.drawable.shape_mainactivity_frame));
            } else {
                layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_mainactivity_frame));
            }

            // 外側のLinearLayoutの指定
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // 座標計算用の密度テーブルを作成する
            DensityTable tableDensity = new DensityTable(this.activity);
            layoutParam.setMargins(0, 0, 0, tableDensity.dpPixelsFloat[10]);      // 下側にマージンを追加


            layout.setPadding(tableDensity.dpPixelsFloat[8], tableDensity.dpPixelsFloat[8], tableDensity.dpPixelsFloat[8], tableDensity.dpPixelsFloat[8]);  // padding

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layout.setElevation(tableDensity.dpPixelsFloat[5]);  // 影の大きさ
            }

            layout.setLayoutParams(layoutParam);

            final TextView textView = new TextView(this.activity);
            // The title shows the folder name and its file count, e.g. "Music (12)".
            textView.setText(this.musicFolders.get(item_num).getName() + " (" + this.musicFolders.get(item_num).getFileCount() + ")");
            textView.setTextSize(24);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            layout.addView(textView);

            // フォルダ
            final TextView textPath = new TextView(this.activity);
            textPath.setText(this.musicFolders.get(item_num).getPath());
            textPath.setTextSize(14);
            textPath.setTypeface(Typeface.DEFAULT_BOLD);

            layout.addView(textPath);

            // 水平線
            CustomLayoutLib_Separator separator = new CustomLayoutLib_Separator(this.activity, null);
            layout.addView(separator);

            // 音楽ファイル名表示（選択状態を含む）
            final ArrayList<SelectableFile> list = new ArrayList<>();

            for (int f = 0; f < this.musicFolders.get(item_num).getFileCount(); f++) {
                //強制終了時はループを止める
                if (this.stopped) {
                    return;
                }

                final String filePath = this.musicFolders.get(item_num).files.get(f);
                File item = new File(filePath);

                final String fileName = item.getName();

                final TextView nameView = new TextView(this.activity);
                nameView.setText(fileName);
                nameView.setTextSize(20);
                layout.addView(nameView);

                // タップしたら選択状態を反転する
                final SelectableFile selectable = new SelectableFile();
                selectable.path = filePath;
                selectable.textView = nameView;

                // Each listener captures its own selectable and nameView, so a tap toggles only that
                // file.
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectable.selected = !selectable.selected;

                        if (selectable.selected)
                            nameView.setBackgroundColor(0xFFA99A99);     // ピンク
                        else
                            nameView.setBackgroundColor(0xFFFFFF);     // 白
                    }
                });

                // Added under the lock because the UI thread may be reading selectedItems in
                // onOptionsItemSelected at the same moment.
                synchronized (this.selectedItems) {
                    this.selectedItems.add(selectable);
                }
                // list holds only this folder's rows, for the folder-title listener below.
                list.add(selectable);

                // Dividers go only between rows, so a folder with three files gets two dividers.
                if (f != this.musicFolders.get(item_num).getFileCount() - 1) {
                    CustomLayoutLib_Item divider = new CustomLayoutLib_Item(this.activity, null);
                    layout.addView(divider);
                }
            }

            // フォルダ名自体をタップしたら、フォルダすべての状態を反転させる
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // すべての状態をチェックする

                    boolean allState = true;
                    for (SelectableFile f : list) {
                        if (!allState || !f.selected) {
                            allState = false;
                        }
                    }

                    // 全状態を反転させる
                    for (SelectableFile f : list) {
                        f.selected = !allState;

                        if (f.selected)
                            f.textView.setBackgroundColor(0xFFA99A99);     // ピンク
                        else
                            f.textView.setBackgroundColor(0xFFFFFF);     // 白
                    }
                }
            });

            // Views are attached only on the UI thread; layout is final so this runnable can
            // capture it.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // 実際の表示
                    final LinearLayout linearLayout = findViewById(R.id.SmAct_ll_MusicFiles);
                    linearLayout.addView(layout);
                }
            });
        }

        // Reached only after every folder card was posted. Runnables posted from this thread run
        // in order, so the list becomes visible after all cards are added.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.SmAct_ll_loading).setVisibility(View.GONE);
                findViewById(R.id.SmAct_ll_MusicFiles).setVisibility(View.VISIBLE);
            }
        });
    }
}
