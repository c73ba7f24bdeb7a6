/*
 * Checks the look and menus of the Audio70349 screen. One test inspects the view tree: stacking
 * order, colours, and the list and controls placed under the action bar. The others fire options
 * and context items, then read started activities and services, toasts, saved preferences and
 * service state. Last come the title's marquee and ColorParser's rejection of malformed colours.
 */
package com.syleren.enginecarsound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();
    private Audio70349 activity;

    @Before
    public void start() {
        activity = host.start();
    }

    private void pick(int id) {
        // Fires an options item, then lets host.idle() run what it queued.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        host.idle();
    }

    @Test
    public void showsBackgroundFrostingListAndControlsUnderTheActionBar() {
        ImageView background = (ImageView) activity.findViewById(R.id.background_image);
        View frosting = activity.findViewById(R.id.background_frosting);
        ListView list = activity.getListView();
        // The list and the controls share one column, with the controls as its second child.
        ViewGroup column = (ViewGroup) list.getParent();
        View controls = column.getChildAt(1);
        ViewGroup screen = (ViewGroup) background.getParent();

        assertNotNull(background.getDrawable());
        assertEquals(0x7F333333, ((ColorDrawable) frosting.getBackground()).getColor());
        // drawn in this order: background, frosting, then the list above the controls
        assertEquals(0, screen.indexOfChild(background));
        assertEquals(1, screen.indexOfChild(frosting));
        assertEquals(2, screen.indexOfChild(column));
        assertEquals(0xFFBEBEBE, ((TextView) controls.findViewById(R.id.track_title)).getCurrentTextColor());
        // The list ends at or above the controls, which reach the column's bottom edge.
        assertTrue(list.getBottom() <= controls.getTop());
        assertEquals(column.getHeight(), controls.getBottom());

        assertTrue(activity.getSupportActionBar().isShowing());
        int[] bar = new int[2], content = new int[2];
        // The action bar container has a framework id, so it is looked up by name in the android
        // package.
        View barView = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("action_bar_container", "id", "android"));
        barView.getLocationInWindow(bar);
        screen.getLocationInWindow(content);
        assertTrue(barView.getHeight() > 0 && list.getHeight() > 0);
        // Content begins no higher than the bar's bottom, so the bar overlaps none of it.
        assertTrue(content[1] >= bar[1] + barView.getHeight());
    }

    @Test
    public void optionsMenuItemsDoWhatTheirCasesSay() {
        AudioService service = host.service(AudioService.class);
        // with no track, Share's text names the app (buildShareIntent's last resort)
        assertFalse(service.hasTrack());
        pick(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Engine Car Sound", share.getStringExtra(Intent.EXTRA_TEXT));

        pick(R.id.stop);
        // Stop starts the service with its stop action, rather than calling it directly.
        assertEquals(service.getStopAction(), shadowOf(host.app).getNextStartedService().getAction());

        // the spinner takes the refresh item's place in the bar (SeekBar is a ProgressBar too)
        int spinners = progressBars(activity.getWindow().getDecorView());
        pick(R.id.refresh);
        // Refresh asks the Audio70349 playlist manager to expand, and the bar's spinner raises the
        // ProgressBar count by one.
        assertEquals("com.syleren.enginecarsound.Audio70349.PlaylistManager.action.EXPAND",
                shadowOf(host.app).getNextStartedService().getAction());
        assertEquals(spinners + 1, progressBars(activity.getWindow().getDecorView()));

        pick(R.id.goto_current_track);
        // With no current track, goto only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // shuffle items are not reported handled; their change still happens
        SharedPreferences modes = activity.getSharedPreferences("com.syleren.enginecarsound.AudioActivity", 0);
        pick(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        pick(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        // Repeat single is checked on the service; the other modes are checked in the saved
        // preferences.
        pick(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        pick(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        pick(R.id.repeat_mode_off);
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void rowContextMenuSharesThatSound() {
        // A context item with id 1 in group 4, passed straight to the activity; the text it shares
        // names Revving.
        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        activity.onContextItemSelected(share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Revving", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void titleKeepsItsMarqueeWithoutFocus() {
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        // Even after the window loses focus and the list takes focus, the title must still report
        // itself focused.
        title.onWindowFocusChanged(false);
        activity.getListView().requestFocus();
        assertTrue(title.isFocused());
    }

    private static int progressBars(View view) {
        // Counts the view itself, then recurses into its children, so every ProgressBar in the
        // tree is counted, seek bars included.
        int count = view instanceof ProgressBar ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += progressBars(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void colorParserRejectsWhatIsNoColour() {
        // Cases: no leading #, only five hex digits, and a non-hex g; each must throw
        // IllegalArgumentException.
        for (String bad : new String[] { "bebebe", "#bebeb", "#bebebg" }) {
            try {
                ColorParser.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
