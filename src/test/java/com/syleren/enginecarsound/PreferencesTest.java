/*
 * Follows the settings item from the playback screen into PodcastPreferences and checks the play
 * mode preference there. The intent the menu started is used to build the preferences screen. The
 * list preference's summary and PodcastPreferences.getDefaultPlayMode must both follow the chosen
 * value. Last, PlaybackService is bound from that screen, and stopping the screen must release the
 * binding.
 */
package com.syleren.enginecarsound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.ListPreference;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    @SuppressWarnings("deprecation")
    public void settingsOpensPreferencesWhoseSummaryFollowsTheChosenMode() {
        AppHost host = new AppHost();
        Audio70349 activity = host.start();
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.settings, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The settings item starts PodcastPreferences by its component.
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());

        // Built from the very intent the menu started, and run through setup.
        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class, opened).setup();
        ListPreference mode = (ListPreference) screen.get().findPreference("DEFAULT_PLAY_MODE");
        // Before any choice, the summary and the stored default both read Stream.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // Setting DOWNLOAD by its enum name updates both the summary text and the default read
        // back.
        mode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // a binding held for the screen is released when it stops
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        // bind must succeed; after pause and stop, the connection must be among those recorded as
        // unbound.
        assertTrue(PlaybackService.bind(screen.get(), connection));
        screen.pause().stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
    }
}
