/*
 * Checks where the rate and more-apps menu items send the user. pick() fires an item and reads the
 * activity it started. storeTakes() makes the package manager report that an app handles a link.
 * Varying the manufacturer and the recorded installer shows which link is chosen, and when nothing
 * opens.
 */
package com.syleren.enginecarsound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {
    private static final String APP = "com.syleren.enginecarsound";
    private Audio70349 activity;

    @Before
    public void start() {
        activity = new AppHost().start();
    }

    /** Picks the store item and returns the link it viewed, null when it opened nothing. */
    private String pick(int id) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        // getNextStartedActivity removes the intent it returns, so each pick sees only what its
        // own item started.
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        if (viewed == null) return null;
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        return viewed.getDataString();
    }

    /**
     * Registers a made-up activity of package store as the handler of a VIEW intent for link; with
     * store null, the registered intent names no package.
     */
    private void storeTakes(String link, String store) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = store;
        info.activityInfo.name = store + ".Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(store), info);
    }

    @Test
    public void storeItemsViewTheMarketLinkOrTheWebPageWhenNothingTakesIt() {
        // Nothing is registered yet, so rate_app falls back to the Play web page.
        assertEquals("http://play.google.com/store/apps/details?id=" + APP, pick(R.id.rate_app));
        storeTakes("market://developer?id=Syleren", null);
        assertEquals("market://developer?id=Syleren", pick(R.id.more_apps));
    }

    @Test
    public void onAmazonTheAppPageOpensThereAndTheDeveloperPageCannot() {
        // With Amazon as the manufacturer, rate_app opens the Amazon page, while more_apps opens
        // nothing and shows the failure toast instead.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/" + APP, pick(R.id.rate_app));
        assertNull(pick(R.id.more_apps));
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void anotherStoreGetsTheLinkOnlyWhenItTakesMarketLinks() {
        // With another installer, rate_app targets that store: it opens nothing while the store
        // takes no market link (no web fallback), and the market link once it does.
        activity.getPackageManager().setInstallerPackageName(APP, "org.example.store");
        assertNull(pick(R.id.rate_app));
        storeTakes("market://details?id=" + APP, "org.example.store");
        assertEquals("market://details?id=" + APP, pick(R.id.rate_app));
    }
}
