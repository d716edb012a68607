package com.jaltaren.alquran.quran.mishary.alafasy;

import android.content.Context;

/**
 * Title and icon of a screen's action bar.
 */
public class ActionBarHelper {

    public String getActionBarTitle(Context context, String screen) {
        return MenuHelper.getActivityTitle(context, 0);
    }

    public int getIcon(Context context, String screen) {
        return R.drawable.ic_launcher;
    }
}
