package com.fentanix.deployment.common;

import com.fentanix.api.core.Connection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds connection points keyed on their name. Registering a point whose name is already known
 * fills in the missing fields of the stored point instead of adding a second one.
 */
public class ConnectionPointHashMap implements Cloneable
{
    private HashMap<String, ConnectionPoint> connectionPointsKeyedOnName = new HashMap<String, ConnectionPoint>();

    public ConnectionPointHashMap()
    {
    }

    /**
     * Pre-populates the map from a tree set; a null set gives an empty map.
     */
    public ConnectionPointHashMap(TreeSet<ConnectionPoint> tree)
    {
        registerConnectionPoints(tree);
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    public HashMap<String, ConnectionPoint> getConnectionPointsList()
    {
        return connectionPointsKeyedOnName;
    }

    /**
     * Copies the points into a set sorted by label, then name (ConnectionPoint's natural order).
     */
    public TreeSet<ConnectionPoint> getConnectionPointTreeSet()
    {
        return new TreeSet<ConnectionPoint>(connectionPointsKeyedOnName.values());
    }

    public void registerConnectionPoints(TreeSet<ConnectionPoint> tree)
    {
        if (tree != null)
        {
            for (Iterator<ConnectionPoint> it = tree.iterator(); it.hasNext();)
            {
                registerConnectionPoint(it.next());
            }
        }
    }

    public void registerConnectionPoint(ConnectionPoint connectionPoint)
    {
        registerConnectionPoint(connectionPoint.getName(), connectionPoint.getObjectStoreName(),
            connectionPoint.getIsolatedRegion(), connectionPoint.getLabel());
    }

    /**
     * A known name gets its empty fields filled (ConnectionPoint.updateConnectionPoint); an
     * unknown one is stored as a new point. A null name is keyed as "".
     */
    public void registerConnectionPoint(String name, String os, String isolatedRegion, String label)
    {
        String key = (name != null) ? name : ""; //$NON-NLS-1$
        ConnectionPoint connectionPoint = connectionPointsKeyedOnName.get(key);
        if (connectionPoint != null)
        {
            connectionPoint.updateConnectionPoint(name, os, isolatedRegion, label);
        }
        else
        {
            connectionPointsKeyedOnName.put(key, new ConnectionPoint(name, os, isolatedRegion, label));
        }
    }

    /**
     * Deep copy: the clone holds copies of the points, so edits to one map do not reach the other.
     */
    @Override
    public Object clone()
    {
        ConnectionPointHashMap copy = new ConnectionPointHashMap();
        for (Iterator<String> it = connectionPointsKeyedOnName.keySet().iterator(); it.hasNext();)
        {
            String key = it.next();
            copy.connectionPointsKeyedOnName.put(key, connectionPointsKeyedOnName.get(key).clone());
        }
        return copy;
    }

    /**
     * Looks up every incomplete point by name among the domain's PE connection points and fills
     * in its object store and isolated region from there (the label is kept).
     * 
     * @return the points the domain does not have, or null if every lookup succeeded
     */
    public Vector<ConnectionPoint> updateFromDomain(Connection connection)
    {
        Vector<ConnectionPoint> retList = null;
        Vector<ConnectionPoint> domainPoints = new Vector<ConnectionPoint>();
        new ECMDomain(connection).getConnectionPoints(domainPoints);

        HashMap<String, ConnectionPoint> domainPointsKeyedOnName = new HashMap<String, ConnectionPoint>();
        for (Iterator<ConnectionPoint> it = domainPoints.iterator(); it.hasNext();)
        {
            ConnectionPoint domainPoint = it.next();
            domainPointsKeyedOnName.put(domainPoint.getName(), domainPoint);
        }

        for (Iterator<String> it = connectionPointsKeyedOnName.keySet().iterator(); it.hasNext();)
        {
            String key = it.next();
            ConnectionPoint connectionPoint = connectionPointsKeyedOnName.get(key);
            if (connectionPoint.isComplete())
            {
                continue;
            }
            ConnectionPoint domainPoint = domainPointsKeyedOnName.get(connectionPoint.getName());
            if (domainPoint != null)
            {
                // A new point, because updateConnectionPoint would keep a null isolated region.
                connectionPointsKeyedOnName.put(key, new ConnectionPoint(domainPoint.getName(),
                    domainPoint.getObjectStoreName(), domainPoint.getIsolatedRegion(), connectionPoint.getLabel()));
            }
            else
            {
                if (retList == null)
                {
                    retList = new Vector<ConnectionPoint>();
                }
                retList.add(connectionPoint);
            }
        }
        return retList;
    }
}
