package com.syleren.enginecarsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Builds the activity's message dialog (dialog 0). */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * A dialog titled with the app's name and an OK button that closes it. The message starts
     * empty; whoever shows the dialog sets it with AlertDialog.setMessage.
     */
    public static Dialog createDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
