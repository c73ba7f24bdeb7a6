/*
 * Drives the ringtone feature under Robolectric, once through the activity's context menu and once
 * by handing the service an intent directly, then checks the broadcast sent, the system default
 * sound URIs and the MediaStore rows written. Each menu choice is made with a RoboMenuItem whose
 * group picks the sound type and whose item id picks the playlist row, and host.run() follows
 * before anything is checked. Shared storage is mounted before each test starts the app, and one
 * test unmounts it again to check the refusal path.
 */
package com.syleren.enginecarsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own host and app.
     */
    private final AppHost host = new AppHost();
    private Audio70349 activity;

    @Before
    public void startApp() {
        // Robolectric's shared storage starts out unmounted; a phone's is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.start();
    }

    /**
     * Picks a context-menu entry without opening the menu: group is the action, and row, passed as
     * the item id, is the playlist position.
     */
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Broadcasts are listed in the order they were sent, so the last one is the newest; this
     * throws if nothing was broadcast yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * try-with-resources closes the stream even when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void eachContextMenuEntryMakesTheSoundThatDefault() throws Exception {
        // Row 0 is the first track of res/values/arrays.xml: "Idle", assets/Audio70349/idle.ogg.
        byte[] sound = read(host.app.getAssets().open("Audio70349/idle.ogg"));
        // Each case holds the menu group, the RingtoneManager type it should set, the expected
        // RELATIVE_PATH and the flag column that must read 1.
        Object[][] cases = {
            { 1, RingtoneManager.TYPE_RINGTONE, "Ringtones/", MediaStore.Audio.AudioColumns.IS_RINGTONE },
            { 2, RingtoneManager.TYPE_NOTIFICATION, "Notifications/", MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
            { 3, RingtoneManager.TYPE_ALARM, "Alarms/", MediaStore.Audio.AudioColumns.IS_ALARM },
        };
        // All three types are set in the same app, so each pass must leave its own default and its
        // own row.
        for (Object[] c : cases) {
            choose((Integer) c[0], 0);
            host.run();

            assertEquals("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
            assertTrue(lastBroadcast().hasCategory(Intent.CATEGORY_DEFAULT));
            Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(host.app, (Integer) c[1]);
            // The bytes served for the chosen URI must equal the asset's bytes, which shows that
            // the whole file was copied.
            assertArrayEquals(sound, read(host.app.getContentResolver().openInputStream(chosen)));
            String[] columns = { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.IS_PENDING, (String) c[3] };
            try (Cursor row = host.app.getContentResolver().query(chosen, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(c[2], row.getString(0));
                assertEquals("idle.ogg", row.getString(1));
                assertEquals("Idle", row.getString(2));
                // IS_PENDING of 0 means the row was published and not left half-written.
                assertEquals(0, row.getInt(3));
                assertEquals(1, row.getInt(4));
            }
        }
        // Setting the same sound again reuses its file and row.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        choose(1, 0);
        host.run();
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] { "idle.ogg" }, null)) {
            // Three rows, one per type from the loop; the fourth choice added no new row.
            assertEquals(3, rows.getCount());
        }
    }

    @Test
    public void withNoExternalStorageTheToastSaysSoAndNothingStarts() {
        // Unmounted after the app started, so the storage check must happen when the entry is
        // chosen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // A null next service means the choice stopped at the toast and no service was started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aMissingAssetSendsError() {
        // Building the intent by hand lets the test name an asset that is not in the playlist.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(AudioItem.Type.ASSET, "missing.ogg", "Missing", ""));
        intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.AUDIO_FOLDER", "Audio70349");
        intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.deliver(intent, true);
        host.idle();
        assertEquals("com.syleren.enginecarsound.SetRingtoneService.ERROR", lastBroadcast().getAction());
        // A null default shows that the failure left the alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
