/*
 * Keeps the app's settings in one private SharedPreferences file, one key per setting. Each setter
 * writes its key through a private save helper that applies the change asynchronously. Each getter
 * reads the same key with a built-in default, which is used until that setter first runs, so a
 * getter and its setter must use the identical key string. Color defaults are resolved from
 * resources through the stored context. The last music paths are packed into one ';'-joined string
 * and split back on read.
 */
package belbelia.studio.randomslideshow;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

class SettingsStore {

    /**
     * Opened once in the constructor; every getter and setter goes through it.
     */
    private SharedPreferences prefs = null;
    /**
     * Kept only to resolve default colors from resources in getBackgroundColor and getTextColor.
     */
    private Context context;

    SettingsStore(Context c){
        this.context = c;

        // Every instance opens the same named file, so values written through one instance are
        // read by any other in the same app.
        this.prefs = this.context.getSharedPreferences("Preference.xml", Context.MODE_PRIVATE);
    }

    boolean isAvailable() {
        return true;
    }

    // Private Methods
    private void saveBoolean(String key, Boolean value){
        // Each call makes its own editor and applies it. The in-memory value changes at once and
        // the disk write happens later, so a getter called right after a setter already sees the
        // new value.
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void saveInt(String key, Integer value){
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void saveString(String key, String value){
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }


    void setFadeDisabled(boolean set) { this.saveBoolean("DisableFadeTime", set); }

    void setShowProgressBar(boolean set) { this.saveBoolean("EnableProgressBar", set); }

    void setEnableSelectPicturesFilter(boolean set) { this.saveBoolean("EnableSelectPicturesFilter", set); }

    void setTimerEnabled(boolean set) { this.saveBoolean("EnableTimer", set); }

    void setFadeTime(int set) { this.saveInt("FadeTime", set); }

    void setPicturesFilterLowerLimit(int set) { this.saveInt("FilterLowerLimit", set); }

    void setImageShownTime(int set) { this.saveInt("ImageShownTime", set); }

    void setPermissionGranted(boolean set) { this.saveBoolean("IsPermissionAllowed", set); }

    void setRandom(boolean set) { this.saveBoolean("IsRandom", set); }

    void setUpdateNoteShown(boolean set) { this.saveBoolean("IsShownUpdateInformation_v86", set); }

    void setMusicEnabled(boolean set) { this.saveBoolean("MusicEnable", set); }

    /**
     * Joins entries with ';' between them and none at the end, e.g. ["a","b"] becomes "a;b". An
     * empty list stores "", which getLastMusicPaths reads back as an empty list.
     */
    void setLastMusicPaths(ArrayList<String> pathList) {
        StringBuilder pathString = new StringBuilder();

        for(int f = 0; f < pathList.size(); f++) {
            pathString.append(pathList.get(f));

            if(f != pathList.size() - 1) {
                pathString.append(";");
            }
        }

        this.saveString("MusicPreviousPath", pathString.toString());
    }

    void setMusicRandom(boolean set) { this.saveBoolean("MusicRandom", set); }

    void setMusicRepeat(boolean set) { this.saveBoolean("MusicRepeat", set); }

    void setLastSelectedDirs(String set) { this.saveString("PreviousDirectories", set); }

    void setProhibitDuplicate(boolean set) { this.saveBoolean("ProhibitDuplicate", set); }

    void setRepeat(boolean set) { this.saveBoolean("Repeat", set); }

    void setShowFilename(boolean set) { this.saveBoolean("ShowFilename", set); }

    void setShowFullPath(boolean set) { this.saveBoolean("ShowFullPath", set); }

    void setShowTimer(boolean set) { this.saveBoolean("ShowTimer", set); }

    void setTextColor(int set    /* 色 */ ) { this.saveInt("TextColor", set); }

    void setTimerMinutes(int set) { this.saveInt("TimerMinutes", set); }

    void setWithoutScan(boolean set) { this.saveBoolean("WithoutScan", set); }

    /**
     * With no stored value, returns the Black color resource, resolved on each call.
     */
    int getBackgroundColor() { return this.prefs.getInt("BackgroundColor", ResourcesCompat.getColor(this.context.getResources(), R.color.Black, null)); } //黒

    void setBackgroundColor(int set) { this.saveInt("BackgroundColor", set); } // データを書き込む

    /**
     * Returns false until the key is first written. The key must match the one used by
     * setFadeDisabled exactly, or reads would always see the default.
     */
    boolean isFadeDisabled() { return this.prefs.getBoolean("DisableFadeTime", false); }

    boolean isShowProgressBar() { return this.prefs.getBoolean("EnableProgressBar", false); }

    boolean isEnableSelectPicturesFilter() { return this.prefs.getBoolean("EnableSelectPicturesFilter", false); }

    boolean isTimerEnabled() { return this.prefs.getBoolean("EnableTimer", false); }

    /**
     * Numeric defaults when nothing is stored: 1000 here, 10 for the filter lower limit, 3000 for
     * the image shown time and 10 for the timer minutes.
     */
    int getFadeTime() { return this.prefs.getInt("FadeTime", 1000); }

    int getPicturesFilterLowerLimit() { return this.prefs.getInt("FilterLowerLimit", 10); }

    int getImageShownTime() { return this.prefs.getInt("ImageShownTime", 3000); }

    boolean isPermissionGranted() { return this.prefs.getBoolean("IsPermissionAllowed", false); }

    /**
     * Random order is on by default, as are music, music random, music repeat and repeat; the
     * other flags default to off.
     */
    boolean isRandom() {
        return this.prefs.getBoolean("IsRandom", true);
    }

    boolean isUpdateNoteShown() { return this.prefs.getBoolean("IsShownUpdateInformation_v86", false); }

    boolean isMusicEnabled() {
        return this.prefs.getBoolean("MusicEnable", true);
    }

    /**
     * Inverse of setLastMusicPaths. Empty pieces are dropped, so "a;b", "a;b;" and ";a;;b" all
     * give [a, b].
     */
    ArrayList<String> getLastMusicPaths() {

        ArrayList<String> returnList = new ArrayList<>();

        // A key that was never written gives an empty list, and this check also keeps a null from
        // reaching split below.
        if(!this.prefs.contains("MusicPreviousPath"))
            return returnList;

        String pathString = this.prefs.getString("MusicPreviousPath", null);
        // split already drops trailing empty pieces, and the loop below removes leading and
        // doubled ones.
        String[] pathArray = pathString.split(";");     // セミコロンで区切る

        for(int f = 0; f < pathArray.length; f++) {
            if(!pathArray[f].isEmpty()) {
                returnList.add(pathArray[f]);
            }
        }


        return returnList;
    }

    boolean isMusicRandom() {
        return this.prefs.getBoolean("MusicRandom", true);
    }

    boolean isMusicRepeat() {
        return this.prefs.getBoolean("MusicRepeat", true);
    }

    String getLastSelectedDirs() {
        // Returns "" when never set. The string is stored and returned as given, with no
        // splitting.
        return this.prefs.getString("PreviousDirectories", "");
    }

    boolean isProhibitDuplicate() {
        return this.prefs.getBoolean("ProhibitDuplicate", false);
    }

    boolean isRepeat() {
        return this.prefs.getBoolean("Repeat", true);
    }

    boolean isShowFilename() {
        return this.prefs.getBoolean("ShowFilename", false);
    }

    boolean isShowFullPath() {
        return this.prefs.getBoolean("ShowFullPath", false);
    }

    boolean isShowTimer() {
        return this.prefs.getBoolean("ShowTimer", false);
    }

    int getTextColor() {
        // With no stored value, returns the White color resource.
        return this.prefs.getInt("TextColor", ResourcesCompat.getColor(this.context.getResources(), R.color.White, null));
    } // 白

    int getTimerMinutes() {
        return this.prefs.getInt("TimerMinutes", 10);
    }

    boolean isUseGlide() { return this.prefs.getBoolean("UseGlide", true); }

    boolean isWithoutScan() {
        return this.prefs.getBoolean("WithoutScan", false);
    }

}
