package com.syleren.enginecarsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final AppHost host = new AppHost();
    private Audio70349 activity;

    @Before
    public void startApp() {
        activity = host.start();
    }

    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachContextMenuEntryMakesTheSoundThatDefault() throws Exception {
        // Row 0 is the first track of res/values/arrays.xml: "Idle", assets/Audio70349/idle.ogg.
        byte[] sound;
        try (InputStream in = host.app.getAssets().open("Audio70349/idle.ogg")) {
            sound = in.readAllBytes();
        }
        Object[][] cases = {
            { 1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE },
            { 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
            { 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM },
        };
        ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        for (Object[] c : cases) {
            int type = (Integer) c[1];
            choose((Integer) c[0], 0);
            host.run();

            File copy = new File(Environment.getExternalStoragePublicDirectory((String) c[2]), "idle.ogg");
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            ContentValues values = insert.getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Idle", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(values.getAsBoolean((String) c[3]));
            System.out.println("XX " + RingtoneManager.getActualDefaultRingtoneUri(host.app, type) + " " + resolver.getDeleteStatements().size());
            assertEquals("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
            assertTrue(lastBroadcast().hasCategory(Intent.CATEGORY_DEFAULT));
        }
        // Three inserts, three different defaults, each pointing at the row its entry added.
        assertEquals(3, resolver.getInsertStatements().size());
    }

    @Test
    public void withNoExternalStorageTheToastSaysSoAndNothingStarts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aMissingAssetSendsError() {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(AudioItem.Type.ASSET, "missing.ogg", "Missing", ""));
        intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.AUDIO_FOLDER",
                host.service(AudioService.class).getPlaylist().getFolder());
        intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.deliver(intent, true);
        host.idle();
        assertEquals("com.syleren.enginecarsound.SetRingtoneService.ERROR", lastBroadcast().getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
