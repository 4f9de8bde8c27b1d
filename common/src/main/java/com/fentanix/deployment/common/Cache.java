package com.fentanix.deployment.common;

import java.util.HashMap;

/**
 * Provides a HashMap of strings keyed on the concatenation of the map type, sub type and the source and destination
 * tags, items and values, each wrapped in angle brackets, with the value being the destination value. 
 */
public class Cache
{
    /**
     * Maps each built key to one destination value; a later addValue with the same key replaces
     * the earlier value.
     */
    private HashMap<String, String> cacheMap = new HashMap<String, String>();
    
    /**
     * This appends all the values supplied into a key and stores the destination value under that key
     * @param mapType            The type of the map (e.g. rolemap etc.)
     * @param subType            The subtype being held. For Indexes this will be one of folder/document/table. For other maps this will be null. 
     * @param sourceTag            The read xml tag of the source side from the user mapping file
     * @param sourceItem        The source item. This was the item in the source of the map.        
     * @param sourceValue        This was the description of the source item (e.g. the description in the rolemap file)
     * @param destinationTag    The read xml tag of the destination side from the user mapping file
     * @param destinationItem    The destination item. This is the item from the destination side.
     * @param destinationValue    This was the description of the destination item
     */
    public void addValue(String mapType, String subType, String sourceTag, String sourceItem, String sourceValue, String destinationTag, String destinationItem, String destinationValue)
    {
        // destinationValue is the only argument not folded into the key.
        String key = buildKey(mapType, subType, sourceTag, sourceItem, sourceValue, destinationTag, destinationItem);
        cacheMap.put(key, destinationValue);
    }
    
    /**
     * This appends all the values supplied into a key and returns the value indexed at that key from the HashMap
     * @param mapType            The type of the map (e.g. rolemap etc.)
     * @param subType            The subtype being held. For Indexes this will be one of folder/document/table. For other maps this will be null. 
     * @param sourceTag            The read xml tag of the source side from the user mapping file
     * @param sourceItem        The source item. This was the item in the source of the map.        
     * @param sourceValue        This was the description of the source item (e.g. the description in the rolemap file)
     * @param destinationTag    The read xml tag of the destination side from the user mapping file
     * @param destinationItem    The destination item. This is the item from the destination side.
     * @return                    The destination value stored at the key in the HashMap
     */
    public String getValue(String mapType, String subType, String sourceTag, String sourceItem, String sourceValue, String destinationTag, String destinationItem)
    {
        String key = buildKey(mapType, subType, sourceTag, sourceItem, sourceValue, destinationTag, destinationItem);
        // Returns null when nothing was stored under the key. sourceValue must match the one given
        // to addValue, because it is part of the key.
        String value = cacheMap.get(key);
        return value;
    }
 
    
    /**
     * Each field is wrapped in angle brackets in argument order. For example, ("rolemap", null,
     * "Role") gives "<rolemap><><Role>".
     */
    private String buildKey(String... fields)
    {
        int numFields = fields.length;
        String  key = "";
        for(int i = 0; i < numFields; i++)
        {
            // A null field and an empty string both become "<>", so they produce the same key.
            key += "<" + (fields[i] != null ? fields[i] : "") + ">";
        }
        return key;

    }

}
