/*
 * Pins TimeFormatter.format on milliseconds: minutes and two-digit seconds below an hour, hours
 * first from one hour on, with leftover milliseconds dropped (65999 gives 1:05).
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void timeTextIsMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }
}
