/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.constants;

/** System classes named by constant; toString() gives the class's symbolic name. */
public enum Constants {
    Class_CmAbstractPersistable, Class_CmAbstractQueueEntry, Class_CmAbstractSequential;

    @Override
    public String toString() {
        return name().substring("Class_".length());
    }
}
