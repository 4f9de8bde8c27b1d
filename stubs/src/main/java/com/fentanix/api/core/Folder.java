/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.util.Id;

public interface Folder extends Containable {
    String get_FolderName();
    Id get_Id();
    String get_PathName();
}
