/*
 * Prints the activity's title, the now-playing text and each list row as a numbered line, joining
 * a row's visible texts with " | ".
 */
package com.syleren.enginecarsound;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=Start` opens Audio70349
 * from the launcher as Android would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Audio70349 activity = new AppHost().start();
        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println("now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        ListView list = activity.getListView();
        ListAdapter rows = list.getAdapter();
        // The null check covers a list with no adapter yet; numbering starts at 1.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            System.out.println((i + 1) + ". " + texts(rows.getView(i, null, list)));
        }
    }

    /**
     * Walks the view depth first: a TextView gives its text, a group joins the non-empty texts of
     * its children, and any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A hidden or gone child is skipped together with everything under it.
                if (child.getVisibility() != View.VISIBLE) continue;
                String text = texts(child);
                if (text.length() > 0) out.append(out.length() > 0 ? " | " : "").append(text);
            }
        }
        return out.toString();
    }
}
