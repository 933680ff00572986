/*
 * Tests three utilities. TimeSlicer's logged slice and total times are checked against
 * Robolectric's clock. DeviceKeys is checked for how it joins key parts and matches package names.
 * Precondition is checked for the exception type and message it throws for each check.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// Instrumented, TimeSlicer's System.currentTimeMillis() reads Robolectric's clock, which stands
// still until slept.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.landicorp.android.eptapi.utils")
public class UtilitiesTest {

    @Test
    public void timeSlicerLogsEachSliceAndTheTotalFromTheFirstMark() {
        // Timings: the first mark comes after 30 ms, so "read" logs 100 elapsed and 100 total. The
        // second mark restarts the slice but not the total, so "parse" logs 10 elapsed and 100 +
        // 50 + 10 = 160 total. reset() also clears the first mark, so "end" logs a total equal to
        // its own 20 ms.
        TimeSlicer slicer = TimeSlicer.create();
        SystemClock.sleep(30);
        slicer.mark();
        SystemClock.sleep(100);
        slicer.slice("read");
        SystemClock.sleep(50);
        slicer.mark();
        SystemClock.sleep(10);
        slicer.slice("parse");
        slicer.reset();
        SystemClock.sleep(20);
        slicer.slice("end");

        List<String> lines = new ArrayList<String>();
        // Each slice() writes one log line under the tag "TimeSlicer".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TimeSlicer")) {
            lines.add(item.msg);
        }
        assertEquals("[read # elapsedTime: 100(ms), totalTime: 100(ms) #, "
                + "parse # elapsedTime: 10(ms), totalTime: 160(ms) #, "
                + "end # elapsedTime: 20(ms), totalTime: 20(ms) #]", lines.toString());
    }

    @Test
    public void deviceKeysJoinPartsAndMatchThePackage() {
        String key = DeviceKeys.createKey("com.shop.pos", null, "", "CARD");
        // Parts are joined with "#", and both null and "" become "null".
        assertEquals("com.shop.pos#null#null#CARD", key);
        assertEquals("", DeviceKeys.createKey());
        assertTrue(DeviceKeys.matchPackageName(key, "com.shop.pos"));
        // A package that is only a prefix of the key's first part does not match.
        assertFalse(DeviceKeys.matchPackageName(key, "com.shop"));
        // A key without "#" never matches, even if it equals the package name.
        assertFalse(DeviceKeys.matchPackageName("com.shop.pos", "com.shop.pos")); // no "#"
        assertFalse(DeviceKeys.matchPackageName(key, ""));
        assertFalse(DeviceKeys.matchPackageName(null, "com.shop.pos"));
    }

    private static String message(Class<? extends Throwable> type, ThrowingRunnable check) {
        return assertThrows(type, check).getMessage();
    }

    @Test
    public void preconditionsThrowTheirExceptionsAndMessages() {
        // Both range bounds are inclusive, since 5 passes for [1, 5], and an index passes when it
        // is below the size.
        Precondition.checkRange(5, 1, 5);
        Precondition.checkElementIndex(2, 3);
        // A null message gives an exception whose message is "".
        assertEquals("", message(IllegalArgumentException.class, () -> Precondition.checkArgument(false, null)));
        assertEquals("on", message(IllegalStateException.class, () -> Precondition.checkFalse(true, "on")));
        assertEquals("card", message(NullPointerException.class, () -> Precondition.checkNotNull(null, "card")));
        assertThrows(IllegalArgumentException.class, () -> Precondition.checkNotNullEmpty(new String[0]));
        assertThrows(NullPointerException.class, () -> Precondition.checkArraySize(null, 8));
        // The name is prefixed directly, with no separator before "expected".
        assertEquals("keyexpected size:<16> but real size:<8>",
                message(IllegalArgumentException.class, () -> Precondition.checkArraySize(new byte[8], 16, "key")));
        assertEquals("len actual:<10> but range:[0, 5]",
                message(IllegalArgumentException.class, () -> Precondition.checkRange(10, 0, 5, "len")));
        // With no name, the message starts with the space that would follow the name.
        assertEquals(" (-1) must not be negative.",
                message(IndexOutOfBoundsException.class, () -> Precondition.checkElementIndex(-1, 3)));
        assertEquals("i (3) must be less than size: 3.",
                message(IndexOutOfBoundsException.class, () -> Precondition.checkElementIndex(3, 3, "i")));
    }
}
