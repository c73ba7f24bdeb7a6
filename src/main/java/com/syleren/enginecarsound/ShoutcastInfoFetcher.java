package com.syleren.enginecarsound;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast (v1) server's status page, http://host:port/7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class ShoutcastInfoFetcher {
    /** Receives what a fetch read: {@link ShoutcastInfo#empty()} when nothing could be read. */
    interface Listener {
        void onInfoReceived(ShoutcastInfo info);
    }

    private static final int TIMEOUT_MS = 15000;

    private ShoutcastInfoFetcher() {
    }

    /** Fetches the details of the stream at streamUri from its server; blocks, so not on the main thread. */
    static ShoutcastInfo fetch(String streamUri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A v1 server sends the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return ShoutcastInfo.empty();
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) page.write(buffer, 0, n);
                return parse(page.toString(charset(connection.getContentType())));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The charset a Content-Type names, else ISO-8859-1, which v1 servers use. */
    static String charset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) return part.substring(8).replace("\"", "").trim();
            }
        }
        return "ISO-8859-1";
    }

    /**
     * Reads the status page; the song title is all that follows the sixth comma, so it may hold
     * commas itself. A page that does not have the six numbers gives {@link ShoutcastInfo#empty()}.
     */
    static ShoutcastInfo parse(String page) {
        String text = Html.fromHtml(page).toString().trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) return ShoutcastInfo.empty();
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        String songTitle = fields.length > 6 ? fields[6].trim() : "";
        return new ShoutcastInfo(songTitle, numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5]);
    }
}
