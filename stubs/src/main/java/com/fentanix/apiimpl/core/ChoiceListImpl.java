/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ChoiceList;

public interface ChoiceListImpl extends ChoiceList {
}
