package com.fentanix.deployment.engine;

import com.fentanix.api.property.Properties;

import org.w3c.dom.Node;

/**
 * Most conversions come as a pair of overloads. The Node form rewrites an XML attribute for legacy
 * data, and the Properties form rewrites an IPO property. Where objectType is documented, null
 * means the conversion applies to every object type. A boolean result reports only whether a value
 * was replaced, so false is not an error. MappingException signals a problem with the map data,
 * and AbortOperationException ends the whole operation. Overloads named Indirect take an extra key
 * or index that becomes part of the map lookup instead of using the value alone. Calls from
 * createHalfMap, convertData and validateImport all pass through the same checked exceptions, so
 * callers must declare both.
 */
public interface IDataMapProcessor {

	/** Get a replacement value for the given input value. The given fill-in
	 * value is used when the input value is null or the input value is
	 * not found in the map. **/
	public String getReplacementValue(String map, String inputValue, String s)
		throws MappingException, AbortOperationException;

    /**
     * Get a replacement value for the given input value. The given fill-in
     * value is used when the input value is null or the input value is not
     * found in the map. The given index is used to build the map name.
     **/
    public String getReplacementValueIndirect(String map, String i, String inputValue, String s)
        throws MappingException, AbortOperationException;

	/** Get a replacement value for the given input value of the given storage
	 * area. **/
	public String getStorageReplacementValue(String map, String inputValue, String storage, String inputPolicy)
		throws MappingException, AbortOperationException;

	/** Get a replacement value for the given input value of the given storage
	 * area and the given storage policy. **/
	public String getStorageReplacementValue(String map, String inputValue, String location, String clazz, String inputPolicy)
		throws MappingException, AbortOperationException;

	/**
     * Maps the value of the given attribute of the node.
     * 
     * @return Whether the attribute value was converted.
     **/
	public boolean convertValue(Node node, String attr, String map)
		throws MappingException, AbortOperationException;

    /**
     * Maps a value only if the attribute is of the specified objectType within
     * the deployment data set.
     * 
     * @param objectType
     *            The type of object that this conversion is valid for. All
     *            objects if null.
     * @return Whether the attribute value was converted.
     **/
	public boolean convertValue(Properties props, String attr, String map, String objectType)
		throws MappingException, AbortOperationException;

    /**
     * Convert all values found in the properties that match. If offspring
     * dependencies depend on property values in the map, use
     * 'convertValueIndirect' instead or the dependencies will retain pre-mapped
     * values.
     * 
     * @param objectType
     *            The type of object that this conversion is valid for. All
     *            objects if null.
     * @return Whether the attribute value was converted.
     **/
	public boolean convertValues(Properties props, String attr, String map, String objectType)
		throws MappingException, AbortOperationException;

	/**
	 * Converts the attribute only if a key-value is found in the map, but if
	 * true, will use the mapped value.
	 *
	 * @return - true if value was found and processed.
	 **/
	public boolean convertValueUsingRegEx(Node node, String attr, String map, String regEx) 
        throws MappingException, AbortOperationException;

	/** Converts the attribute only if a key-value is found in the map, but if
	 * true, will use the mapped value.
	 * 
	 * @param props - possible source for map attribute value.
	 * @param attr - the property symbolic name
	 * @param map - map name
	 * @param objectType - the deployed object type
	 * @return  - true if value was found and processed.
     **/
	public boolean convertValueUsingRegEx(Properties props, String attr, String map, String objectType, String regEx)
		throws MappingException, AbortOperationException;

	/** Converts the attribute only if a key-value is found in the map, but if
	 * true, will use the mapped value.
	 * 
	 * @param props - possible source for map attribute value.
	 * @param attr - the property symbolic name
	 * @param map - map name
	 * @param objectType - the deployed object type
	 * @return  - true if value was found and processed.
     **/
	public boolean convertValueUsingRegExIndirect(Properties props, String attr, String map, String key, String regEx, String objectType)
        throws MappingException, AbortOperationException;

	/** Converts the attribute only if a key-value is found in the map, but if
	 * true, will use the mapped value. (used mostly for sub map containers).
	 * 
	 * @param node - the node holding the attribute.
	 * @param attr - the attribute name
	 * @param map - map name
	 * @return  - true if value was found and processed.
	 **/
	public boolean convertValueUsingRegExIndirect(Node node, String attr, String map, String key, String regEx)
		throws MappingException, AbortOperationException;

    /**
     * Checks that a mapping exists for the given property, using the source item value, to a
     * destination item name. A skipped type counts as meaningful.
     *
     * @return Whether the property is present and maps to a non-empty value.
     **/
    public boolean isReplacementValueMeaningfulIndirect(Properties props, String property, String type, String sourceItem, String sourceValue, String destItem)
        throws MappingException, AbortOperationException;

    /**
     * Sets a value only if the attribute is of the specified objectType. This
     * overload allows the computation of the key.
     * 
     * @param objectType
     *            The type of object that this conversion is valid for. All
     *            objects if null.
     * @return Whether the attribute value was converted.
     **/
    public boolean convertValueIndirect(Properties props, String attr, String map, String key, String suffix, String objectType)
        throws MappingException, AbortOperationException;
	
	/** Converts a value only if the attribute's property is of a given object type. **/
	public boolean convertValueIndirect(Node node, String attr, String map, String key, String suffix) 
		throws MappingException, AbortOperationException;

    /** Converts separated values using a map. **/
    public boolean convertSeparatedValues(Node node, char separator, String map, String objectType)
        throws MappingException, AbortOperationException;

    /**
     * This is the Properties counterpart of the Node overload. Here the attribute names the
     * property that holds the separated list, and each piece is looked up in the map on its own.
     */
    public boolean convertSeparatedValues(Properties props, String attribute, char separator, String map, String objectType)
        throws MappingException, AbortOperationException;

	/** Allows Object Store ID conversion. **/
	public void convertObjectStoreIDValue(Node node) throws MappingException, AbortOperationException;

	/** Allows Object Store ID conversion as an XML attribute. **/
	public void convertObjectStoreIDAttribute(Node node) throws MappingException, AbortOperationException;

    /**
     * Converts the source Object Store ID to it's destination (converted)
     * value. Returns the value passed in if no mapping is found. This leverages
     * off of the object store map.
     **/
    public String getDestinationObjectStoreID(String s) throws MappingException, AbortOperationException;
	
	/**
	 * Converts an attribute of the given node using the given map.
	 * @param objectType - the type of object needed for conversion.
	 * 
	 * @return - true if value was converted
	 */
	public boolean convertAttribute(Node node, String attr, String map, String objectType)
		throws MappingException, AbortOperationException;

    /** Checks if a key should not be converted. **/
    public boolean skipConversion(String map, String key);

    /** Checks the immutable principals map regardless of input hashset. **/
    public boolean isPrincipalImmutable(String key);

	/**
	 * Sets whether some failure conditions should not have a value replaced
	 * if they WILL later be replaced by a mapped value (like local ObjStores).
	 **/
	public void setNoFailWillRetry(boolean p);
}
