/* Stand-in for the performance-counter library of the content-engine client (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.pch;

/** Sums the timed intervals fed to it. */
public class Accumulator {
    long count;
    long totalNanos;

    synchronized void add(long nanos) {
        count++;
        totalNanos += nanos;
    }
}
