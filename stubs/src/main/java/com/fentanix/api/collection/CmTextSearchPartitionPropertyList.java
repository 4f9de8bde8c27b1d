/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.collection;

import java.util.List;

public interface CmTextSearchPartitionPropertyList extends EngineCollection, List {
}
