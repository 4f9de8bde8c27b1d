/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex.manifest;

/** Include options of one manifest item. */
public interface IncludeOptions {
    enum IncludeOption {
        /** The related objects found by the caller's modules are exported too (manifest tag IncludeObjects). */
        USER_DEFINED_OBJECTS("IncludeObjects");

        /** The element name of this option inside a manifest's IncludeOptions. */
        public final String tag;

        IncludeOption(String tag) {
            this.tag = tag;
        }
    }

    boolean isSet(IncludeOption option);
}
