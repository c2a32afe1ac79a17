/*
 * Reads and taps the browsing screen's ListView for tests. Entry names come from the adapter's
 * FileInfo items, so they cover rows that are not on screen. Row looks only among the views the
 * list has laid out. A tapped entry is followed by settle, so the answer is in the list before the
 * test goes on.
 */
package com.vellevio.workplace.core.browsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevio.workplace.core.AppTestBase;
import com.vellevio.workplace.core.R;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Helpers for the browsing screen's list. */
public abstract class BrowsingTestBase extends AppTestBase {

    /** Taps the named entry; the list ignores a tap within a second of the one before. */
    protected void open(Activity browsing, String name) throws InterruptedException {
        // Robolectric's clock does not move by itself, so without this step a second open would
        // fall inside the one-second window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ListView list = browsing.findViewById(R.id.browser_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileInfo) list.getItemAtPosition(i)).getName().equals(name)) {
                // The list holds views only for shown rows, so the view's index is the position
                // minus the first visible position.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
        settle();
    }

    protected static List<String> names(Activity browsing) {
        ListView list = browsing.findViewById(R.id.browser_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileInfo) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** The shown row of the named entry. */
    protected static View row(Activity browsing, String name) {
        ListView list = browsing.findViewById(R.id.browser_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matched on the name TextView of each laid-out row, not on the adapter item.
            if (text(list.getChildAt(i), R.id.name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names(browsing));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a message layout: its one TextView. */
    protected static String message(View layout) {
        return ((TextView) ((ViewGroup) layout).getChildAt(0)).getText().toString();
    }

    protected static int icon(View row) {
        // The resource id that the row's front_view background drawable was created from, as
        // Robolectric recorded it.
        return shadowOf(row.findViewById(R.id.front_view).getBackground()).getCreatedFromResId();
    }
}
