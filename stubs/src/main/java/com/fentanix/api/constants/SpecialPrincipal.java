/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.constants;

/** Well-known grantees, by their names or SIDs. */
public final class SpecialPrincipal {
    private SpecialPrincipal() {
    }

    public static boolean isAuthenticatedUsers(String sid) {
        return "#AUTHENTICATED-USERS".equals(sid) || "S-1-5-11".equals(sid);
    }

    public static boolean isCreatorOwner(String sid) {
        return "#CREATOR-OWNER".equals(sid) || "S-1-3-0".equals(sid);
    }

    public static boolean isRealmUsers(String sid) {
        return sid != null && sid.startsWith("#REALM-USERS");
    }
}
