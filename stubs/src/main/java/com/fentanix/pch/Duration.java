/* Stand-in for the performance-counter library of the content-engine client (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.pch;

/** Times one interval into an accumulator. */
public class Duration {
    private final Accumulator accumulator;
    private long started = -1;

    Duration(Accumulator accumulator) {
        this.accumulator = accumulator;
    }

    public void start() {
        started = System.nanoTime();
    }

    /** Adds the interval since start() when one was started; a stop without start is ignored. */
    public void stop(boolean record) {
        if (started >= 0 && record) {
            accumulator.add(System.nanoTime() - started);
        }
        started = -1;
    }
}
