package com.fentanix.deployment.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Services grouped by type, one TreeSet per type. The TreeSet ordering decides which services
 * count as duplicates.
 */
public class ServiceHashMap
{
    private HashMap<String, TreeSet<Service>> mapServiceTreesKeyedOnType;

    public ServiceHashMap()
    {
        mapServiceTreesKeyedOnType = new HashMap<String, TreeSet<Service>>();
    }

    /**
     * The given map is used directly, not copied, so changes through either reference show in
     * both.
     */
    public ServiceHashMap( HashMap<String, TreeSet<Service>> mapServiceTreesKeyedOnType )
    {
        if ( mapServiceTreesKeyedOnType != null )
        {
            this.mapServiceTreesKeyedOnType = mapServiceTreesKeyedOnType;
        }
        else
        {
            this.mapServiceTreesKeyedOnType = new HashMap<String, TreeSet<Service>>();
        }
    }

    /**
     * Copies each Service with a shallow clone of its property map. The Strings inside are shared,
     * being immutable, and the type keys are reused.
     */
    public ServiceHashMap( ServiceHashMap o )
    {
        // Compile the list
        HashMap<String, TreeSet<Service>> n = new HashMap<String, TreeSet<Service>>(); // New
        // map

        // We need to copy the original map carefully.
        // We have a deep set of copy operations to do that handle the
        // dynamically allocated hashmap entries:
        // For every type of service, there is an instance of a treeset.
        // To each treeset is associated a list of service elements.
        // So we create a new service treeset for a new service using a
        // iterator on the elements of the service element list in the original
        // maps string,treeset pair. To the string,treeset pair in the
        // destination
        // map we add these objects.

        Set<String> keys = o.mapServiceTreesKeyedOnType.keySet();
        Iterator<String> i = keys.iterator();
        while ( i.hasNext() )
        {
            String key = i.next();
            Iterator<Service> j = o.mapServiceTreesKeyedOnType.get( key ).iterator();
            TreeSet<Service> values = new TreeSet<Service>();
            while ( j.hasNext() )
            {
                Service so = j.next();
                HashMap<String, String> sopo = so.getProperties();
                Service sn = new Service( so.getType(), so.getLabel(), clone( sopo ) );
                values.add( sn );
            }
            n.put( key, values );
        }
        mapServiceTreesKeyedOnType = n;
    }

    /**
     * HashMap.clone is shallow: the new map holds the same key and value objects.
     */
    private HashMap<String, String> clone( HashMap<String, String> old )
    {
        return (HashMap<String, String>) old.clone();
    }

    public int numberOfServices()
    {
        int numServices = 0;
        Set<String> serviceTypes = mapServiceTreesKeyedOnType.keySet();
        Iterator<String> itServiceTypes = serviceTypes.iterator();
        while ( itServiceTypes.hasNext() )
        {
            String type = itServiceTypes.next();
            TreeSet<Service> tree = mapServiceTreesKeyedOnType.get( type );
            numServices += tree.size();
        }
        return numServices;
    }

    public int numberOfLabelledServices()
    {
        int numberOfLabelledServices = 0;
        Set<String> serviceTypes = mapServiceTreesKeyedOnType.keySet();
        Iterator<String> itServiceTypes = serviceTypes.iterator();
        while ( itServiceTypes.hasNext() )
        {
            String type = itServiceTypes.next();
            TreeSet<Service> tree = mapServiceTreesKeyedOnType.get( type );
            Iterator<Service> itServices = tree.iterator();
            while ( itServices.hasNext() )
            {
                Service service = itServices.next();
                numberOfLabelledServices += ( ( service.hasMeaningfulLabel() ) ? 1 : 0 );
            }
        }
        return numberOfLabelledServices;
    }

    /**
     * Returns an empty list when the type is unknown. label must not be null once the type has
     * services.
     */
    public ArrayList<Service> getServiceBasedOnTypeAndLabel( String type, String label )
    {
        ArrayList<Service> services = new ArrayList<Service>();
        TreeSet<Service> tree = mapServiceTreesKeyedOnType.get( type );
        if ( tree != null )
        {
            Iterator<Service> itTree = tree.iterator();
            while ( itTree.hasNext() )
            {
                Service service = itTree.next();
                String lbl = service.getLabel();
                if ( label.equals( lbl ) )
                {
                    services.add( service );
                }
            }
            return services;
        }
        return services;
    }

    /**
     * Returns the live set, or null for an unknown type. Changes to the set change this map.
     */
    public TreeSet<Service> getServiceTreeForGivenType( String type )
    {
        return mapServiceTreesKeyedOnType.get( type );
    }

    /**
     * Returns the first match in tree order, or null. name must not be null when the type has
     * services.
     */
    public Service getServiceBasedOnTypeAndName( String type, String name )
    {
        TreeSet<Service> tree = mapServiceTreesKeyedOnType.get( type );
        if ( tree != null )
        {
            Iterator<Service> itTree = tree.iterator();
            while ( itTree.hasNext() )
            {
                Service service = itTree.next();
                String nam = service.getName();
                if ( name.equals( nam ) )
                {
                    return service;
                }
            }
            return null;
        }
        return null;
    }

    public Service getNamedService( TreeSet<Service> tree, String name )
    {
        Service retService = null;
        if ( tree != null )
        {
            Iterator<Service> itService = tree.iterator();
            while ( itService.hasNext() )
            {
                Service service = itService.next();
                String serviceName = service.getName();
                if ( name.equals( serviceName ) )
                {
                    retService = service;
                    break;
                }
            }
        }
        return retService;
    }

    /**
     * Within a type, a service is identified by its Name property. A match is updated in place;
     * otherwise the new service is added. When the type already has services, properties must be
     * non-null and should contain Name.
     */
    public void registerService( String type, String label, HashMap<String, String> properties )
    {
        Service service = new Service( type, label, properties );
        TreeSet<Service> tree = mapServiceTreesKeyedOnType.get( type );
        if ( tree != null )
        {
            // check that we don't have the named service...
            // use the name property to compare the service.
            String name = properties.get( "Name" ); // Character escaped or
            // unescaped...
            Service registeredService = getNamedService( tree, name );
            if ( registeredService != null )
            {
                // overwrite the old service!
                registeredService.update( service );
            }
            else
            {
                tree.add( service );
            }
        }
        else
        {
            tree = new TreeSet<Service>();
            tree.add( service );
            mapServiceTreesKeyedOnType.put( type, tree );
        }
    }

    public void registerService( String type, HashMap<String, String> properties )
    {
        // label defaults to a blank string...
        registerService( type, "", properties );
    }

    public void registerService( Service service )
    {
        String type = service.getType();
        String label = service.getLabel();
        registerService( type, label, service.getProperties() );
    }

    public ArrayList<String> getTypes()
    {
        Set<String> types = mapServiceTreesKeyedOnType.keySet();
        ArrayList<String> typeArray = new ArrayList<String>( types );
        Collections.sort( typeArray ); // Sort keys
        return typeArray;
    }

    /**
     * Keys are sorted so services are registered in a fixed order by type. Within a type the tree
     * order applies, and a later service with the same Name updates the earlier one.
     */
    public void registerServices( HashMap<String, TreeSet<Service>> typeMap )
    {
        // for each key we have a treeset.
        // get the keys, get a treeset for the key.
        // get the tree, iterate over the treeset registering every service...
        ArrayList<String> keys = new ArrayList<String>(); // Convert to list to
        // enable sorting
        Set<String> typeSet = typeMap.keySet();
        keys.addAll( typeSet );
        Collections.sort( keys );
        Iterator<String> itKeys = keys.iterator();
        while ( itKeys.hasNext() )
        {
            String type = itKeys.next();
            TreeSet<Service> tree = typeMap.get( type );
            Iterator<Service> itService = tree.iterator();

            while ( itService.hasNext() )
            {
                Service oldService = itService.next();
                registerService( oldService );
            }
        }
    }

    public Iterator<Service> iterator()
    {
        return new ServiceHashMapIterator( this );
    }
}
