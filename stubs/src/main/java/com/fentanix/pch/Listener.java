/* Stand-in for the performance-counter library of the content-engine client (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.pch;

import java.util.EnumMap;

/** Holds the performance events of one application, kept in memory (name and version are not needed). */
public class Listener {
    private final EnumMap<PCHeventClass, Event> roots = new EnumMap<PCHeventClass, Event>(PCHeventClass.class);

    public Listener(String appName, String version) {
    }

    public synchronized Event lookupEvent(PCHeventClass eventClass, String name) {
        Event root = roots.get(eventClass);
        if (root == null) {
            root = new Event();
            roots.put(eventClass, root);
        }
        return root.lookupEvent(name, false);
    }

    public Duration durationFactory(Accumulator accumulator) {
        return new Duration(accumulator);
    }
}
