/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

/** When an object that already exists in the destination is updated. */
public enum ImportUpdate {
    ALWAYS, IF_NEWER, NEVER
}
