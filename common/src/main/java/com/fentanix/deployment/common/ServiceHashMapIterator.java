package com.fentanix.deployment.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Walks every service type by type, in sorted type order, then in each tree's own order.
 */
public class ServiceHashMapIterator
        implements Iterator<Service>
{

    private ServiceHashMap hashmap;
    private ArrayList<String> typeList;
    private Iterator<String> typeListIterator;
    private Iterator<Service> serviceIterator;
    private Service currentService;

    public ServiceHashMapIterator( ServiceHashMap hashMap )
    {
        setData( hashMap );
    }

    public void setData( ServiceHashMap hashMap )
    {
        this.hashmap = hashMap;
        // The type list is a snapshot; types added to the map afterwards are not visited.
        this.typeList = hashMap.getTypes();
        this.typeListIterator = typeList.iterator();
        serviceIterator = null;
        currentService = null;
    }

    /**
     * Moves on to the next type's tree when the current one is used up, skipping empty trees. Call
     * it before each next(), since next() never advances to a new type.
     */
    public boolean hasNext()
    {
        boolean hasNext = false;
        String type;
        TreeSet<Service> tree;

        hasNext |= ( serviceIterator != null && serviceIterator.hasNext() );
        while ( !hasNext && typeListIterator != null && typeListIterator.hasNext() )
        {
            // Simple Test failed, so more types present, but no services left in
            // this treeset??
            type = typeListIterator.next();
            tree = hashmap.getServiceTreeForGivenType( type );
            serviceIterator = tree.iterator();
            // Make sure we have services...Guaranteed in our design so if the
            // type list has this type it has at least one service!
            hasNext = serviceIterator.hasNext();
        }
        return hasNext; // no more services of any type!
    }

    /**
     * Returns null instead of throwing when nothing is left, including before the first hasNext().
     */
    public Service next()
    {
        currentService = null;
        if ( serviceIterator != null && serviceIterator.hasNext() )
        {
            currentService = serviceIterator.next();
        }
        return currentService;
    }

    public void remove()
    {
        serviceIterator.remove();
        currentService = null;
    }
}
