/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.collection;

public interface IndependentObjectSet extends EngineCollection {
    PageIterator pageIterator();
}
