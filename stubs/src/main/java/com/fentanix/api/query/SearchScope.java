/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.query;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.standin.Query;

/** Runs the SQL forms the project builds against the objects of one object store (see Query). */
public class SearchScope {
    private final ObjectStore os;

    public SearchScope(ObjectStore os) {
        this.os = os;
    }

    public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        return Query.objects(os, sql.toString(), pageSize);
    }

    public RepositoryRowSet fetchRows(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        return Query.rows(os, sql.toString());
    }
}
