/*
 * Copies the map's values into a TreeSet sorted by ObjectStoreInfoComparator when created, then
 * walks that copy. Later changes to the map are not seen, and values the comparator deems equal
 * appear once.
 */
package com.fentanix.deployment.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/** Iterates over the object stores of an ObjectStoreHashMap in sorted order.
  */
  public class ObjectStoreHashMapIterator implements Iterator<ObjectStoreInfo> {
    private TreeSet<ObjectStoreInfo> objectStoreTree;
    private Iterator<ObjectStoreInfo> objectStoreIterator;
    private ObjectStoreInfo currentObjectStore;


    public ObjectStoreHashMapIterator(ObjectStoreHashMap hashMap) {
      setData(hashMap);
    }

    /**
     * Can be called again to restart over another map; a null map gives an empty iteration.
     */
    public void setData(ObjectStoreHashMap hashMap) {
      objectStoreTree = new TreeSet<ObjectStoreInfo>(new ObjectStoreInfoComparator());

      if (hashMap != null) {
        HashMap<String, ObjectStoreInfo> map = hashMap.getHashMap();
        Set<String> keys = map.keySet();
        Iterator<String> itKeys = keys.iterator();
        while (itKeys.hasNext()) {
           String key = itKeys.next();
           ObjectStoreInfo objectStore = map.get(key);
           objectStoreTree.add(objectStore);
        }
      }
      objectStoreIterator = objectStoreTree.iterator();
      currentObjectStore = null;

      return;
    }

    public boolean hasNext() {
      boolean hasNext = false;
      hasNext |= objectStoreIterator != null && objectStoreIterator.hasNext();

      return hasNext;
    }

    /**
     * Returns null when exhausted instead of throwing NoSuchElementException, so a null may also
     * mean the end.
     */
    public ObjectStoreInfo next() {
      if (objectStoreIterator != null && objectStoreIterator.hasNext()) {
        currentObjectStore = objectStoreIterator.next();
      } else {
        return null;
      }

      return currentObjectStore;
    }

    /**
     * Removes only from the sorted copy; the map itself is unchanged. Calling it before next()
     * throws IllegalStateException from the TreeSet iterator.
     */
    public void remove() {
      objectStoreIterator.remove();
      currentObjectStore = null;

      return;
    }
  }
