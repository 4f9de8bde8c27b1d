/*
 * Keeps a registry of object store descriptions keyed by display name, falling back to symbolic
 * name and then ID when a name is empty, and merges each newly registered description into an
 * existing entry matched by display name, ID or symbolic name. Only display-name lookup is a
 * direct key hit; the other lookups scan every value. updateFromDomain fetches entries from a
 * domain, fills in their names and IDs, resolves their storage areas and policies through two
 * private helpers, and then swaps in a map rebuilt with recomputed keys. Iteration and
 * getObjectStoreTreeSet present the values sorted by ObjectStoreInfoComparator.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectStoreHashMap {
    private static BaseLogger logger = BaseLogger.getBaseLogger(ObjectStoreHashMap.class, SubSystem.FDM);

    private HashMap<String, ObjectStoreInfo> mapObjectStore = null;

    /**
     * Returns the live backing map, not a copy, so callers that change it change this registry.
     */
    public final HashMap<String, ObjectStoreInfo> getHashMap() {
      return mapObjectStore;
    }

    public ObjectStoreHashMap() {
        mapObjectStore = new HashMap<String, ObjectStoreInfo>();
    }

    /**
     * Registers the tree's entries in its iteration order, so earlier entries become the merge
     * targets for later matching ones.
     */
    public ObjectStoreHashMap(TreeSet<ObjectStoreInfo> tree) {
        this();
        registerObjectStores(tree);
    }

    public Iterator<ObjectStoreInfo> iterator() {
      ObjectStoreHashMapIterator it = new ObjectStoreHashMapIterator(this);
      return it;
    }

    /**
     * Builds a new sorted set on each call; values the comparator deems equal appear only once, so
     * the result can be smaller than numberOfObjectStores().
     */
    public TreeSet<ObjectStoreInfo> getObjectStoreTreeSet() {
        TreeSet<ObjectStoreInfo> tree = new TreeSet<ObjectStoreInfo>(new ObjectStoreInfoComparator());

        Set<String> keySet = mapObjectStore.keySet();
        Iterator<String> itKey = keySet.iterator();
        while (itKey.hasNext()) {
            String key = itKey.next();
            ObjectStoreInfo objectStore = mapObjectStore.get(key);
            tree.add(objectStore);
        }

        return tree;
    }

    /**
     * Scans all values because the map is keyed by name, not ID; returns the first value whose ID
     * equals the argument, or null for a null or empty argument.
     */
    public ObjectStoreInfo getObjectStoreBasedOnId(String id) {
        if (mapObjectStore == null) {
            return null;
        }

        if (id == null || id.isEmpty()) {
            return null;
        }

        Set<String> keys = mapObjectStore.keySet();
        Iterator<String> itKeys = keys.iterator();
        while (itKeys.hasNext()) {
            String key = itKeys.next();
            ObjectStoreInfo objectStore = mapObjectStore.get(key);
            String osId = objectStore.getID();
            if (id.equals(osId)) {
                return objectStore;
            }
        }

        return null;
    }

    /**
     * Linear scan like the ID lookup; if several entries share a label, whichever the hash order
     * reaches first is returned.
     */
    public ObjectStoreInfo getObjectStoreBasedOnLabel(String label) {
        if (mapObjectStore == null) {
            return null;
        }

        if (label == null || label.isEmpty()) {
            return null;
        }

        Set<String> keys = mapObjectStore.keySet();
        Iterator<String> itKeys = keys.iterator();
        while (itKeys.hasNext()) {
            String key = itKeys.next();
            ObjectStoreInfo objectStore = mapObjectStore.get(key);
            String lbl = objectStore.getLabel();
            if (label.equals(lbl)) {
                return objectStore;
            }
        }

        return null;
    }

    /**
     * Linear scan matching getSymbolicName(); a null or empty argument returns null without
     * scanning.
     */
    public ObjectStoreInfo getObjectStoreBasedOnSymbolicName(String symName) {
        if (mapObjectStore == null) {
            return null;
        }

        if (symName == null || symName.isEmpty()) {
            return null;
        }

        Set<String> keys = mapObjectStore.keySet();
        Iterator<String> itKeys = keys.iterator();
        while (itKeys.hasNext()) {
            String key = itKeys.next();
            ObjectStoreInfo objectStore = mapObjectStore.get(key);
            String sName = objectStore.getSymbolicName();
            if (symName.equals(sName)) {
                return objectStore;
            }
        }

        return null;
    }

    /**
     * Direct key lookup, so it also finds entries whose key fell back to a symbolic name or ID.
     */
    public ObjectStoreInfo getObjectStoreBasedOnDisplayName(String displayName) {
        return mapObjectStore.get(displayName);
    }

    public int numberOfObjectStores() {
        return mapObjectStore.size();
    }

    /**
     * Counts values whose label is non-null and non-empty; an entry with an empty-string label is
     * not counted.
     */
    public int numberOfLabelledObjectStores() {
        int numLabelledObjectStores = 0;

        if (mapObjectStore != null) {
            Set<String> keys = mapObjectStore.keySet();
            Iterator<String> itKeys = keys.iterator();
            while (itKeys.hasNext()) {
                String key = itKeys.next();
                ObjectStoreInfo objectStore = mapObjectStore.get(key);
                String lbl = objectStore.getLabel();
                if (lbl != null && lbl.length() > 0) {
                    ++numLabelledObjectStores;
                }
            }
        }
        return numLabelledObjectStores;
    }

    /**
     * Argument order differs from the ObjectStoreInfo constructor, which takes the label last.
     */
    public void registerObjectStore(String label, String id, String displayName, String symbolicName) {
        ObjectStoreInfo objectStore = new ObjectStoreInfo(id, displayName, symbolicName, label);
        registerObjectStore(objectStore);
    }

    /**
     * The argument must be non-null. Matching runs from the most direct key outward: display name
     * first, then ID if it is in Id format, then symbolic name, and the first match wins.
     */
    public void registerObjectStore(ObjectStoreInfo objectStore) {
        ObjectStoreInfo os = null;

        String displayName = objectStore.getDisplayName();
        if (displayName != null && !displayName.isEmpty()) {
            os = getObjectStoreBasedOnDisplayName(displayName);
        }

        if (os == null) {
            String id = objectStore.getID();
            String symName = objectStore.getSymbolicName();
            // An ID string not in Id format skips the ID scan and may instead be treated as a name
            // further down.
            if (Id.isId(id)) {
                os = getObjectStoreBasedOnId(id);
            }
            if (os == null && symName != null && !symName.isEmpty()) {
                // With no usable or matching ID, the symbolic name may also equal the key of an
                // entry registered only by symbolic name. On that match the display name is set so
                // the merge keeps that key.
                os = getObjectStoreBasedOnSymbolicName(symName);
                if (os == null) {
                    os = getObjectStoreBasedOnDisplayName(symName);
                    if (os != null) {
                        objectStore.setDisplayName(symName);
                    }
                }
            } else if (!Id.isId(id) && id != null && !id.isEmpty()) {
                os = getObjectStoreBasedOnSymbolicName(id);
                // A match here means the ID equals a map key, so the display name is set to it and
                // the merged entry keeps that key.
                if (os == null) {
                    os = getObjectStoreBasedOnDisplayName(id);
                    if (os != null) {
                        objectStore.setDisplayName(id);
                    }
                } else {
                    if (displayName == null || displayName.isEmpty()) {
                        objectStore.setDisplayName(id);
                    }
                    if (symName == null || symName.isEmpty()) {
                        objectStore.setSymbolicName(id);
                    }
                }
            }
        }

        // A match is updated in place and its map key is left unchanged; only an unmatched entry
        // is inserted.
        if (os != null) {
            os.updateObjectStore(objectStore);
        } else {
            // Key fallback is display name, then symbolic name, then ID. If all three are empty,
            // the key is whatever getID() returned, which may be null or empty.
            if (displayName == null || displayName.isEmpty()) {
                displayName = objectStore.getSymbolicName();
            }
            if (displayName == null || displayName.isEmpty()) {
                displayName = objectStore.getID();
            }
            mapObjectStore.put(displayName, objectStore);
        }
    }

    /**
     * A null tree registers nothing.
     */
    public void registerObjectStores(TreeSet<ObjectStoreInfo> treeObjectStores) {
        if (treeObjectStores != null) {
            Iterator<ObjectStoreInfo> itObjectStore = treeObjectStores.iterator();
            while (itObjectStore.hasNext()) {
                ObjectStoreInfo objectStore = itObjectStore.next();
                registerObjectStore(objectStore);
            }
        } else {
            return;
        }
    }

    public boolean duplicatesRemoved() {
        return false;
    }

    public void removeDuplicatesKeyedOnID() {
        return;
    }

    /**
     * Returns the entries whose object store the domain reported as not found, or null if there
     * were none. Entries are never dropped from the map here, even when not found.
     */
    public Vector<ObjectStoreInfo> updateFromDomain(Domain domain) {
        Vector<ObjectStoreInfo> retList = null;

        if (mapObjectStore != null) {
            // Only Id, DisplayName and SymbolicName are requested, which is all the update below
            // reads from the fetched object store.
            PropertyFilter filter = new PropertyFilter();
            filter.addIncludeProperty(0, null, Boolean.FALSE, "Id", null);
            filter.addIncludeProperty(0, null, Boolean.FALSE, "DisplayName", null);
            filter.addIncludeProperty(0, null, Boolean.FALSE, "SymbolicName", null);

            // A new map is filled and swapped in at the end because keys are recomputed from
            // updated names. A later entry with an equal key is merged into the earlier one.
            HashMap<String, ObjectStoreInfo> newMap = new HashMap<String, ObjectStoreInfo>();

            Collection<ObjectStoreInfo> values = mapObjectStore.values();
            Iterator<ObjectStoreInfo> itValues = values.iterator();
            while (itValues.hasNext()) {
                ObjectStore os = null;
                ObjectStoreInfo osInfo = itValues.next();

                TreeSet<StorageAreaInfo> saTree = osInfo.getStorageAreaTree();
                TreeSet<StoragePolicyInfo> spTree = osInfo.getStoragePolicyTree();

                try {
                    // A round trip is made only when the entry lacks data or has storage areas or
                    // policies to resolve; other entries are carried over untouched.
                    if (!osInfo.isComplete() || !saTree.isEmpty() || !spTree.isEmpty()) {
                        String osId = osInfo.getID();
                        // The first non-empty value among ID, symbolic name and display name is
                        // passed as the identifier. If all are empty, nothing is fetched and the
                        // entry is kept as is.
                        if (osId != null && !osId.isEmpty()) {
                            os = Factory.ObjectStore.fetchInstance(domain, osId, filter);
                        } else {
                            String symName = osInfo.getSymbolicName();
                            if (symName != null && !symName.isEmpty()) {
                                os = Factory.ObjectStore.fetchInstance(domain, symName, filter);
                            } else {
                                String dispName = osInfo.getDisplayName();
                                if (dispName != null && !dispName.isEmpty()) {
                                    os = Factory.ObjectStore.fetchInstance(domain, dispName, filter);
                                }
                            }
                        }

                        if (os != null) {
                            // Identity fields are overwritten only for incomplete entries, using
                            // the fetched values with the ID rendered as a string.
                            if (!osInfo.isComplete()) {
                                osInfo.updateObjectStore("", os.get_Id().toString(), os.get_DisplayName(), os.get_SymbolicName());
                            }

                            if (!saTree.isEmpty()) {
                                Vector<StorageAreaInfo> saList = updateStorageAreasFromDomain(domain, os, osInfo, saTree);
                                // The helper returns the storage areas it could not find. Each one
                                // is logged by ID if it has one, otherwise by display name; an
                                // area with neither is not logged.
                                if (saList != null) {
                                    for(StorageAreaInfo sa : saList) {
                                        if (sa.getID() != null && !sa.getID().isEmpty()) {
                                            logger.warn("Unable to retrieve storage area with Id: \"" + sa.getID() + "\" from object store: \"" + os.get_DisplayName() + "\"");
                                        } else if (sa.getDisplayName() != null && !sa.getDisplayName().isEmpty()) {
                                            logger.warn("Unable to retrieve storage area with display name: \"" + sa.getDisplayName() + "\" from object store: \"" + os.get_DisplayName() + "\"");
                                        }
                                    }
                                }
                            }

                            if (!spTree.isEmpty()) {
                                // Same reporting as for storage areas, applied to the storage
                                // policies that were not found.
                                Vector<StoragePolicyInfo> spList = updateStoragePoliciesFromDomain(domain, os, osInfo, spTree);
                                if (spList != null) {
                                    for(StoragePolicyInfo sp : spList) {
                                            if (sp.getID() != null && !sp.getID().isEmpty()) {
                                                logger.warn("Unable to retrieve storage policy with Id: \"" + sp.getID() + "\" from object store: \"" + os.get_DisplayName() + "\"");
                                            } else if (sp.getDisplayName() != null && !sp.getDisplayName().isEmpty()) {
                                                logger.warn("Unable to retrieve storage with display name: \"" + sp.getDisplayName() + "\" from object store: \"" + os.get_DisplayName() + "\"");
                                            }
                                      }
                                }
                            }
                        }
                    }
                } catch (EngineRuntimeException e) {
                    // Only not-found errors are reported back; any other error is logged. The
                    // entry is still kept in the new map below.
                    if (ExceptionCode.E_OBJECT_NOT_FOUND.equals(e.getExceptionCode())) {
                        if (retList == null) {
                            retList = new Vector<ObjectStoreInfo>();
                        }
                        retList.add(osInfo);
                    } else {
                        logger.warn("Unable to retrieve object store: \"" + osInfo.getDisplayName() + "\": " + e.getMessage());
                    }
                }

                // The key is recomputed from the possibly updated names with the same fallback
                // order registerObjectStore uses, so an entry first registered under its symbolic
                // name or ID can move to its display name.
                String key = osInfo.getDisplayName();
                if (key == null || key.isEmpty()) {
                    key = osInfo.getSymbolicName();
                }
                if (key == null || key.isEmpty()) {
                    key = osInfo.getID();
                }

                if (newMap.containsKey(key)) {
                    newMap.get(key).updateObjectStore(osInfo);
                } else {
                    newMap.put(key, osInfo);
                }
            }

            // The swap happens only after every value has been processed; if something other than
            // an EngineRuntimeException is thrown, the old map stays in place.
            mapObjectStore = newMap;
        }

       return retList;
    }

    /**
     * Resolves each incomplete storage area against the given object store by ID, or by display
     * name when the ID is empty. All areas are then rebuilt into a new sorted set that replaces
     * the one held by osInfo. Returns the areas reported as not found, or null.
     */
    private Vector<StorageAreaInfo> updateStorageAreasFromDomain(Domain domain, ObjectStore os, ObjectStoreInfo osInfo, TreeSet<StorageAreaInfo> tree) {
      Vector<StorageAreaInfo> retList = null;

      if (tree != null) {
          PropertyFilter filter = new PropertyFilter();
          filter.addIncludeProperty(0, null, Boolean.FALSE, "Id", null);
          filter.addIncludeProperty(0, null, Boolean.FALSE, "DisplayName", null);

          // A fresh tree re-sorts the areas after their IDs or names may have changed; areas the
          // comparator deems equal collapse into one.
          TreeSet<StorageAreaInfo> newMap = new TreeSet<StorageAreaInfo>(new StorageAreaInfoComparator());

          Iterator<StorageAreaInfo> itValues = tree.iterator();
          while (itValues.hasNext()) {
              StorageArea sa = null;
              StorageAreaInfo saInfo = itValues.next();

              try {
                  if (!saInfo.isComplete()) {
                      String saId = saInfo.getID();
                      if (saId != null && !saId.isEmpty()) {
                          sa = (StorageArea)os.fetchObject("StorageArea", saId, filter);
                      } else {
                          String dispName = saInfo.getDisplayName();
                          if (dispName != null && !dispName.isEmpty()) {
                              sa = (StorageArea)os.fetchObject("StorageArea", dispName, filter);
                          }
                      }

                      if (sa != null) {
                          saInfo.updateStorageArea("", sa.get_Id().toString(), sa.get_DisplayName());
                      }
                  }
              } catch (EngineRuntimeException e) {
                  // A not-found area is collected for the caller to log; any other engine error is
                  // logged here. In both cases the area is still added below.
                  if (ExceptionCode.E_OBJECT_NOT_FOUND.equals(e.getExceptionCode())) {
                      if (retList == null) {
                          retList = new Vector<StorageAreaInfo>();
                      }
                      retList.add(saInfo);
                  } else {
                      logger.warn("Unable to retrieve storage area: \"" + saInfo.getDisplayName() + "\" from object store: \"" + os.get_DisplayName() + "\": " + e.getMessage());
                  }
              }

              newMap.add(saInfo);
          }

          osInfo.setStorageAreas(newMap);
      }

       return retList;
    }

    /**
     * Mirrors updateStorageAreasFromDomain for storage policies: incomplete policies are fetched
     * by ID or else display name, updated, re-sorted into a new set stored on osInfo, and the
     * not-found ones are returned, or null if there were none.
     */
    private Vector<StoragePolicyInfo> updateStoragePoliciesFromDomain(Domain domain, ObjectStore os, ObjectStoreInfo osInfo, TreeSet<StoragePolicyInfo> tree) {
        Vector<StoragePolicyInfo> retList = null;

        if (tree != null) {
            PropertyFilter filter = new PropertyFilter();
            filter.addIncludeProperty(0, null, Boolean.FALSE, "Id", null);
            filter.addIncludeProperty(0, null, Boolean.FALSE, "DisplayName", null);

            TreeSet<StoragePolicyInfo> newMap = new TreeSet<StoragePolicyInfo>(new StoragePolicyInfoComparator());

            Iterator<StoragePolicyInfo> itValues = tree.iterator();
            while (itValues.hasNext()) {
                StoragePolicy sp = null;
                StoragePolicyInfo spInfo = itValues.next();

                try {
                    if (!spInfo.isComplete()) {
                        String spId = spInfo.getID();
                        if (spId != null && !spId.isEmpty()) {
                            sp = (StoragePolicy)os.fetchObject("StoragePolicy", spId, filter);
                        } else {
                            String dispName = spInfo.getDisplayName();
                            if (dispName != null && !dispName.isEmpty()) {
                                sp = (StoragePolicy)os.fetchObject("StoragePolicy", dispName, filter);
                            }
                        }

                        if (sp != null) {
                            spInfo.updateStoragePolicy("", sp.get_Id().toString(), sp.get_DisplayName());
                        }
                    }
                } catch (EngineRuntimeException e) {
                    // The policy is kept in the rebuilt set whatever the outcome; only not-found
                    // errors are returned, and other errors are logged.
                    if (ExceptionCode.E_OBJECT_NOT_FOUND.equals(e.getExceptionCode())) {
                        if (retList == null) {
                            retList = new Vector<StoragePolicyInfo>();
                        }
                        retList.add(spInfo);
                    } else {
                        logger.warn("Unable to retrieve storage policy: \"" + spInfo.getDisplayName() + "\" from object store: \"" + os.get_DisplayName() + "\": " + e.getMessage());
                    }
                }

                newMap.add(spInfo);
            }

            osInfo.setStoragePolicies(newMap);
        }

       return retList;
    }
}
