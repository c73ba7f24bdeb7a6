package com.syleren.enginecarsound;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links (Market63048, Market63049). Which store the app came from is read from the
 * device only: Amazon devices by their maker, another store by the installer of this app.
 */
public final class MarketLinks {
    private static final String DETAILS = "details?id=";
    private static final String PLAY_INSTALLER = "com.android.vending";

    /** The application, for questions asked without a context; set by attach. */
    private static Context app;

    private MarketLinks() {
    }

    /** Remembers the application so isAlternateStore can ask who installed it. */
    static void attach(Context context) {
        app = context.getApplicationContext();
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package id of a "details?id=" link ("details?id=a.b&x=y" gives "a.b"); "" otherwise. */
    public static String resolveAmazonId(String link) {
        if (link == null || !link.startsWith(DETAILS)) return "";
        String id = link.substring(DETAILS.length());
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /** Views primary; when no app takes it, fallback. A toast says when nothing opens at all. */
    public static void openLink(Context context, String primary, String fallback) {
        Intent intent = view(context, primary);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) intent = view(context, fallback);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when a store other than Google Play installed this app (a package installer, i.e. a
     * side-loaded app, is no store). False when not attached.
     */
    public static boolean isAlternateStore() {
        String installer = installer(app);
        return installer != null && !installer.equals(PLAY_INSTALLER) && !installer.endsWith(".packageinstaller");
    }

    /** The market:// form of link when the store that installed this app takes it; "" otherwise. */
    public static String resolveAlternateId(Context context, String link) {
        String installer = installer(context);
        if (installer == null) return "";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + link)).setPackage(installer);
        return context.getPackageManager().resolveActivity(intent, 0) != null ? intent.getDataString() : "";
    }

    @SuppressWarnings("deprecation")
    private static String installer(Context context) {
        if (context == null) return null;
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Intent view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
