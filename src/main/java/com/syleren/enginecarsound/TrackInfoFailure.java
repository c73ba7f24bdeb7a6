package com.syleren.enginecarsound;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports by toast, without showing the info dialog.
 */
final class TrackInfoFailure implements Runnable {
    final Audio70349 activity;

    TrackInfoFailure(final Audio70349 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio70349.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
