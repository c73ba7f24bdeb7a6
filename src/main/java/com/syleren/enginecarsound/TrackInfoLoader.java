package com.syleren.enginecarsound;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background and hand it to a listener on the
 * main thread. A cancelled loader never calls its listener.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year, String shoutcast, String description);
    }

    private final Listener listener;

    TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /** Hands the info to the listener (null texts as ""), unless the loader was cancelled. */
    final void deliver(String title, String album, String artist, String year, String shoutcast, String description) {
        if (isCancelled() || listener == null) return;
        listener.onTrackInfo(text(title), text(album), text(artist), text(year), text(shoutcast), text(description));
    }

    static String text(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The application, for the app's strings: the loaders are built with only a listener, so the
     * context is asked of the framework; null if it cannot tell.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
