package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.MapData;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.osgi.util.NLS;

/*
 *  Matches the source and destination object stores. The environment maps are written to the OSM file.
 */
@SuppressWarnings("nls")
public class OSMFileCreator2
{
  private static BaseLogger logger = BaseLogger.getBaseLogger(
    OSMFileCreator2.class, SubSystem.FDM);
  
  private String sourceOSDFile;
  private String destinationOSDFile;
  private String osmFile;

  /**
   * This pairs a source storage area with its destination, or with a "###" placeholder when
   * nothing matched.
   */
  public static class StorageAreaMatch {
    StorageAreaInfo source;
    StorageAreaInfo destination;
    public StorageAreaMatch(StorageAreaInfo src, StorageAreaInfo dst) {
      source = src;
      destination = dst;
    }
  }
  
  /**
   * This pairs a source storage policy with its destination, or with a "###" placeholder when
   * nothing matched.
   */
  public static class StoragePolicyMatch {
    StoragePolicyInfo source;
    StoragePolicyInfo destination;
    public StoragePolicyMatch(StoragePolicyInfo src, StoragePolicyInfo dst) {
      source = src;
      destination = dst;
    }
  }

  /**
   * The match lists are created on first add, and the getters return null until then, which the
   * XML builders check for.
   */
  class ObjectStoreMatch {
    ObjectStoreInfo source;
    ObjectStoreInfo destination;
    private ArrayList<StorageAreaMatch> storageAreaMatches = null;
    private ArrayList<StoragePolicyMatch> storagePolicyMatches = null;
    public ObjectStoreMatch(ObjectStoreInfo src, ObjectStoreInfo dst) {
      source = src;
      destination = dst;
    }
    public void addStorageAreaMatch(StorageAreaInfo src, StorageAreaInfo dst) {
      if (storageAreaMatches == null)
        storageAreaMatches = new ArrayList<StorageAreaMatch>();
      storageAreaMatches.add(new StorageAreaMatch(src, dst));
    }
    public ArrayList<StorageAreaMatch> getStorageAreaMatches() {
      return storageAreaMatches;
    }
    public void addStoragePolicyMatch(StoragePolicyInfo src, StoragePolicyInfo dst) {
      if (storagePolicyMatches == null)
        storagePolicyMatches = new ArrayList<StoragePolicyMatch>();
      storagePolicyMatches.add(new StoragePolicyMatch(src, dst));
    }
    public ArrayList<StoragePolicyMatch> getStoragePolicyMatches() {
      return storagePolicyMatches;
    }
  }

  /* State used while matching source to destination object stores. */
  private HashMap<String, ObjectStoreInfo> mapNameDestination = null;
  private ArrayList<ObjectStoreInfo> listLabelSource = null;
  private HashMap<String, ArrayList<ObjectStoreInfo>> mapLabelDestination = null;
  private ArrayList<ObjectStoreMatch> objectStoreMatches = null;
  /**
   * createOSMFile never resets the error text or counters, so a second call on the same instance
   * adds to the first call's totals.
   */
  private String manyToOneErrors = "";
  private int manyToOneErrorCount = 0;
  private String oneToManyErrors = "";
  private int oneToManyErrorCount = 0;
  private int numSourceStoragePolicies = 0;
  private int numDestinationStoragePolicies = 0;
  private int numSourceLabeledStoragePolicies = 0;
  private int numDestinationLabeledStoragePolicies = 0;
  private int numSourceStorageAreas = 0;
  private int numDestinationStorageAreas = 0;
  private int numSourceLabeledStorageAreas = 0;
  private int numDestinationLabeledStorageAreas = 0;

  /* Constructor */
  public OSMFileCreator2(String sourceOSDFile, String destinationOSDFile, String osmFile) {
    this.sourceOSDFile = sourceOSDFile;
    this.destinationOSDFile = destinationOSDFile;
    this.osmFile = osmFile;
  }
  
  /*
   *  Given a TreeSet, builds a new ArrayList of only those entries
   *  that include a meaningful (non-empty) label. The list is 
   *  sorted on the label; entries with equal labels keep the
   *  display name order of the TreeSet. 
   */
  public static ArrayList<ObjectStoreInfo> buildSortedListOfObjectStoresWithMeaningfulLabels(TreeSet<ObjectStoreInfo> inputTree)
  {
    ArrayList<ObjectStoreInfo> listSortedOnLabels = new ArrayList<ObjectStoreInfo>();
  
    Iterator<ObjectStoreInfo> objectStoreIterator = inputTree.iterator();
    while (objectStoreIterator.hasNext()) { 
      ObjectStoreInfo objectStore = objectStoreIterator.next();
      if (objectStore.hasMeaningfulLabel())
        listSortedOnLabels.add(objectStore);
    }
  
    // Only labeled entries reach this list, so only the label comparison runs here.
    // Collections.sort is stable, which keeps display-name order for equal labels.
    Collections.sort(listSortedOnLabels, new Comparator<ObjectStoreInfo>() 
    {
      @Override
      public int compare(ObjectStoreInfo o1, ObjectStoreInfo o2) 
      {
        /* Both labeled: compare labels ignoring case */
        if (o1.hasMeaningfulLabel())
        {
          if (o2.hasMeaningfulLabel())
            return o1.getLabel().compareToIgnoreCase(o2.getLabel());
          else
            return 1; /* Only I have a label, so I sort after them */
        }

        if (o2.hasMeaningfulLabel())
          return -1;

        /* There is nothing distinguishing our two labels, we are equal in order */
        return 0;
      }
    });
    
    return listSortedOnLabels;
  }

  /*
   *  Given a Map, builds a new HashMap of only those entries
   *  that include a meaningful (non-empty) label.
   *  Each label is used as the hash key, and each value or entry 
   *  is an ArrayList of object stores sharing that label.
   */
  private HashMap<String, ArrayList<ObjectStoreInfo>> buildHashMapOfObjectStoresWithMeaningfulLabels(HashMap<String, ObjectStoreInfo> inputMap)
  {
    // The map is keyed by exact label. Destinations X and Y labeled A and Z unlabeled give {A: [X,
    // Y]}, and a list longer than one is what Scenario 1 reports as one-to-many.
    HashMap<String, ArrayList<ObjectStoreInfo>> map = new HashMap<String, ArrayList<ObjectStoreInfo>>();

    Set<String> keySet = inputMap.keySet();
    Iterator<String> keyIterator = keySet.iterator();

    while(keyIterator.hasNext())
    {
      String key = keyIterator.next();
      ObjectStoreInfo objectStore = inputMap.get(key);

      /* One list per label.
       * Pull out the list. If it does not exist, create it and add to map.
       */ 
      if (objectStore.hasMeaningfulLabel())
      {
        String label = objectStore.getLabel();

        ArrayList<ObjectStoreInfo> vec = null;
        if (map.containsKey(label) == true)
        {
          vec = map.get(label);
        }

        if (vec == null)
        {
          vec = new ArrayList<ObjectStoreInfo>();
        }

        vec.add(objectStore);
        map.put(label, vec);
      }
    }
    return map;
  }  
  
  /*
   * Match the source and destination object stores in the files given.
   * Build the object store map XML and write the complete OSM file.
   *
   */

  public MapData.MapCreateStatus createOSMFile(boolean mapStoragePolicies, boolean mapStorageAreas)
  throws AbortOperationException
  {
    /* Create a dummy structure for Match up data */
    objectStoreMatches = new ArrayList<ObjectStoreMatch>();

    // The tree orders and dedupes by case-sensitive display name. Two source stores with the same
    // display name keep only one entry, and a null display name throws NullPointerException when
    // compared.
    TreeSet<ObjectStoreInfo> treeNameSource =
                         new TreeSet<ObjectStoreInfo>( new Comparator<ObjectStoreInfo>() {
                           @Override
                           public int compare(ObjectStoreInfo obj1, ObjectStoreInfo obj2) {
                             String name1 = obj1.getDisplayName();
                             String name2 = obj2.getDisplayName();
                             return name1.compareTo(name2);
                           }
                         } );
    ObjectStoreHalfMapLoader.getObjectStoreDataAsTreeSet(sourceOSDFile, treeNameSource);
    mapNameDestination = ObjectStoreHalfMapLoader.getObjectStoreDataAsMap(destinationOSDFile);

    /* Create objects to be use to match source data to destination data */
    listLabelSource = buildSortedListOfObjectStoresWithMeaningfulLabels(treeNameSource);
    mapLabelDestination = buildHashMapOfObjectStoresWithMeaningfulLabels(mapNameDestination);

    int numSourceObjectStores = treeNameSource.size();
    int numDestinationObjectStores = mapNameDestination.size();
    int numSourceLabeledObjectStores = listLabelSource.size();
    // This counts distinct destination labels, not labeled stores. Destinations labeled A, A and B
    // give 2.
    int numDestinationLabeledObjectStores = mapLabelDestination.size();

    logger.info("     Number of Object Stores in Source: " + Integer.toString(numSourceObjectStores) + " (" + Integer.toString(numSourceLabeledObjectStores) + " labeled)");
    logger.info("     Number of Object Stores in Destination: " + Integer.toString(numDestinationObjectStores) + " (" + Integer.toString(numDestinationLabeledObjectStores) + " labeled)");
    logger.info("");

    // *****************************
    // Scenario 1
    //   - Match by Label with Label Map
    // *****************************

    HashMap<String, Boolean> matchedLabels = new HashMap<String, Boolean>();
    HashSet<String> matchedSrcNames = new HashSet<String>();
    HashMap<String, Boolean> matchedDestNames = new HashMap<String, Boolean>();

    Iterator<ObjectStoreInfo> labelSourceIterator = listLabelSource.iterator();
    while (labelSourceIterator.hasNext()) 
    { 
      ObjectStoreInfo sourceObjectStore = labelSourceIterator.next();
      String label = sourceObjectStore.getLabel();
      // The lookup is by exact label, while listLabelSource was sorted ignoring case, so labels
      // that differ only in case do not match.
      ArrayList<ObjectStoreInfo> destinationObjectStores = mapLabelDestination.get(label);

      ObjectStoreInfo destinationObjectStore = null;
      if (destinationObjectStores != null)
      {
    	/* One to many? Record an error */
        if (destinationObjectStores.size() > 1)
        {
          String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_34, sourceObjectStore.getDisplayName(), label);
          String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
          logger.error(duplicatesError);
          oneToManyErrorCount++;

          // With 8 errors the text holds the first 5 details plus Messages.EnvironmentMapBase_37
          // once, and errors 7 and 8 are only logged and counted. The storage policy and area
          // passes bump this counter too, so the cap covers the whole run.
          if (oneToManyErrorCount < 6) // Limits output at 5 errors
            oneToManyErrors += duplicateInfo;
          else if (oneToManyErrorCount == 6)
            oneToManyErrors += Messages.EnvironmentMapBase_37;

        }
        else
          destinationObjectStore = destinationObjectStores.get(0);
      }

      /* Found object store info for a destination object store, let's log the match */
      if (destinationObjectStore != null)
      {
        /* Trouble! Duplicate label in destination */
        if (matchedLabels.containsKey(label))
        {
          /* If not already processed, add to an list of errors */
          if (matchedLabels.get(label) == Boolean.FALSE)
          {
            String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_35, destinationObjectStore.getDisplayName(), label);
            String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_29, duplicateInfo);
            logger.error(duplicatesError);
            manyToOneErrorCount++;

            // Only object store matching raises many-to-one errors. The same five-detail cap
            // applies.
            if (manyToOneErrorCount < 6) // Limits output at 5 errors
              manyToOneErrors += duplicateInfo;
            else if (manyToOneErrorCount == 6)
              manyToOneErrors += Messages.EnvironmentMapBase_37;

            /* Pound out destination names with duplicate labels, avoids having them on any valid records from Scenario2.
             * Pound out the corresponding duplicate label. Scenario 2 matching is based on display name and now there
             * will be nothing in a matchedDestNames to link a destination to a source outside of Scenario 1. */
            matchedLabels.put(label, Boolean.TRUE);
            // Marking the destination name TRUE makes Scenario 2 skip, with no further error, any
            // source whose display name equals it. The first source matched through this label
            // keeps its entry in objectStoreMatches.
            matchedDestNames.put(destinationObjectStore.getDisplayName(), Boolean.TRUE);
          }

          // Sources skipped here stay in treeNameSource and may still be tried by display name in
          // Scenario 2.
          continue;
        }

        objectStoreMatches.add(new ObjectStoreMatch(sourceObjectStore, destinationObjectStore));

        logger.info("Matched source object store with label [Name]: " + sourceObjectStore.getLabel() + " [" + sourceObjectStore.getDisplayName() + "]");

        // Cleanup
        labelSourceIterator.remove();
        /* Remove record from treeNameSource, avoids another match up in Scenario2 */
        treeNameSource.remove(sourceObjectStore);

        // FALSE means matched once and not yet reported. TRUE means the duplicate has already been
        // reported, so later sources with this label are skipped silently.
        matchedLabels.put(label, Boolean.FALSE);
        /* Note which name was successfully matched, so we can error in Scenario2 for one to many */
        matchedSrcNames.add(sourceObjectStore.getDisplayName());
        // FALSE here makes Scenario 2 report a many-to-one error if another source's display name
        // points at this same destination.
        matchedDestNames.put(destinationObjectStore.getDisplayName(), Boolean.FALSE);
      }
    }

    logger.info("");

    mapLabelDestination.clear();
    listLabelSource.clear();

    // *****************************
    // Scenario 2
    //   - Match by Name with Name Map
    // *****************************

    Iterator<ObjectStoreInfo> nameSourceIterator = treeNameSource.iterator();
    while (nameSourceIterator.hasNext()) 
    {
      ObjectStoreInfo sourceObjectStore = nameSourceIterator.next();
      String srcName = sourceObjectStore.getDisplayName();
      String destName = "";

      // The lookup is by the exact source display name.
      ObjectStoreInfo destinationObjectStore = mapNameDestination.get(srcName);

      /* Found object store info for a destination object store, let's log the match */
      if (destinationObjectStore != null)
      {
        destName = destinationObjectStore.getDisplayName();

        /* Already processed in Scenario 1, implies One to Many. Add to an list of errors */
        if (matchedSrcNames.contains(srcName))
        {
          String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_36, srcName, destName);
          String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
          logger.error(duplicatesError);
          oneToManyErrorCount++;

          if (oneToManyErrorCount < 6) // Limits output at 5 errors
            oneToManyErrors += duplicateInfo;
          else if (oneToManyErrorCount == 6)
            oneToManyErrors += Messages.EnvironmentMapBase_37;
        }

        /* Trouble! Duplicate name in destination */
        if (matchedDestNames.containsKey(destName))
        {
          /* If not already processed, add to an list of errors */
          if (matchedDestNames.get(destName) == Boolean.FALSE)
          {
            String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_36, srcName, destName);
            String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_29, duplicateInfo);
            logger.error(duplicatesError);
            manyToOneErrorCount++;

            if (manyToOneErrorCount < 6) // Limits output at 5 errors
              manyToOneErrors += duplicateInfo;
            else if (manyToOneErrorCount == 6)
              manyToOneErrors += Messages.EnvironmentMapBase_37;

            matchedDestNames.put(destName, Boolean.TRUE);
          }

          continue;
        }

        objectStoreMatches.add(new ObjectStoreMatch(sourceObjectStore, destinationObjectStore));

        logger.info("Matched source object store with name [label]: " + sourceObjectStore.getDisplayName() + " [" + sourceObjectStore.getLabel() + "]");

        // Cleanup
        nameSourceIterator.remove();
        mapNameDestination.remove(destinationObjectStore);

        matchedSrcNames.add(srcName);
        matchedDestNames.put(destName, Boolean.FALSE);
      }
    }

    logger.info("");

    // No destination lookups remain after Scenario 2. Sources still in treeNameSource are exactly
    // the unmatched ones.
    mapNameDestination.clear();

    // *****************************
    // Scenario 3
    //   - Source object store not found in Dest
    //      - Relate unmatched object store to blank object store
    // *****************************

    /* Source object stores that have failed to match to any destination */
    /* Iterate through source name set, anything left is matched to an empty placeholder */
    int index = 0;
    Iterator<ObjectStoreInfo> unmatchedIterator = treeNameSource.iterator();
    while (unmatchedIterator.hasNext()) 
    {
      ObjectStoreInfo sourceObjectStore = unmatchedIterator.next();
      // Its "###" ID is what mapStorageAreas and mapStoragePolicies test to skip matching.
      ObjectStoreInfo destinationObjectStore = new ObjectStoreInfo("###", "###", "###");
      ObjectStoreMatch objectStoreMatch = new ObjectStoreMatch(sourceObjectStore, destinationObjectStore);
      // Unmatched sources are inserted at the front in display-name order, so the file lists
      // placeholders first, then Scenario 1 matches, then Scenario 2 matches. For example, five
      // sources with two unmatched end with index 2 and the order [u1, u2, m1, m2, m3].
      objectStoreMatches.add(index++, objectStoreMatch);

      logger.warn("No match was found for source object store with name [label]: " + sourceObjectStore.getDisplayName() + " [" + sourceObjectStore.getLabel() + "]");
    }

    logger.info("");

    // *****************************
    // Scenario 4
    //   - Storage Policy and Storage Area matching
    // *****************************
    if (mapStoragePolicies || mapStorageAreas)
    {
      // This also runs over placeholder matches, and each of their storage items gets a "###"
      // placeholder.
      Iterator<ObjectStoreMatch> osmIt = objectStoreMatches.iterator();
      while (osmIt.hasNext()) {
        ObjectStoreMatch osm = osmIt.next();
        if (mapStoragePolicies)
          mapStoragePolicies(osm);
        if (mapStorageAreas) 
          mapStorageAreas(osm);
      }
    }


    logger.info("");
    // These totals only grow when the matching flags are set. They stay 0 when both flags are
    // false.
    logger.info("     Number of Storage Policies in Source: " + Integer.toString(numSourceStoragePolicies) + " (" + Integer.toString(numSourceLabeledStoragePolicies) + " labeled)");
    logger.info("     Number of Storage Policies in Destination: " + Integer.toString(numDestinationStoragePolicies) + " (" + Integer.toString(numDestinationLabeledStoragePolicies) + " labeled)");
    logger.info("");
    logger.info("     Number of Storage Areas in Source: " + Integer.toString(numSourceStorageAreas) + " (" + Integer.toString(numSourceLabeledStorageAreas) + " labeled)");
    logger.info("     Number of Storage Areas in Destination: " + Integer.toString(numDestinationStorageAreas) + " (" + Integer.toString(numDestinationLabeledStorageAreas) + " labeled)");

    /*
     *  Write object store matches found to the OSM file
     */

    treeNameSource.clear();

    //get the line separator
    String newLine = System.getProperty("line.separator");

    StringBuffer sb = new StringBuffer();
    /* XML result file header & footer */
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
    sb.append("<DataMap version=\"1\" type=\"ObjectStore\">" + newLine);
    sb.append("\t<List>" + newLine);

    Iterator<ObjectStoreMatch> matchedObjectStores = objectStoreMatches.iterator();
    while (matchedObjectStores.hasNext())
    {
      // Collect data for matched Object Stores
      ObjectStoreMatch match = matchedObjectStores.next();
      ObjectStoreInfo source = match.source;
      ObjectStoreInfo destination = match.destination;
      String xmlSource = source.getObjectStoreAsMapXML("Source", 3);
      String xmlDestination = destination.getObjectStoreAsMapXML("Destination", 3);
      String xmlStoragePolicies = getStoragePolicyMatchList(match, 3);
      String xmlStorageAreas = getStorageAreaMatchList(match, 3);
      String label = source.getLabel();
      if (label==null)
        label = "";

      String xmlSecurityObjectStoreMap = "\t\t<MapItem>" + newLine +
                                         xmlSource +
                                         xmlDestination +
                                         xmlStoragePolicies +
                                         xmlStorageAreas +
                                         "\t\t</MapItem>" + newLine;
      sb.append(xmlSecurityObjectStoreMap);
    }
    sb.append("\t</List>" + newLine);
    sb.append("</DataMap>" + newLine);
    String osmFileContents = sb.toString();

    String msg = NLS.bind(Messages.OSMFileCreator2_43, osmFile);
    Writer writer = null;
    try {
      // On failure the error is logged and wrapped in AbortOperationException, and no duplicate
      // summary is returned.
      writer = new OutputStreamWriter(new FileOutputStream(osmFile), "UTF-8");
      BufferedWriter out = new BufferedWriter(writer);
      out.write(osmFileContents);
      out.close();
    } catch (IOException e) {

      logger.error(msg);
      throw new AbortOperationException(msg, e);
    } finally {
      Util.closeQuietly(writer);
    }

    // Roll up produced errors (if any)
    String duplicatesError = null;
    // The summary order is one-to-many text, then many-to-one text, then the closing
    // Messages.EnvironmentMapBase_38.
    if (oneToManyErrorCount > 0)
    {
      duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, oneToManyErrors);
      if (manyToOneErrorCount > 0)
        duplicatesError += NLS.bind(Messages.EnvironmentMapBase_29, manyToOneErrors);
      duplicatesError += Messages.EnvironmentMapBase_38;
    }
    else if (manyToOneErrorCount > 0)
    {
      duplicatesError = NLS.bind(Messages.EnvironmentMapBase_29, manyToOneErrors);
      duplicatesError += Messages.EnvironmentMapBase_38;
    }

    /* If no errors found */
    if (duplicatesError == null)
    {
      // With no errors the third value is the number of unmatched sources (index). Below, with
      // errors, it is the error total instead.
      return new MapData.MapCreateStatus(null, numSourceObjectStores, index);
    }

    return new MapData.MapCreateStatus(duplicatesError, numSourceObjectStores, oneToManyErrorCount + manyToOneErrorCount);
  }
  
  private void mapStorageAreas(ObjectStoreMatch osm) {
    
    ObjectStoreInfo osiSource = osm.source;
    ObjectStoreInfo osiDestination = osm.destination;
    /* Retrieve the sorted (red black) trees for easy processing/removal */
    TreeSet<StorageAreaInfo> sourceTree = osiSource.getStorageAreaTree();
    TreeSet<StorageAreaInfo> destTree = osiDestination.getStorageAreaTree();
    /* Populate hash maps for easy look ups. */
    HashMap<String, ArrayList<StorageAreaInfo>> labelMap = new HashMap<String, ArrayList<StorageAreaInfo>>();
    HashMap<String, ArrayList<StorageAreaInfo>> displayNameMap = new HashMap<String, ArrayList<StorageAreaInfo>>();
    HashMap<String, ArrayList<StorageAreaInfo>> idMap = new HashMap<String, ArrayList<StorageAreaInfo>>();
    StorageAreaInfo.fillMapsBasedon_Label_Display_ID(destTree, labelMap, displayNameMap, idMap);
    // These totals add up over every object store match, including placeholders.
    numSourceStorageAreas += sourceTree.size();
    numDestinationStorageAreas += destTree.size();
    // This adds distinct destination labels, not labeled areas. It is summed over every object
    // store match, placeholders included.
    numDestinationLabeledStorageAreas += labelMap.size();
    /* If there is no destination Object Store, attach all source to dummy reference */
    if (!osiDestination.getID().equals("###")) {
      /* Try to match source Storage Areas to destination with same label,
       * recording an error if a duplicate label is found in destination.
       * Then try to match the rest based on display name,
       * recording an error if a duplicate display name is found in destination.
       * Then try to match the rest based on id,
       * recording an error if a duplicate id is found in destination. */
      Iterator<StorageAreaInfo> sourceTreeIt = sourceTree.iterator();
      while (sourceTreeIt.hasNext()) {
        StorageAreaInfo saiSrc = sourceTreeIt.next();
        String label = saiSrc.getLabel();
        if (label != null && !label.isEmpty()) {
          ++numSourceLabeledStorageAreas;
          ArrayList<StorageAreaInfo> saiDests = labelMap.get(label);
          if (saiDests != null && saiDests.size() > 0) {
            // A duplicate label only records an error. The source stays in the tree, so the
            // display name and id passes may still match it. It can add one error per pass before
            // ending on a placeholder.
            if (saiDests.size() > 1) {
              /* We have a problem with the data */
              String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_32,
                                      new Object[]{osiSource.getDisplayName(), Messages.EnvironmentMapBase_21, saiSrc.getDisplayName(), label} );
              String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
              logger.error(duplicatesError);
              /* Increment total error count */
              ++oneToManyErrorCount;
              if (oneToManyErrorCount < 6) // Limits output at 5 errors
                oneToManyErrors += duplicateInfo;
              else if (oneToManyErrorCount == 6)
                oneToManyErrors += Messages.EnvironmentMapBase_37;
            }
            else {
              String slmessage = "Object Store: " + osiSource.getDisplayName() + ", Matched source storage area with label [name]: " + label + " [" + saiSrc.getDisplayName() + "]";
              logger.info(slmessage);
              /* We have a match */
              osm.addStorageAreaMatch(saiSrc,saiDests.get(0));
              sourceTreeIt.remove();
            }
          }
        }
      }
      /* Carry on to next match up of source to destination, by display name */
      sourceTreeIt = sourceTree.iterator();
      while (sourceTreeIt.hasNext()) {
        StorageAreaInfo saiSrc = sourceTreeIt.next();
        String displayName = saiSrc.getDisplayName();
        if (displayName != null && !displayName.isEmpty()) {
          ArrayList<StorageAreaInfo> saiDests = displayNameMap.get(displayName);
          if (saiDests != null && saiDests.size() > 0) {
            if (saiDests.size() > 1) {
              /* We have a problem with the data */
              String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_33,
                                      new Object[]{osiSource.getDisplayName(), Messages.EnvironmentMapBase_21, displayName, osiDestination.getDisplayName(), saiDests.get(0).getDisplayName()} );
              String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
              logger.error(duplicatesError);
              /* Increment total error count */
              ++oneToManyErrorCount;
              if (oneToManyErrorCount < 6) // Limits output at 5 errors
                oneToManyErrors += duplicateInfo;
              else if (oneToManyErrorCount == 6)
                oneToManyErrors += Messages.EnvironmentMapBase_37;
            }
            else {
              String slmessage = "Object Store: " + osiSource.getDisplayName() + ", Matched source storage area with name [label]: " + displayName + " [" + saiSrc.getLabel() + "]";
              logger.info(slmessage);
              /* We have a match */
              osm.addStorageAreaMatch(saiSrc, saiDests.get(0));
              sourceTreeIt.remove();
            }
          }
        }
      }
      /* Carry on to next match up of source to destination, by id */
      sourceTreeIt = sourceTree.iterator();
      // The id pass runs last and only sees sources with no unique label or display name match.
      while (sourceTreeIt.hasNext()) {
        StorageAreaInfo saiSrc = sourceTreeIt.next();
        String id = saiSrc.getID();
        if (id != null && !id.isEmpty()) {
          ArrayList<StorageAreaInfo> saiDests = idMap.get(id);
          if (saiDests != null && saiDests.size() > 0) {
            if (saiDests.size() > 1) {
              /* We have a problem with the data */
              String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_33,
                                      new Object[]{osiSource.getDisplayName(), Messages.EnvironmentMapBase_21, saiSrc.getDisplayName(), osiDestination.getDisplayName(), saiDests.get(0).getDisplayName()} );
              String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
              logger.error(duplicatesError);
              /* Increment total error count */
              ++oneToManyErrorCount;
              if (oneToManyErrorCount < 6) // Limits output at 5 errors
                oneToManyErrors += duplicateInfo;
              else if (oneToManyErrorCount == 6)
                oneToManyErrors += Messages.EnvironmentMapBase_37;
            }
            else {
              String slmessage = "Object Store: " + osiSource.getDisplayName() + ", Matched source storage area with id [name/label]: " + id + " [" + saiSrc.getDisplayName() + "/" + saiSrc.getLabel() + "]";
              logger.info(slmessage);
              /* We have a match */
              osm.addStorageAreaMatch(saiSrc, saiDests.get(0));
              sourceTreeIt.remove();
            }
          }
        }
      }
    }
    /* Anything left is matched to a placeholder */
    Iterator<StorageAreaInfo> sourceTreeIt = sourceTree.iterator();
    while (sourceTreeIt.hasNext()) {
      StorageAreaInfo saiSrc = sourceTreeIt.next();
      // Matched items were already removed, so after this loop sourceTree is empty.
      StorageAreaInfo saiDest = new StorageAreaInfo("###","###");
      osm.addStorageAreaMatch(saiSrc, saiDest);
      sourceTreeIt.remove();
      String osName = osiSource.getDisplayName();
      String saName = saiSrc.getDisplayName();
      String label = saiSrc.getLabel();
      String message = NLS.bind(
                         "Object Store: {0}, No match was found for storage area with display name [label]: {1}",
                         osName, saName + " [" + label + "]");
      logger.warn(message);
    }
  }
  
  private void mapStoragePolicies(ObjectStoreMatch osm) {
    
    ObjectStoreInfo osiSource = osm.source;
    ObjectStoreInfo osiDestination = osm.destination;
    /* Retrieve the sorted (red black) trees for easy processing/removal */
    TreeSet<StoragePolicyInfo> sourceTree = osiSource.getStoragePolicyTree();
    TreeSet<StoragePolicyInfo> destTree = osiDestination.getStoragePolicyTree();
    /* Fill out maps for reference */
    HashMap<String, ArrayList<StoragePolicyInfo>> labelMap = new HashMap<String, ArrayList<StoragePolicyInfo>>();
    HashMap<String, ArrayList<StoragePolicyInfo>> displayNameMap = new HashMap<String, ArrayList<StoragePolicyInfo>>();
    HashMap<String, ArrayList<StoragePolicyInfo>> idMap = new HashMap<String, ArrayList<StoragePolicyInfo>>();
    StoragePolicyInfo.fillMapsBasedon_Label_Display_ID(destTree, labelMap, displayNameMap, idMap);
    // These totals add up over every object store match, including placeholders.
    numSourceStoragePolicies += sourceTree.size();
    numDestinationStoragePolicies += destTree.size();
    numDestinationLabeledStoragePolicies += labelMap.size();
    /* If there is no destination Object Store, attach all source to dummy reference */
    if (!osiDestination.getID().equals("###")) {
      /* Try to match up based on label and no duplicate labels in destination */
      Iterator<StoragePolicyInfo> sourceTreeIt = sourceTree.iterator();
      while (sourceTreeIt.hasNext()) {
        StoragePolicyInfo spiSrc = sourceTreeIt.next();
        String label = spiSrc.getLabel();
        if (label != null && !label.isEmpty()) {
          ++numSourceLabeledStoragePolicies;
          ArrayList<StoragePolicyInfo> spiDests = labelMap.get(label);
          if (spiDests != null && spiDests.size() > 0) {
            if (spiDests.size() > 1) {
              /* Duplicate label in destination, record the error */
              String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_32,
                                      new Object[]{osiSource.getDisplayName(), Messages.EnvironmentMapBase_20, spiSrc.getDisplayName(), label} );
              String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
              logger.error(duplicatesError);
              /* Increment total error count */
              ++oneToManyErrorCount;
              if (oneToManyErrorCount < 6) // Limits output at 5 errors
                oneToManyErrors += duplicateInfo;
              else if (oneToManyErrorCount == 6)
                oneToManyErrors += Messages.EnvironmentMapBase_37;
            }
            else {
              String slmessage = "Object Store: " + osiSource.getDisplayName() + ", Matched source storage policy with label [name]: " + label + " [" + spiSrc.getDisplayName() + "]";
              logger.info(slmessage);
              /* We have a match */
              osm.addStoragePolicyMatch(spiSrc, spiDests.get(0));
              sourceTreeIt.remove();
            }
          }
        }
      }
      /* Second mapping match, by display name... */
      sourceTreeIt = sourceTree.iterator();
      while (sourceTreeIt.hasNext()) {
        StoragePolicyInfo spiSrc = sourceTreeIt.next();
        String displayName = spiSrc.getDisplayName();
        if (displayName != null && !displayName.isEmpty()) {
          ArrayList<StoragePolicyInfo> spiDests = displayNameMap.get(displayName);
          if (spiDests != null && spiDests.size() > 0) {
            if (spiDests.size() > 1) {
              /* Duplicate display name in destination, record the error */
              String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_33,
                                      new Object[]{osiSource.getDisplayName(), Messages.EnvironmentMapBase_20, displayName, osiDestination.getDisplayName(), spiDests.get(0).getDisplayName()} );
              String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
              logger.error(duplicatesError);
              /* Increment total error count */
              ++oneToManyErrorCount;
              if (oneToManyErrorCount < 6) // Limits output at 5 errors
                oneToManyErrors += duplicateInfo;
              else if (oneToManyErrorCount == 6)
                oneToManyErrors += Messages.EnvironmentMapBase_37;
            }
            else {
              String slmessage = "Object Store: " + osiSource.getDisplayName() + ", Matched source storage policy with name [label]: " + displayName + " [" + spiSrc.getLabel() + "]";
              logger.info(slmessage);
              /* We have a match */
              osm.addStoragePolicyMatch(spiSrc, spiDests.get(0));
              sourceTreeIt.remove();
            }
          }
        }
      }
      /* Third mapping match, by id... */
      sourceTreeIt = sourceTree.iterator();
      while (sourceTreeIt.hasNext()) {
        StoragePolicyInfo spiSrc = sourceTreeIt.next();
        String id = spiSrc.getID();
        if (id != null && !id.isEmpty()) {
          ArrayList<StoragePolicyInfo> spiDests = idMap.get(id);
          if (spiDests != null && spiDests.size() > 0) {
            if (spiDests.size() > 1) {
              /* Duplicate id in destination, record the error */
              String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_33,
                                      new Object[]{osiSource.getDisplayName(), Messages.EnvironmentMapBase_20, spiSrc.getDisplayName(), osiDestination.getDisplayName(), spiDests.get(0).getDisplayName()} );
              String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
              logger.error(duplicatesError);
              /* Increment total error count */
              ++oneToManyErrorCount;
              if (oneToManyErrorCount < 6) // Limits output at 5 errors
                oneToManyErrors += duplicateInfo;
              else if (oneToManyErrorCount == 6)
                oneToManyErrors += Messages.EnvironmentMapBase_37;
            }
            else {
              String slmessage = "Object Store: " + osiSource.getDisplayName() + ", Matched source storage area with id [name/label]: " + id + " [" + spiSrc.getDisplayName() + "/" + spiSrc.getLabel() + "]";
              logger.info(slmessage);
              /* We have a match */
              osm.addStoragePolicyMatch(spiSrc, spiDests.get(0));
              sourceTreeIt.remove();
            }
          }
        }
      }
    }
    /* Anything left is matched to a placeholder */
    Iterator<StoragePolicyInfo> sourceTreeIt = sourceTree.iterator();
    while (sourceTreeIt.hasNext()) {
      StoragePolicyInfo spiSrc = sourceTreeIt.next();
      StoragePolicyInfo spiDest = new StoragePolicyInfo("###","###");
      osm.addStoragePolicyMatch(spiSrc, spiDest);
      sourceTreeIt.remove();
      String osName = osiSource.getDisplayName();
      String saName = spiSrc.getDisplayName();
      String label = spiSrc.getLabel();
      String message = NLS.bind(
                         "Object Store: {0}, No match was found for storage policy with display name [label]: {1}",
                         osName, saName + " [" + label + "]");
      logger.warn(message);
    }
  }
  
  /**
   * This returns "" when the match has no storage areas, so the MapItem then has no
   * StorageAreaList element. With numTabsForMainTag 3, the list tag gets 3 tabs, each item 4, and
   * the Source and Destination XML is asked for 5.
   */
  private String getStorageAreaMatchList(ObjectStoreMatch match, int numTabsForMainTag) {
    String newLine = System.getProperty("line.separator");
    String xmlSnippet = "";
    String tabs = "";
    for (int i=0; i<numTabsForMainTag; ++i) {
      tabs += "\t";
    }
    ArrayList<StorageAreaMatch> storageAreaTree = match.getStorageAreaMatches();
    if (storageAreaTree != null && !storageAreaTree.isEmpty()) {
      xmlSnippet += tabs + "<StorageAreaList>" + newLine;
      Iterator<StorageAreaMatch> saiIt = storageAreaTree.iterator();
      while (saiIt.hasNext()) {
        StorageAreaMatch sai = saiIt.next();
        xmlSnippet += tabs + "\t<StorageAreaItem>" + newLine;
        xmlSnippet += sai.source.getAsXML("Source", numTabsForMainTag+2);
        xmlSnippet += sai.destination.getAsXML("Destination", numTabsForMainTag+2);
        xmlSnippet += tabs + "\t</StorageAreaItem>" + newLine;
      }
      xmlSnippet += tabs + "</StorageAreaList>" + newLine;
      return xmlSnippet;
    }
    return xmlSnippet;
  }
  
  /**
   * This returns "" when no policies were matched. The indentation follows the same steps as the
   * storage area list.
   */
  private String getStoragePolicyMatchList(ObjectStoreMatch match, int numTabsForMainTag) {
    String newLine = System.getProperty("line.separator");
    String xmlSnippet = "";
    String tabs = "";
    for (int i=0; i<numTabsForMainTag; ++i) {
      tabs += "\t";
    }
    ArrayList<StoragePolicyMatch> storagePolicyTree = match.getStoragePolicyMatches();
    if (storagePolicyTree != null && !storagePolicyTree.isEmpty()) {
      xmlSnippet += tabs + "<StoragePolicyList>" + newLine;
      Iterator<StoragePolicyMatch> spiIt = storagePolicyTree.iterator();
      while (spiIt.hasNext()) {
        StoragePolicyMatch spi = spiIt.next();
        xmlSnippet += tabs + "\t<StoragePolicyItem>" + newLine;
        xmlSnippet += spi.source.getAsXML("Source", numTabsForMainTag+2);
        xmlSnippet += spi.destination.getAsXML("Destination", numTabsForMainTag+2);
        xmlSnippet += tabs + "\t</StoragePolicyItem>" + newLine;
      }
      xmlSnippet += tabs + "</StoragePolicyList>" + newLine;
      return xmlSnippet;
    }
    return xmlSnippet;
  }
  
}
