package com.fentanix.deployment.common;

/**
 * A source service and the destination it maps to, ordered by type first. An unmatched pair has a
 * null destination.
 */
public class ServicePair
        implements Comparable<ServicePair>
{
    private Service source;
    private Service destination;

    /**
     * Set through setUnmatched and kept by the copy constructor. The two-argument constructor
     * leaves it false even when the destination is null.
     */
    boolean unMatched = false;

    public ServicePair( Service source, Service destination )
    {
        this.source = source;
        this.destination = destination;
    }

    // Create a pair that indicates the source has an unmatched service.
    // coded destination as null to indicate that fact.
    public ServicePair( Service source )
    {
        this.source = source;
        destination = null; // Indicates unmatched entry!
        setUnmatched();
    }

    public ServicePair( ServicePair old )
    {
        // Duplicate the source and destination objects
        source = new Service( old.source );
        destination = old.destination != null ? new Service( old.destination ) : null;
        unMatched = old.unMatched;
    }

    public Service getSource()
    {
        return source;
    }

    public Service getDestination()
    {
        return destination;
    }

    public void setUnmatched()
    {
        unMatched = true;
    }

    public boolean isUnmatched()
    {
        return unMatched;
    }

    public String getType()
    {
        return source.getType();
    }

    // We must have same label in both source and destination or their
    // is no label. To have a pair we must at least have same type!
    public String getLabel()
    {
        // Example: labels "a" and "a" give "a", while "a" and "b" give null, so the pair then
        // sorts as unlabelled.
        String sourceLabel = source.getLabel();
        // an unmatched entry has no destination and keeps the source label
        String destLabel = destination != null ? destination.getLabel() : sourceLabel;
        if ( sourceLabel != null && destLabel != null && sourceLabel.equals( destLabel ) )
        {
            return sourceLabel;
        }
        return null;
    }

    // We must have same name in both source and destination, or their
    // is no name. To exist as a pair we at least have same type!
    public String getName()
    {
        String sourceName = source.getName();
        // an unmatched entry has no destination and keeps the source name
        String destName = destination != null ? destination.getName() : sourceName;
        if ( sourceName != null && destName != null && sourceName.equals( destName ) )
        {
            return sourceName;
        }
        return null;
    }

    /**
     * Null and empty strings both count as absent.
     */
    private boolean isMeaningful( String x )
    {
        if ( x != null && x.length() > 0 )
        {
            return true;
        }
        return false;
    }

    // This compares by type, label, name if present.
    // unmatched entries sort before pairs of same type.
    public int compareTo( ServicePair o )
    {
        // Order is type, then unmatched before matched, then label, name and source name, where a
        // present value sorts before an absent one. Example: with the same type, labels "x" and
        // null put "x" first. A result of 0 makes a sorted set treat the two pairs as one.
        int result;

        String type1 = getType();
        String type2 = o.getType();
        if ( !type1.equals( type2 ) )
        {
            // sort by type
            return type1.compareTo( type2 );
        }
        boolean unmatched1 = isUnmatched();
        boolean unmatched2 = o.isUnmatched();
        // sort the unmatched first!
        if ( unmatched1 && !unmatched2 )
        {
            return -1;
        }
        if ( unmatched2 && !unmatched1 )
        {
            return 1;
        }

        // Now we are equal on:
        // type AND unmatched state...
        // advance to label. meaningful labels come first.
        String label1 = getLabel();
        String label2 = o.getLabel();
        if ( isMeaningful( label1 ) && isMeaningful( label2 ) )
        {
            result = label1.compareTo( label2 );
            if ( result != 0 )
            {
                return result;
            }
        }
        else
        {
            if ( isMeaningful( label1 ) )
            {
                return -1;
            }
            else if ( isMeaningful( label2 ) )
            {
                return 1;
            }
        }
        // If we get here we have types and labels the same
        // including both are null labels.
        String name1 = getName();
        String name2 = o.getName();
        if ( isMeaningful( name1 ) && isMeaningful( name2 ) )
        {
            result = name1.compareTo( name2 );
            if ( result != 0 )
            {
                return result;
            }
        }
        else
        {
            if ( isMeaningful( name1 ) )
            {
                return -1;
            }
            else if ( isMeaningful( name2 ) )
            {
                return 1;
            }
        }

        // use the name of the source!
        String sourceName1 = source.getName();
        String sourceName2 = o.source.getName();
        if ( isMeaningful( sourceName1 ) && isMeaningful( sourceName2 ) )
        {
            result = sourceName1.compareTo( sourceName2 );
            if ( result != 0 )
            {
                return result;
            }
        }
        else
        {
            if ( isMeaningful( sourceName1 ) )
            {
                return -1;
            }
            else if ( isMeaningful( sourceName2 ) )
            {
                return 1;
            }
        }
        // equal
        return 0;
    }
}
