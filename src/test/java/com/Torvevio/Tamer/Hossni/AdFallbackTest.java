/*
 * Checks with Robolectric that AdFallbackManager keeps one fallback index for all its instances.
 * Each showNextFallback call with a container moves the index on without adding a view, a null
 * container leaves it where it is, and resetFallbackIndex sets it back to zero.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFallbackTest {
    /**
     * Reads the private field by reflection; getInt(null) works only because the field is static.
     */
    private static int fallbackIndex() throws Exception {
        Field field = AdFallbackManager.class.getDeclaredField("currentFallbackIndex");
        field.setAccessible(true);
        return field.getInt(null);
    }

    @Test
    public void chainAdvancesSharedIndexAndShowsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LifecycleTracker.onActivityCreate(activity);
        LifecycleTracker.onActivityStart(activity);
        LifecycleTracker.onActivityResume(activity);
        FrameLayout container = new FrameLayout(activity);
        new AdFallbackManager().resetFallbackIndex();

        new AdFallbackManager().showNextFallback(activity, container);
        new AdFallbackManager().showNextFallback(activity, container);
        // Two calls on two new managers give 2, so the index is static state and does not belong
        // to an instance.
        assertEquals(2, fallbackIndex());
        assertEquals(0, container.getChildCount());

        new AdFallbackManager().showNextFallback(activity, null);
        assertEquals(2, fallbackIndex());

        new AdFallbackManager().resetFallbackIndex();
        assertEquals(0, fallbackIndex());
    }
}
