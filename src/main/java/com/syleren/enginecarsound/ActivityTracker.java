/*
 * Logs each screen lifecycle event as one info line under a single tag, built from the event word
 * and the activity's simple class name; onRestart takes no activity and logs only "restart". Each
 * method is meant to be called from the matching lifecycle callback, and no state is kept between
 * calls.
 */
package com.syleren.enginecarsound;

import android.app.Activity;
import android.util.Log;

/** Records each screen's lifecycle to the log; there is no analytics service. */
public final class ActivityTracker {
    private static final String TAG = "ActivityTracker";

    private ActivityTracker() {
    }

    public static void onCreate(Activity activity) {
        record("create", activity);
    }

    public static void onStart(Activity activity) {
        record("start", activity);
    }

    public static void onRestart() {
        Log.i(TAG, "restart");
    }

    public static void onResume(Activity activity) {
        record("resume", activity);
    }

    public static void onPause(Activity activity) {
        record("pause", activity);
    }

    public static void onStop(Activity activity) {
        record("stop", activity);
    }

    public static void onDestroy(Activity activity) {
        record("destroy", activity);
    }

    public static void onBackPressed(Activity activity) {
        record("back", activity);
    }

    /**
     * Uses the simple class name, so an activity class Foo in any package logs as "pause Foo".
     */
    private static void record(String event, Activity activity) {
        Log.i(TAG, event + " " + activity.getClass().getSimpleName());
    }
}
