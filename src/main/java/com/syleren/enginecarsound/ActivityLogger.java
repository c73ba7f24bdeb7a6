package com.syleren.enginecarsound;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/** Writes which screen was opened, and by what intent, to the log. */
public final class ActivityLogger {
    private static final String TAG = "ActivityLogger";

    private ActivityLogger() {
    }

    public static void logActivity(Activity activity) {
        Intent intent = activity.getIntent();
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, activity.getClass().getName() + (action != null ? " opened by " + action : " opened"));
    }
}
