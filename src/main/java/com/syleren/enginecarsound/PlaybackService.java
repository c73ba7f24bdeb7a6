package com.syleren.enginecarsound;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * A binding to the playback service (AudioService) held for a screen that is not the player,
 * released by unbind when that screen stops.
 */
public final class PlaybackService {
    private static Context boundContext;
    private static ServiceConnection connection;

    private PlaybackService() {
    }

    /** Binds context to AudioService through conn, replacing a binding held before. */
    static boolean bind(Context context, ServiceConnection conn) {
        unbind(boundContext);
        boolean bound = context.bindService(new Intent(context, AudioService.class), conn, Context.BIND_AUTO_CREATE);
        if (bound) {
            boundContext = context;
            connection = conn;
        }
        return bound;
    }

    /** Releases the binding held for context, if any. */
    public static void unbind(Context context) {
        if (connection != null && context != null && context == boundContext) {
            context.unbindService(connection);
            connection = null;
            boundContext = null;
        }
    }
}
