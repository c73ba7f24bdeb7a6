package com.syleren.enginecarsound;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast, without showing dialog 2.
 */
final class Audio70349$9 implements Runnable {
    final Audio70349 outer;

    Audio70349$9(final Audio70349 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
