package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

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
            Uri uri = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // A missing sound, a failed download or copy, a refused insert or no WRITE_SETTINGS
            // permission all end here.
            Log.w("SetRingtoneService", "Could not set the sound", e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    /**
     * Copies the sound into the shared folder for the type and returns its MediaStore row, marked
     * as that kind of sound. A file that an earlier run saved there keeps its row, so setting a
     * sound again adds no duplicate.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectoryForType(type);
        String name = new File(item.getPath()).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle().length() > 0 ? item.getTitle() : name);
        if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try (InputStream in = openSound(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore names the file in the shared folder and the bytes go
                // through the row's stream; the row stays pending until they are all written.
                String relativePath = directory + "/";
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = saveRow(resolver, values, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
                copy(in, resolver.openOutputStream(uri, "wt"));
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return saveRow(resolver, values, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
        }
    }

    /** Updates the row that matches the selection with the values, or inserts one when none does. */
    private static Uri saveRow(ContentResolver resolver, ContentValues values, String selection, String... args) throws IOException {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = resolver.query(table, new String[] { BaseColumns._ID }, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        Uri uri = resolver.insert(table, values);
        if (uri == null) throw new IOException("MediaStore refused " + values);
        return uri;
    }

    /** An ASSET item comes from the playlist's assets folder, any other from its URI over HTTP. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) return getAssets().open(Playlist.assetPath(folder, item.getUri()));
        HttpURLConnection connection = (HttpURLConnection) new URL(item.getUri()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.getUri());
        }
        return connection.getInputStream();
    }

    /** Copies the whole input into the output and closes the output. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) throw new IOException("Nowhere to write the sound");
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) target.write(buffer, 0, count);
        }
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
