package com.fentanix.deployment.common;

import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * This represents an original and finished pair of properties which we use to store the before and
 * after properties for comparison purposes.
 *
 */
public class PropertyPair
{
    /**
     * toString gives the text shown for each status.
     */
    public enum ChangeStatus{PROPERTY_HAS_NO_CHANGE, PROPERTY_HAS_CHANGED, PROPERTY_WAS_ADDED;

	@Override
	public String toString()
	{
	    switch(this) {	    
	    case PROPERTY_HAS_NO_CHANGE:return "Property was not changed";
	    case PROPERTY_HAS_CHANGED:return "Property was changed";
	    case PROPERTY_WAS_ADDED:return "Property was added";
	    default:return "";
	    }
	}
    }
    
    private String propertyName = "";
    private  Property originalProperty;
    private Property finishedProperty;
    private String classId = "";
    
    private   ChangeStatus changeStatus = ChangeStatus.PROPERTY_HAS_NO_CHANGE;

    public ChangeStatus getChangeStatus()
    {
        return changeStatus;
    }

    public PropertyPair(String propertyName, Property original, Property finished)
    {
	this.propertyName = propertyName;
	originalProperty = original;
	finishedProperty = finished;
	
	// A property missing from the original is "added".
	if (original==null && finished!=null){
	    changeStatus = ChangeStatus.PROPERTY_WAS_ADDED;
	    // The simple name of the runtime class, not the property's data type name.
	    classId = finished.getClass().getSimpleName();
	} else if (original!=null && finished==null) {
	    changeStatus = ChangeStatus.PROPERTY_HAS_NO_CHANGE;
	    classId = original.getClass().getSimpleName();
	} else if (original!=null && finished!=null) {
	    changeStatus = PropertyHelper.didPropertyValueChange(original, finished) 
	    	? ChangeStatus.PROPERTY_HAS_CHANGED 
	    	: ChangeStatus.PROPERTY_HAS_NO_CHANGE;
	    classId = original.getClass().getSimpleName();
	}
    }
    
    /**
     * @return the propertyName
     */
    public String getPropertyName()
    {
        return propertyName;
    }

    public String getPropertyClass()
    {
        // Cuts the name at "Impl", for example "PropertyStringImpl" becomes "PropertyString".
        // Requiring posImpl > 0 leaves a name that starts with "Impl" intact. The shortened name
        // is stored, so repeated calls give the same result.
        int posImpl = classId.indexOf("Impl");
        
        if (posImpl>0) { 
            classId = classId.substring(0, posImpl);
        }
        
        return classId;
    }
    
    /**
     * @return the originalProperty
     */
    public Property getOriginalProperty()
    {
        return originalProperty;
    }

    /**
     * @return the finishedProperty
     */
    public Property getFinishedProperty()
    {
        return finishedProperty;
    }
 
    public String getOriginalPropertyStringValue()
    {
	return PropertyHelper.getPropertyValueAsString(originalProperty);
    }

    public String getFinishedPropertyStringValue()
    {
	return PropertyHelper.getPropertyValueAsString(finishedProperty);
    }

    /**
     * This takes two Properties objects and creates a Vector of property pairs. 
     * sorted in *lexical* order on the propertyName field.
     * 
     * For a given property, at most one of the Property objects within the Pair is
     * null.
     * 
     * @param	   propsOriginal original properties of the object
     * @param	   propsFinished finished, modified properties of the object
     * @return Vector<PropertyPair> listing the various property differences between
     * 					   the two objects.
     */
    public static Vector<PropertyPair> getSortedListOfPropertyPairs(Properties propsOriginal, Properties propsFinished)
    {
	Vector<PropertyPair> propertyPairs = null;
	
	String propertyName = "";
	Property original = null;
	Property finished = null;
	PropertyPair propPair = null;
	ArrayList<String> propertyNames = new ArrayList<String>();
	
	// Populate a list with property names from original and finished properties
	populateList(propertyNames, propsOriginal);
	// The list becomes the union of both name sets with no repeats.
	populateList(propertyNames, propsFinished);
	
	// Sort the list
	Collections.sort(propertyNames);
	
	// Now find corresponding properties in both original and finished property sets
	// and add corresponding property pairs
	propertyPairs = new Vector<PropertyPair>();

	Iterator<String> itPropertyNames = propertyNames.iterator();
	while (itPropertyNames.hasNext()){
	    
	    propertyName = itPropertyNames.next();
	    // Neither Properties argument may be null. A name missing from one set yields a null side
	    // in the pair.
	    original = (Property)propsOriginal.find(propertyName);
	    finished = (Property)propsFinished.find(propertyName);
	    propPair = new PropertyPair(propertyName, original, finished);
	    
	    propertyPairs.add(propPair);
	}
	
	return propertyPairs;
    }

    /** 
     * Loops through al properties in props and adds the property name
     * to the ArrayList<String> propertyNames if it's not there yet.
     * 
     * @param propertyNames
     * @param props
     */
    public static void populateList(ArrayList<String> propertyNames, Properties props)
    {
	Property prop;
	String propertyName;
	
	Iterator<?> it = props.iterator();
	while (it.hasNext()){
	    prop = (Property)it.next();
	    propertyName = prop.getPropertyName();
	    
	    // contains is a linear scan, so building the list grows with the square of the property
	    // count.
	    if (!propertyNames.contains(propertyName)){
		propertyNames.add(propertyName);
	    }
	}
    }

    public static String getValueOfNameProperty(Vector<PropertyPair> propertyPairs)
    {
	return getValueOfNameProperty(propertyPairs, "Name");
    }
    
    /**
     * Looks for the value of the given name property.
     * 
     * @param propertyPairs
     * @param nameProp name of the property, "Name" if null
     * @return the value of the name property.
     */
    public static String getValueOfNameProperty(Vector<PropertyPair> propertyPairs, String nameProp)
    {
	PropertyPair propPair;
	Property original;
	Property finished;
	String propName;

	// A null property name falls back to "Name".
	nameProp = nameProp!=null ? nameProp : "Name";
	
	boolean foundName = false;
	String namePropertyValue = "";
	
	Iterator<PropertyPair> itPropPair = propertyPairs.iterator();
	// Stops at the first match. Names are unique here because populateList skips repeats.
	while (!foundName && itPropPair.hasNext()){
	    propPair = itPropPair.next();
	    original = propPair.getOriginalProperty();
	    finished = propPair.getFinishedProperty();
	    propName =  propPair.getPropertyName();
	    
	    if (propName.equals(nameProp)) {
		foundName = true;
		
		// Use the original values whenever possible, otherwise use the finished values
		namePropertyValue =  original != null ? propPair.getOriginalPropertyStringValue() :
				 	finished != null ? propPair.getFinishedPropertyStringValue() : "";
	    }
	}
	
	// "" if no pair has that name, or if both of its sides are null.
	return namePropertyValue;
    }

    /** 
     * Looks in the propertyPairs vector for any change in the property values.
     * 
     * @param propertyPairs
     * @return boolean
     */
    public static boolean isPropertyChangedOrAdded(Vector<PropertyPair> propertyPairs)
    {
	boolean propChanged = false;
	boolean changed;

	Iterator<PropertyPair> itPropPair = propertyPairs.iterator();
	while (!propChanged && itPropPair.hasNext()){
	    PropertyPair propPair = itPropPair.next();
	    // An added property counts as a change as well as a changed one.
	    changed = !propPair.getChangeStatus().equals(ChangeStatus.PROPERTY_HAS_NO_CHANGE);
	    propChanged = changed;
	}
	
	// False for an empty vector.
	return propChanged;
    }

}
