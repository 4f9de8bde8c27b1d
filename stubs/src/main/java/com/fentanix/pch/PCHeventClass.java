/* Stand-in for the performance-counter library of the content-engine client (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.pch;

/** Kinds of performance events. */
public enum PCHeventClass {
    USER
}
