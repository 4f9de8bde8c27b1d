/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.collection.RealmSet;

public interface EntireNetwork extends IndependentObject {
    RealmSet get_AllRealms();
    Domain get_LocalDomain();
}
