package com.fentanix.deployment.common;

/**
 * This class keeps track of size information for a single property: its
 * name, its type, the number of occurrences and the number of bytes.
 * It also contains constants for the sizes of specific types.
 *
 */
public class PropertySizeInfo
{
	// The sizes of  specific types
	public static final int BOOLEAN_SIZE = 1;
	/**
	 * Per-value sizes in bytes, used when estimating property storage.
	 */
	public static final int DATETIME_SIZE = 4;
	public static final int DOUBLE_SIZE = 8;
	public static final int INTEGER_SIZE = 4;
	public static final int ID_SIZE = 16;
	public static final int NULL_SIZE = 1;
	public static final int PROPERTY_LIST_OVERHEAD_SIZE = 36;

	// Property Size Info fields
	protected String propName;
	protected ECMDomain.enumPropertyType propType;
	/**
	 * Totals are long so that large sums across many objects do not overflow an int.
	 */
	protected long numOfOccurrences = 0;
	protected long numOfBytes = 0;

    /**
     * @param propName
     * @param propType
     */
    PropertySizeInfo(String propName, ECMDomain.enumPropertyType propType)
    {
	super();
	this.propName = propName;
	this.propType = propType;
	this.numOfOccurrences = 0;
	this.numOfBytes = 0;
    }

    public String getPropertyName()
    {
        return propName;
    }

    public void setPropertyName(String propName)
    {
        this.propName = propName;
    }

    public ECMDomain.enumPropertyType getPropertyType()
    {
        return propType;
    }

    public void setPropertyType(ECMDomain.enumPropertyType propType)
    {
        this.propType = propType;
    }

    public long getNumberOfOccurrences()
    {
        return numOfOccurrences;
    }

    public void setNumberOfOccurrences(long numOfOccurrences)
    {
        this.numOfOccurrences = numOfOccurrences;
    }

    /**
     * Adds to the count rather than setting it. A negative argument lowers the total.
     */
    public void incrementNumberOfOccurrences(long numOfOccurrences)
    {
        this.numOfOccurrences +=  numOfOccurrences;
    }

    public long getNumberOfBytes()
    {
        return numOfBytes;
    }

    public void setNumberOfBytes(long numOfBytes)
    {
        this.numOfBytes = numOfBytes;
    }

    public void incrementNumberOfBytes(long numOfBytes)
    {
        this.numOfBytes +=  numOfBytes;
    }

    /**
     * Merges only when both name and type match. The counts are added into this object and this
     * object is returned. Otherwise nothing changes and null is returned. propName must not be
     * null.
     */
    public PropertySizeInfo merge(PropertySizeInfo sizeInfo)
    {
	// First, verify that we are merging the information for the same property
	if (this.propName.equals(sizeInfo.getPropertyName()) &&
	    this.propType == sizeInfo.getPropertyType()) {
	    
	    this.incrementNumberOfOccurrences(sizeInfo.getNumberOfOccurrences());
	    this.incrementNumberOfBytes(sizeInfo.getNumberOfBytes());
	    return this;
	}

	return null;
    }
}
