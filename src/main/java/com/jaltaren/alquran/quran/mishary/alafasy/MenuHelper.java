/*
 * Holds static helpers that the screens call to show and fill the action bar, add the shared
 * options menu and handle the home button. Titles come from the activity_000_titles array, with
 * the app name as the fallback, and home goes back to the episode list screen.
 */
package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options menu parts that the screens share.
 */
public class MenuHelper {

    /**
     * The application's theme resource id from the manifest, or 0 when none is set.
     */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    public static void applyTheme(Activity activity, ActionBar actionBar, int theme) {
        updateActionBar(actionBar, theme);
    }

    /**
     * Shows the bar whenever the screen has a theme with one.
     */
    public static void updateActionBar(ActionBar actionBar, int theme) {
        // A zero theme or a null bar leaves the bar as it is; nothing here hides it.
        if (actionBar != null && theme != 0) {
            actionBar.show();
        }
    }

    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String title) {
        setHomeOptions(actionBar, true, homeAsUp);
        setTitle(actionBar, title);
    }

    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int icon) {
        setHomeOptions(actionBar, true, homeAsUp);
        actionBar.setIcon(icon);
    }

    public static void setHomeOptions(ActionBar actionBar, boolean showHome, boolean homeAsUp) {
        actionBar.setDisplayShowHomeEnabled(showHome);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // The home button is clickable only when it shows as up.
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    public static String getAppName(Context context, int theme) {
        return context.getString(R.string.app_name);
    }

    /**
     * The title paired with the class at this index of activity_000_classes, or the app name.
     */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // With three titles, index 2 gives the third title, while index 3 or -1 gives the app
        // name.
        return index >= 0 && index < titles.length ? titles[index] : getAppName(context, 0);
    }

    public static void addCommonItems(MenuInflater inflater, Menu menu, boolean add) {
        if (add) {
            inflater.inflate(R.menu.common_options_menu, menu);
        }
    }

    /**
     * Home (up) returns to the episode list.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(activity, Podcast17684.class);
            // CLEAR_TOP reuses a list screen already in the stack and drops the screens above it;
            // finish then closes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        // False leaves every other item to the caller.
        return false;
    }
}
