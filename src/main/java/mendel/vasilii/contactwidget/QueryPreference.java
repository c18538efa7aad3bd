/*
 * Reads and writes single values in the app's default SharedPreferences, with one getter per key
 * and a setter for six of the seven keys. Each getter supplies its own default: gray rgb(100, 100,
 * 100) for both colors, 4 for margin_h, and 0 or false for the rest. Setters use apply, so the new
 * value is visible to later getters at once while the disk write happens in the background.
 */
package mendel.vasilii.contactwidget;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class QueryPreference {
    private static final String PREF_COUNTS = "counts";
    private static final String PREF_SETTING_PAGE = "setting_page";
    private static final String PREF_REMOVED_ADS = "removed_ads";
    private static final String PREF_MARGIN_W = "margin_w";
    private static final String PREF_MARGIN_H = "margin_h";

    /**
     * Unlike the other keys, these two are public, so code outside this class can refer to them.
     */
    public static final String PREF_DIALOG_COLOR = "dialog_color";
    public static final String PREF_CURRENT_COLOR = "current_color";

    public static int getCurrentColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_CURRENT_COLOR, Color.rgb(100, 100, 100));
    }
    /**
     * dialog_color has a getter here but no setter. When unset, it falls back to the same gray as
     * current_color.
     */
    public static int getDialogColor(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_DIALOG_COLOR, Color.rgb(100, 100, 100));
    }
    public static void setCurrentColor(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_CURRENT_COLOR, color)
                .apply();
    }

    public static int getCounts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_COUNTS, 0);
    }
    public static void setCounts(Context context, int cityId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_COUNTS, cityId)
                .apply();
    }

    public static int getSettingPage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_SETTING_PAGE, 0);
    }
    public static void setSettingPage(Context context, int page) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_SETTING_PAGE, page)
                .apply();
    }

    public static boolean getRemovedAds(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_REMOVED_ADS, false);
    }
    /**
     * removed_ads reads false until this setter has stored a value.
     */
    public static void setRemovedAds(Context context, boolean appId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_REMOVED_ADS, appId)
                .apply();
    }

    public static int getMarginW(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_MARGIN_W, 0);
    }
    public static void setMarginW(Context context, int appId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_MARGIN_W, appId)
                .apply();
    }

    /**
     * margin_h defaults to 4 while margin_w defaults to 0, so an unset height margin is not zero.
     */
    public static int getMarginH(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_MARGIN_H, 4);
    }
    public static void setMarginH(Context context, int appId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_MARGIN_H, appId)
                .apply();
    }

}
