package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a playlist item's sound into the shared folder for ringtones, notification sounds or
 * alarm sounds, adds it to MediaStore as that kind of sound and makes it the device's default.
 * Each intent ends in one broadcast: RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.syleren.enginecarsound.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.syleren.enginecarsound.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.syleren.enginecarsound.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.syleren.enginecarsound.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.syleren.enginecarsound.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null) throw new IOException("No audio item");
            File file = copySound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.getTitle(), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A missing sound, a failed download or copy, a refused insert or no WRITE_SETTINGS
            // permission all end here.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    private File copySound(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File file = new File(dir, new File(item.getPath()).getName());
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.getUri());
        } else {
            connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.getUri());
            }
            in = connection.getInputStream();
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) out.write(buffer, 0, count);
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return file;
    }

    /** Replaces any earlier row for the same file, so setting a sound again adds no duplicate. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title.length() > 0 ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(table, values);
        if (uri == null) throw new IOException("MediaStore refused " + path);
        return uri;
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
