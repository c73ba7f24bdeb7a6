package com.syleren.enginecarsound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets up the Sherlock action bar from the screen's theme and handles the menu items every
 * screen shares (default_options_menu).
 */
public final class ActionBarUtils {

    private ActionBarUtils() {
    }

    /** Shows or hides the title, and the "up" arrow on the home button. */
    public static void setupActionBar(ActionBar bar, boolean showTitle, boolean showHomeAsUp) {
        bar.setDisplayShowTitleEnabled(showTitle);
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public static void setTitle(ActionBar bar, String title) {
        bar.setTitle(title);
    }

    /** The theme the activity runs with: its own from the manifest, else the application's. */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the application's theme below
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** Enables the home button and, when iconId is a drawable (not 0), shows it as the icon. */
    public static void setHomeButton(ActionBar bar, boolean enabled, int iconId) {
        bar.setHomeButtonEnabled(enabled);
        if (iconId != 0) bar.setIcon(iconId);
    }

    /** Titles the bar as the theme does (see getAppTitle) and applies the theme's backgrounds. */
    public static void applyTheme(Activity activity, ActionBar bar, int themeId) {
        setTitle(bar, getAppTitle(activity, themeId));
        updateTheme(bar, themeId);
    }

    /** Gives the bar the backgrounds set by the theme's action bar style. */
    public static void updateTheme(ActionBar bar, int themeId) {
        if (bar == null) return;
        TypedArray style = barStyle(bar.getThemedContext(), themeId, new int[] {
                android.R.attr.background, android.R.attr.backgroundStacked, android.R.attr.backgroundSplit });
        if (style == null) return;
        Drawable background = style.getDrawable(0);
        Drawable stacked = style.getDrawable(1);
        Drawable split = style.getDrawable(2);
        style.recycle();
        if (background != null) bar.setBackgroundDrawable(background);
        if (stacked != null) bar.setStackedBackgroundDrawable(stacked);
        if (split != null) bar.setSplitBackgroundDrawable(split);
    }

    /** The title the theme's action bar style gives, else the application's label. */
    public static String getAppTitle(Context context, int themeId) {
        TypedArray style = barStyle(context, themeId, new int[] { android.R.attr.title });
        if (style != null) {
            CharSequence title = style.getText(0);
            style.recycle();
            if (title != null && title.length() > 0) return title.toString();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Runs the items of default_options_menu: settings opens PodcastPreferences, rate_app the
     * app's store page, more_apps its maker's page. False for any other item.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            activity.startActivity(new Intent(activity, PodcastPreferences.class));
        } else if (id == R.id.rate_app) {
            MarketLinks.attach(activity);
            new Market63048().runIntent(activity);
        } else if (id == R.id.more_apps) {
            MarketLinks.attach(activity);
            new Market63049().runIntent(activity);
        } else {
            return false;
        }
        return true;
    }

    /** The attrs of the action bar style that themeId names; null when it names none. */
    private static TypedArray barStyle(Context context, int themeId, int[] attrs) {
        if (themeId <= 0) return null;
        TypedArray theme = context.obtainStyledAttributes(themeId, new int[] { android.R.attr.actionBarStyle });
        int styleId = theme.getResourceId(0, 0);
        theme.recycle();
        return styleId == 0 ? null : context.obtainStyledAttributes(styleId, attrs);
    }

    /** Finds drawables by name, remembering each answer. */
    public static class IconLookup {
        private final Map<String, Integer> found = new HashMap<String, Integer>();

        /** The id of the app's drawable with that name, 0 when there is none. */
        public int find(Context context, String drawableName) {
            Integer id = found.get(drawableName);
            if (id == null) {
                id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                found.put(drawableName, id);
            }
            return id;
        }
    }
}
