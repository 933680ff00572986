/*
 * Logs timings at debug level for a series of steps. totalTime counts from the start point, and
 * elapsedTime counts from the last mark or slice. The start point is set at construction, by
 * reset, or by the first mark.
 */
package com.landicorp.android.eptapi.utils;

import com.landicorp.android.eptapi.log.Logger;

public class TimeSlicer {
    private static final Logger logger = Logger.getLogger(TimeSlicer.class);

    private boolean isInited = false;
    private long beginTimeMillis;
    private long currentTimeMillis;

    private TimeSlicer(){
        this.beginTimeMillis = System.currentTimeMillis();
        this.currentTimeMillis = System.currentTimeMillis();
    }

    public static TimeSlicer create() {
        return new TimeSlicer();
    }

    public void reset() {
        beginTimeMillis = System.currentTimeMillis();
    }

    public void mark() {
        // Only the first mark() resets the start point; later calls just move the split point.
        if(!isInited) {
            //init
            isInited = true;
            beginTimeMillis = System.currentTimeMillis();
        }

        currentTimeMillis = System.currentTimeMillis();
    }

    public void slice(String action) {
        // The clock is read separately for each value, so the two figures can differ by a few
        // milliseconds.
        long totalTime = System.currentTimeMillis() - beginTimeMillis;
        long elapsedTime = System.currentTimeMillis() - currentTimeMillis;
        logger.debug(action + " # elapsedTime: "+elapsedTime+"(ms), totalTime: "+totalTime+"(ms) #");
        currentTimeMillis = System.currentTimeMillis();
    }
}
