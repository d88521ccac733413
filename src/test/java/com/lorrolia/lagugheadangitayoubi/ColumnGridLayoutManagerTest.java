/*
 * Checks that ColumnGridLayoutManager replaces the span count it was built with by one that fits
 * the RecyclerView's laid-out width, and that it works this out again from the original count each
 * time the view is attached.
 */
package com.lorrolia.lagugheadangitayoubi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-mdpi")
    public void columnCountFitsTheLaidOutWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout pass, so the view has a width before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, recyclerView.getWidth());
        // It was built with 3 columns, but at a 1600dp-wide mdpi screen (1600 px) it reports 4.
        assertEquals(4, layoutManager.getSpanCount());

        // Attached again, it starts from the original count, not the adapted one
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
