/*
 * Checks the click throttle in MZBtnUtils, after setDelayClick(true). A callback passed to
 * setDelayClick runs at once. Later callbacks are dropped until the Robolectric main looper has
 * advanced three seconds. Then one runs again.
 */
package com.ellevio.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MZBtnUtilsTest {

    @Test
    public void aClickRunsOnceThenClicksAreBlockedForThreeSeconds() {
        MZBtnUtils.setDelayClick(true);
        AtomicInteger clicks = new AtomicInteger();
        MZBtnUtils.setDelayClick(() -> clicks.incrementAndGet() > 0);
        MZBtnUtils.setDelayClick(() -> clicks.incrementAndGet() > 0);
        assertEquals(1, clicks.get());

        // At 2999 ms the block is still in place, so the third callback is dropped and the count
        // stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        MZBtnUtils.setDelayClick(() -> clicks.incrementAndGet() > 0);
        assertEquals(1, clicks.get());

        // One more millisecond reaches 3000 ms, the block lifts, and the next callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        MZBtnUtils.setDelayClick(() -> clicks.incrementAndGet() > 0);
        assertEquals(2, clicks.get());
        // Advances the looper past the block started by the second run, so no delayed release is
        // left pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }
}
