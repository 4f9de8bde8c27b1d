/* Stand-in for the performance-counter library of the content-engine client (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.pch;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named performance event with sub-events and accumulators. */
public class Event {
    private final Map<String, Event> events = new LinkedHashMap<String, Event>();
    private final Map<String, Accumulator> accumulators = new LinkedHashMap<String, Accumulator>();

    Event() {
    }

    /** Finds the sub-event; creates it unless mustExist is set (then null when absent). */
    public synchronized Event lookupEvent(String name, boolean mustExist) {
        Event e = events.get(name);
        if (e == null && !mustExist) {
            e = new Event();
            events.put(name, e);
        }
        return e;
    }

    public synchronized Accumulator lookupAccumulator(String name) {
        Accumulator a = accumulators.get(name);
        if (a == null) {
            a = new Accumulator();
            accumulators.put(name, a);
        }
        return a;
    }
}
