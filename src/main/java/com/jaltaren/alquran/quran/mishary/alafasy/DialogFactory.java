package com.jaltaren.alquran.quran.mishary.alafasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Dialog 0 of both screens: the app's name with an OK button.
 */
public class DialogFactory {

    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
