/*
 * Holds one source-to-destination data map as two parallel row lists, where row i of sourceData
 * pairs with row i of destData and each row is a list of field values named by fieldNames. File
 * and resource paths come from a folder and a map type name through init. Subclasses supply
 * loading, saving and XML conversion. Duplicate detection keys each row by chosen fields, groups
 * row indices per side, and drops groups that are identical on both sides. It then builds text
 * reports and a Duplicates object, from which warningAboutDuplicates is set. refreshData reloads
 * only when the data file is newer than the recorded lastModified.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.stream.XMLStreamException;

import org.eclipse.osgi.util.NLS;

/** Base class for source-to-destination data maps. */
public abstract class DataMap implements ITreeNodeAdapter
{
  private static BaseLogger logger =
		  																				BaseLogger.getBaseLogger(DataMap.class, SubSystem.FDM);
  protected String newLine = System.getProperty("line.separator");
  /**
   * Tree parent, expected to be a SourceDestPair. getParent returns it, and the retrieve methods
   * and updateParentEnvironment cast it.
   */
  protected SourceDestPair parent = null;
  protected String labelId = null;
  protected String iconId = null;
  protected final static Object[] noChildren = new Object[0];
  protected int numPairs = 0;
  protected int numUnmapped = 0;
  protected boolean duplicateEntriesExist = false;
  /**
   * Replaced on each init and checkForDuplicates call, and may become null when neither side has
   * duplicates, so the getters below guard against null.
   */
  protected Duplicates duplicates = new Duplicates();
  protected String warningAboutDuplicates = "";
  protected String dataFolderPath = "";
  protected String dataFilePath = "";
  protected String schemaResourcePackage = "";
  protected String schemaResourcePath = "";
  protected String templateFilePath = "";
  /**
   * isDataCurrent reports the data as stale for as long as this is false, whatever the file time.
   */
  protected boolean dataLoaded = false;
  /**
   * Compared with the data file's current modification time in isDataCurrent.
   */
  protected Date lastModified = null;
  protected String mapTypeName = null;
      
  protected ArrayList<String> fieldNames = new ArrayList<String>();
  protected ArrayList< ArrayList<String> > sourceData = new ArrayList< ArrayList<String> >();
  protected ArrayList< ArrayList<String> > destData = new ArrayList< ArrayList<String> >();
  
  public String getMapType()
  {
    return mapTypeName;
  }
  
  public Date getFileLastModified()
  {
    return lastModified;
  }
  
  public String getDataFilePath()
  {
    return dataFilePath;
  }
  
  public String getWarningAboutDuplicates()
  {
    return warningAboutDuplicates;
  }

  public boolean hasDuplicates()
  {
    return duplicateEntriesExist;
  }
  
  public boolean hasManyToOneMappings()
  {
    return duplicates != null ? duplicates.manyToOneMappingsExist() : false;
  }
  
  public boolean hasOneToManyMappings()
  {
    return duplicates != null ? duplicates.oneToManyMappingsExist() : false;
  }
  
  public String getManyToOneReport()
  {
    return duplicates != null ? duplicates.getManyToOneReport() : "";
  }
  
  public String getOneToManyReport()
  {
    return duplicates != null ? duplicates.getOneToManyReport() : "";
  }
  
  public Duplicates getDuplicates()
  {
    return duplicates;
  }
  
  @Override
  public Label getLabel()
  {
    return new Label(LabelType.LABEL_RESOURCE_ID, labelId);
  }
  
  @Override
  public String getIconId()
  {
    return iconId;
  }

  @Override
  public Object getParent()
  {
    return parent;
  }

  @Override
  public Object[] getChildren()
  {
    return noChildren;
  }
  
  /**
   * Returns the list itself, so changes made by callers affect this map. The createWorkingCopy
   * methods give independent copies.
   */
  public ArrayList< ArrayList<String> > getSourceData()
  {
    return sourceData;
  }
  
  public ArrayList< ArrayList<String> > getDestinationData()
  {
    return destData;
  }
  
  public ArrayList<String> getFieldNames()
  {
    return fieldNames;
  }
  
  public abstract int getTypeNumber(); 
  
  public int getNumPairs()
  {
    return numPairs;
  }
  
  public int getNumUnmapped()
  {
    return numUnmapped;
  }

  /**
   * Tree-node constructor: the paths stay empty strings and mapTypeName stays null until init is
   * called.
   */
  protected DataMap(SourceDestPair parent, String labelId, String iconId)
  {
    this.parent = parent;
    this.labelId = labelId;
    this.iconId = iconId;
  }
  
  /**
   * Path-based constructor: parent, labelId and iconId stay null.
   */
  protected DataMap(String pairFolderPath, String mapTypeName)
  {
    init(pairFolderPath, mapTypeName);
  }
  
  /**
   * Derives all paths from the folder and type name. For example, folder "d" and type "Account"
   * give the data file "d" + separator + "DataMap_Account.xml", the template
   * "res/DataMap_Account.xml" and the schema "res/DataMap_Account.xsd". It also clears any earlier
   * duplicate results.
   */
  public void init(String dataFolderName, String mapTypeName)
  {
    this.mapTypeName = mapTypeName;
    dataFolderPath = dataFolderName;
    dataFilePath = dataFolderName + File.separator
  				     + "DataMap_" + mapTypeName + ".xml";
    templateFilePath = "res/DataMap_" + mapTypeName + ".xml";
    schemaResourcePackage = "com.fentanix.deployment.common";
    schemaResourcePath = "res/DataMap_" + mapTypeName + ".xsd";
    warningAboutDuplicates = "";
    duplicateEntriesExist = false;
    duplicates = new Duplicates();
  }
  
  abstract public void loadEnvData() throws AbortOperationException;
  
  abstract public void saveEnvData() throws AbortOperationException;
  
  /**
   * Walks up the tree from SourceDestPair to SourceDestPairList to DeploymentTree, after
   * refreshing the pair. It then asks the source environment for the half map selected by the
   * subclass's getTypeNumber.
   */
  public HalfMap retrieveSourceHalfMap() throws AbortOperationException
  {
    SourceDestPair pair = (SourceDestPair) getParent();
    pair.refreshData();
    String sname = pair.getSourceEnvName();
    SourceDestPairList pairs = (SourceDestPairList) pair.getParent();
    DeploymentTree tree = (DeploymentTree) pairs.getParent();
    Environment envs = tree.getEnvironment(sname);
    HalfMap hms = envs.getEnvDataBase(getTypeNumber());
    return hms;
  }
  
  public HalfMap retrieveDestinationHalfMap() throws AbortOperationException
  {
    SourceDestPair pair = (SourceDestPair) getParent();
    pair.refreshData();
    String dname = pair.getDestinationEnvName();
    SourceDestPairList pairs = (SourceDestPairList) pair.getParent();
    DeploymentTree tree = (DeploymentTree) pairs.getParent();
    Environment envd = tree.getEnvironment(dname);
    HalfMap hmd = envd.getEnvDataBase(getTypeNumber());
    return hmd;
  }

  /**
   * Writes one MapItem per index up to the shorter list, so rows beyond that in the longer list
   * are left out. tabs is passed only to convertStringsToXML, while the MapItem tags always use
   * two tabs.
   */
  protected void appendMappedItems(StringBuffer sb, int tabs)
  {
    int lastMatch = Math.min(sourceData.size(), destData.size());
    
    for (int i = 0; i < lastMatch; i++)
    {
      String xmlSource = convertStringsToXML("Source", sourceData.get(i), tabs);
      String xmlDestination = convertStringsToXML("Destination", destData.get(i), tabs);
      
      sb.append((new StringBuilder()).
        append("\t\t<MapItem>").append(newLine).
        append(xmlSource).append(xmlDestination).
        append("\t\t</MapItem>").append(newLine).toString());
    }
  }
   
  protected abstract String convertStringsToXML(String tagName, ArrayList<String> values, int tabs);
  
  protected void updateParentEnvironment()
  {
    try
    {
      ((SourceDestPair) getParent()).updateInfo(this);
    }
    catch (AbortOperationException e)
    {
      // A failed update of the parent is ignored.
    }
  }
  
  /**
   * Needs at least one value, because values[0] is read before the loop.
   */
  private int getMaxValue(int... values)
  {
    int maxValue = values[0];

    int numValues = values.length;
    for (int i = 0; i < numValues; i++)
    {
      maxValue = Math.max(maxValue, values[i]);
    }
    return maxValue;
  }
    
  /**
   * Maps each repeated key to the sorted indices of every row sharing it, and returns null when no
   * key repeats. The key joins the values of non-negative field indices only. For example, fields
   * (0, 2, -1) and row ["a","b","c"] give "[a][c]". Rows A at 0, 3 and 5 give {"[A]": {0,3,5}}.
   * Rows too short for the largest index are skipped and logged.
   */
  private HashMap<String, TreeSet<Integer>> getDuplicateIndexMap(ArrayList< ArrayList<String> > data, int... fieldIndex)
  {
    HashMap<String, TreeSet<Integer>> duplicateIndex = null;
    HashMap<String, Integer> mapEntryIndex = new HashMap<String, Integer>();
    
    int numFields = fieldIndex.length;
    int maxFieldIndex = getMaxValue(fieldIndex);
    // One "[###]" per keyed field. A row whose key equals this, such as "[###][###]" for two keyed
    // fields, is never counted as a duplicate.
    String specialCase = "";
    for (int j = 0; j < numFields; j++)
    {
      if (fieldIndex[j] >= 0)
      {
        specialCase = specialCase + "[###]";
      }
    }
       
    int numEntries = data.size();
    for (int i = 0; i < numEntries; i++)
    {
      ArrayList<String> parms = data.get(i);
      
      if (parms.size() > maxFieldIndex)
      {
        String entity = "";
        for (int j = 0; j < numFields; j++)
        {
          int field = fieldIndex[j];
          if (field >= 0)
          {
            entity += "[" + parms.get(field) + "]";
          }
        }
        
        if (!specialCase.equals(entity)) // If a special case, do not attempt to check for duplicates.
        {
	        Integer entryIndex = new Integer(i);
	        // put returns the row that last held this key. When the key first repeats, that
	        // earlier row seeds the set. Later repeats add only the new row, and the set ignores
	        // an index already present.
	        Integer oldEntryVal = mapEntryIndex.put(entity, entryIndex);
	        if (oldEntryVal != null)
	        {
	          TreeSet<Integer> list = null;
	          if (duplicateIndex == null)
	          {
	            duplicateIndex = new HashMap<String, TreeSet<Integer>>();
	          }
	          if (!duplicateIndex.containsKey(entity))
	          {
	            list = new TreeSet<Integer>();
	            list.add(oldEntryVal);
	            duplicateIndex.put(entity, list);
	          }
	          else
	          {
	            list = duplicateIndex.get(entity);
	          }
	          
	          list.add(entryIndex);
	        }
        }
      }
      else
      {
        logger.debug("Index out of range for duplicate checking.");
      }
    }
  
    return duplicateIndex;
  }
  
  /**
   * Copies each index set so that clearing done by subtractDuplicateMaps leaves the input maps
   * unchanged. A null input gives null.
   */
  private HashMap<String, TreeSet<Integer>> copyDuplicatesMap(HashMap<String, TreeSet<Integer>> map)
  {
    HashMap<String, TreeSet<Integer>> mapCopy = null;
    
    if (map != null)
    {
      mapCopy = new HashMap<String, TreeSet<Integer>>();
      Set<String> keySet = map.keySet();
      Iterator<String> itMap = keySet.iterator();
      
      while (itMap.hasNext())
      {
        TreeSet<Integer> newTree = new TreeSet<Integer>();
        String key = itMap.next();
        TreeSet<Integer> tree = map.get(key);
        Iterator<Integer> itTree = tree.iterator();
        
        while (itTree.hasNext())
        {
          Integer index = itTree.next();
          newTree.add(index);
        }
        
        mapCopy.put(key, newTree);
      }
    }
    
    return mapCopy;
  }
  
  /**
   * Clears a source group and any destination group whose index sets are equal, whatever their
   * keys. For example, source {"[a]":{1,4}} and destination {"[x]":{1,4}} mean rows 1 and 4 repeat
   * together on both sides, so neither is reported. Cleared sets are empty, so they also match
   * other empty sets later, which has no further effect.
   */
  private void subtractDuplicateMaps(HashMap<String, TreeSet<Integer>> source, HashMap<String, TreeSet<Integer>> destination)
  {
    if ((source != null) && (destination != null))
    {
	    Set<String> sourceKeySet = source.keySet();
	    Iterator<String> itSourceMap = sourceKeySet.iterator();
	    
	    while (itSourceMap.hasNext())
	    {
	      String key = itSourceMap.next();
	      TreeSet<Integer> sourceTree = source.get(key);
	      
	      Set<String> destkeySet = destination.keySet();
	      Iterator<String> itDestMap = destkeySet.iterator();
	      
	      while (itDestMap.hasNext())
	      {
	        String destKey = itDestMap.next();
	        TreeSet<Integer> destTree = destination.get(destKey);
	        
	        if (sourceTree.containsAll(destTree) && destTree.containsAll(sourceTree)) // If they contain all of each other's indices, they are identical trees!
	        {
	          sourceTree.clear();
	          destTree.clear();
	        }
	      }
	    }
    }
  }
  
  private void removeMapsEntriesWithEmptyTrees(HashMap<String, TreeSet<Integer>> map)
  {
    if (map != null)
    {
	    Set<String> keySet = map.keySet();
	    
	    Iterator<String> it = keySet.iterator();
	    
	    while (it.hasNext())
	    {
	      String key = it.next();
	      TreeSet<Integer> tree = map.get(key);
	      
	      if (tree.size() == 0)
	      {
	        // Removing through the iterator avoids a ConcurrentModificationException while walking
	        // the key set.
	        it.remove();
	      }
	    }
    }
  }
  
  /**
   * For each first-field value in one group, finds the longest unpadded label among the group's
   * rows, so getDuplicateReport can align labels that share a first field. It uses up the iterator
   * it is given.
   */
  private HashMap<String, Integer> getMapOfLabelLengths(Iterator<Integer> itTree, ArrayList< ArrayList<String> > data, int... fieldIndex)
  {
    HashMap<String, Integer> map = new HashMap<String, Integer>();
    
    while (itTree.hasNext())
    {
      Integer index = itTree.next();
      int n = index.intValue();
      ArrayList<String> values = data.get(n);
      String firstField = getFirstField(values, fieldIndex);
      String lbl = getLabel(values, 0, fieldIndex);
      int lenLabel = lbl.length();
      
      if (map.containsKey(firstField))
      {
        int len = map.get(firstField).intValue();
        
        if (lenLabel > len)
        {
          map.put(firstField, lenLabel);
        }
      }
      else
      {
        map.put(firstField, lenLabel);
      }
    }
    
    return map;
  }
  
  /**
   * Unlike the duplicate key, the label includes negative field indices through Math.abs. It is
   * right-padded to maxLabelLen, and 0 means no padding. For example, values ["ab","c"] with
   * fields (0,1) and a maximum of 10 give "[ab][c]" plus 3 spaces.
   */
  private String getLabel(ArrayList<String> values, int maxLabelLen, int... fieldIndex)
  {
    String lbl = "";
    
    int numFields = fieldIndex.length;
    for (int j = 0; j < numFields; j++)
    {
      int field = fieldIndex[j];
      String val = values.get(Math.abs(field));
      lbl += "[" + val + "]";          
    }
    
    int lenLabel = lbl.length();
    int diffLen = maxLabelLen - lenLabel;
    
    for (int i = 0; i < diffLen; i++)
    {
      lbl += " ";
    }
    
    return lbl;
  }
  
  /**
   * Returns "" when no field indices are given.
   */
  private String getFirstField(ArrayList<String> values, int... fieldIndex)
  {
    String lbl = "";
    
    if (fieldIndex.length > 0)
    {
	    int field = fieldIndex[0];
	    String val = values.get(Math.abs(field));
	    lbl += "[" + val + "]";
    }
    
    return lbl;
  }
  
  /**
   * Builds one line per row of each duplicate group: the padded label, " - ", and the label of the
   * same row index in the other list, or empty if that list is shorter. A label repeated from the
   * previous row is blanked out, and a new first-field value starts with an empty line. A
   * non-empty report gets a header of dataLbl, the field names, data2Lbl and the field names
   * again. It returns "" for a null or empty map.
   */
  private String getDuplicateReport(HashMap<String, TreeSet<Integer>> map, 
		  															String dataLbl, ArrayList< ArrayList<String> > data,
		  															String data2Lbl, ArrayList< ArrayList<String> > data2,
		  															int... fieldIndex)
  {
    String listIndices = "";
  
    if (map != null)
    {
	    Set<String> keys = map.keySet();
	    Iterator<String> it = keys.iterator();
	    
	    while (it.hasNext())
	    {
	      String previousLabel = "";
	      String previousFirstField = "";
	      String key = it.next();
	      TreeSet<Integer> tree = map.get(key);
	      Iterator<Integer> itTree = tree.iterator();
	      
	      HashMap<String, Integer> mapLabelLengths = getMapOfLabelLengths(itTree, data, fieldIndex);
	      // The length pass consumed the previous iterator, so the group is walked again from the
	      // start.
	      itTree = tree.iterator();
	      
	      while (itTree.hasNext())
	      {
	        Integer index = itTree.next();
	        int n = index.intValue();
	        ArrayList<String> values = data.get(n);
	        String firstField = getFirstField(values, fieldIndex);
	        // Always present, because mapLabelLengths was built from the same rows of this group.
	        int longestLabel = mapLabelLengths.get(firstField).intValue();
	        
	        String lbl = getLabel(values, longestLabel, fieldIndex);
	        
	        if (lbl.equals(previousLabel))
	        {
	          int lenLbl = lbl.length();
	          lbl = "";
	          
	          for (int i = 0; i < lenLbl; i++)
	          {
	            lbl += " ";
	          }
	        }
	        else
	        {
	          if (!firstField.equals(previousFirstField)) // If this is a different first field, add an empty line.
	          {
	            previousFirstField = firstField;
	            previousLabel = lbl;
	            lbl = "\n" + lbl;
	          }
	          else
	          {
	            previousLabel = lbl;
	          }
	        }
	        
	        // Now, we get the data from the other data
	        String lbl2 = "";
	        // Row n of the other list is the counterpart; a row beyond the end of the other list
	        // has none and is shown with an empty label.
	        if (n < data2.size())
	        {
	          ArrayList<String> values2 = data2.get(n);
	          lbl2 += getLabel(values2, 0, fieldIndex);
	        }
	        String matchedData = lbl2;
	        	        
	        listIndices += lbl + " - " + matchedData + "\n";
	      }
	    }
    }
    
    if (listIndices.length() > 0)
    {
      String labels = "";
      String srcLabels = "";
      int fields = fieldIndex.length;
      for (int k = 0; k < fields; k++)
      {
        labels += "[" + fieldNames.get(Math.abs(fieldIndex[k])) + "]";
        srcLabels += "[" + fieldNames.get(Math.abs(fieldIndex[k])) + "]";
      }
      
      labels = dataLbl + " " + srcLabels + " - " + data2Lbl + " " + labels;
    
      listIndices = labels + "\n" + listIndices;
    }
    
    return listIndices;
  }
  
  /**
   * Reports both kinds of duplicates.
   */
  public boolean checkForDuplicates(boolean silentMode, int... fieldIndex)
  {
    return checkForDuplicates(silentMode, false, false, fieldIndex);
  }
  
  /**
   * Recomputes the duplicates and the warning. The result is true whenever either kind exists,
   * even if an ignore flag stops that kind from being added to the warning. For "Principal" maps,
   * the data file is scanned instead of the in-memory rows.
   */
  public boolean checkForDuplicates(boolean silentMode, boolean ignoreManyToOne, boolean ignoreOneToMany, int... fieldIndex)
  {
    warningAboutDuplicates = "";
    duplicates = new Duplicates();
    
    if ("Principal".equals(getMapType()))
    {
      String file = getDataFilePath();
      try
      {
        duplicates = PrincipalDataMapParser.getDuplicateMapItems(file, silentMode);
      } catch (FileNotFoundException e)
      {
        // In this case, the duplicates object will be empty
      } catch (XMLStreamException e)
      {
        // In this case, the duplicates object will be empty
      }
    }
    else
    {
	    HashMap<String, TreeSet<Integer>> destDuplicates = getDuplicateIndexMap(destData, fieldIndex);
	    HashMap<String, TreeSet<Integer>> sourceDuplicates = getDuplicateIndexMap(sourceData, fieldIndex);
	    
      // Can be null when neither side has a repeated key, and the null check below treats that as
      // no duplicates.
      duplicates = getDuplicates(destDuplicates, sourceDuplicates, fieldIndex);
    }
    
    if ((duplicates != null) && (duplicates.manyToOneMappingsExist() || duplicates.oneToManyMappingsExist()))
    {
      logDuplicates(silentMode, ignoreManyToOne, ignoreOneToMany, duplicates);
      
      duplicateEntriesExist = duplicates.manyToOneMappingsExist() || duplicates.oneToManyMappingsExist();
    }
    else
    {
      duplicateEntriesExist = false;
    }
    
    return duplicateEntriesExist;
  }

  /**
   * Builds warningAboutDuplicates from a header and the reports that are not ignored, and logs
   * each part unless silentMode is set. The many-to-one message is EnvironmentMapBase_31 for
   * Principal maps, and for ConnectionPoint maps whose many-to-one report has no
   * "[IsolatedRegion][" entry. Otherwise it is EnvironmentMapBase_29.
   */
  private void logDuplicates(boolean silentMode, boolean ignoreManyToOne, boolean ignoreOneToMany, Duplicates duplicates)
  {
    if ((duplicates != null) && ((!ignoreManyToOne && duplicates.manyToOneMappingsExist()) || (!ignoreOneToMany && duplicates.oneToManyMappingsExist())))
    {
      warningAboutDuplicates = NLS.bind(Messages.EnvironmentMapBase_26, mapTypeName, dataFilePath);
      
      if (!silentMode)
      {
        logger.warn(warningAboutDuplicates);
      }
      
      warningAboutDuplicates = "\n" + warningAboutDuplicates;
      String message1 = Messages.EnvironmentMapBase_28;
      String message2 = "";
      
      boolean manyToOneIsolatedRegionMapping = duplicates.getManyToOneReport().contains("[IsolatedRegion][");
      
      if ("Principal".equals(mapTypeName) || ("ConnectionPoint".equals(mapTypeName) && !manyToOneIsolatedRegionMapping))
      {
        message2 = Messages.EnvironmentMapBase_31;
      }
      else
      {
        message2 = Messages.EnvironmentMapBase_29;
      }

      if (!ignoreOneToMany && duplicates.oneToManyMappingsExist())
      {
        warningAboutDuplicates += "\n" + NLS.bind(message1, duplicates.getOneToManyReport());
        
        if (!silentMode)
        {
          logger.warn(NLS.bind(message1, duplicates.getOneToManyReport()));
        }
      }
      
      if (!ignoreManyToOne && duplicates.manyToOneMappingsExist())
      {
        warningAboutDuplicates += "\n" + NLS.bind(message2, duplicates.getManyToOneReport());
        
        if (!silentMode)
        {
          logger.warn(NLS.bind(message2, duplicates.getManyToOneReport()));
        }
      }
    }
  }
  
  private Duplicates getDuplicates(HashMap<String, TreeSet<Integer>> destDuplicates, 
		  															HashMap<String, TreeSet<Integer>> sourceDuplicates, 
		  															int... fieldIndex)
  {
    Duplicates duplicates = null;
    
    if ((destDuplicates != null) || (sourceDuplicates != null))
    {
	    // Copies are used so that groups can be cleared and removed while comparing the two sides.
	    HashMap<String, TreeSet<Integer>> tempSourceDuplicates = copyDuplicatesMap(sourceDuplicates);
	    HashMap<String, TreeSet<Integer>> tempDestDuplicates = copyDuplicatesMap(destDuplicates);
	    // Remove duplicate groups that are identical on both sides
	    subtractDuplicateMaps(tempSourceDuplicates, tempDestDuplicates);
	    
	    removeMapsEntriesWithEmptyTrees(tempSourceDuplicates);
	    removeMapsEntriesWithEmptyTrees(tempDestDuplicates);
	    
	    // Each side's report pairs its duplicate rows with the same-index rows of the other side.
	    String listOfBadSourceIndices = getDuplicateReport(tempSourceDuplicates, Messages.DataMap_17, sourceData, Messages.DataMap_18, destData, fieldIndex);
	    String listOfBadDestIndices = getDuplicateReport(tempDestDuplicates, Messages.DataMap_19, destData, Messages.DataMap_20, sourceData, fieldIndex);
	    
      // Each flag is true exactly when the matching report is non-empty.
      duplicates = new Duplicates((listOfBadDestIndices.length() > 0), (listOfBadSourceIndices.length() > 0), listOfBadDestIndices, listOfBadSourceIndices);
    }
    return duplicates;
  }

  /**
   * Calls the subclass loader only when the data was never loaded or the file has changed since.
   */
  public void refreshData() throws AbortOperationException
  {
    if (isDataCurrent())
    {
      return;
    }

    loadEnvData();
  }

  /**
   * File.lastModified returns 0 for a missing file, which gives the epoch date here.
   */
  protected Date readFileLastModifiedTime()
  {
    File file = new File(dataFilePath);
    long modifiedTime = file.lastModified();
    return (new Date(modifiedTime));
  }

  /**
   * A file time equal to the recorded one still counts as current; only a later time makes the
   * data stale.
   */
  public boolean isDataCurrent()
  {
    if (!dataLoaded)
    {
      return false;
    }

    Date newLastModified = readFileLastModifiedTime();

    return (!newLastModified.after(lastModified));
  }
  
  /**
   * Copies the row lists, while the String values themselves are shared.
   */
  public ArrayList< ArrayList<String> > createWorkingCopyOfSourceData()
  {
    return dataCopy(sourceData);
  }
  
  public ArrayList< ArrayList<String> > createWorkingCopyOfDestData()
  {
    return dataCopy(destData);
  }
  
  /**
   * The old list is emptied before being replaced, so any caller still holding it from
   * getSourceData sees an empty list. Later edits to the working copy do not reach this map.
   */
  public void useWorkingCopyOfSourceData(ArrayList< ArrayList<String> > workingCopyOfSourceData)
  {
    sourceData.clear();
    sourceData = dataCopy(workingCopyOfSourceData);
  }
  
  public void useWorkingCopyOfDestData(ArrayList< ArrayList<String> > workingCopyOfDestData)
  {
    destData.clear();
    destData = dataCopy(workingCopyOfDestData);
  }
  
  /**
   * A null input gives an empty list.
   */
  protected ArrayList< ArrayList<String> > dataCopy(ArrayList< ArrayList<String> > oldCopy)
  {
    ArrayList< ArrayList<String> > newCopy = new ArrayList< ArrayList<String> >();
   
    if (oldCopy != null)
    {
      Iterator<ArrayList<String> > iterOldCopy = oldCopy.iterator();
      
      while (iterOldCopy.hasNext())
      {
        Iterator<String> nextEntry = iterOldCopy.next().iterator();
        ArrayList<String> values = new ArrayList<String>();
        
        while (nextEntry.hasNext())
        {
          values.add(nextEntry.next());
        }
        
        newCopy.add(values);
      }
    }
    
    return newCopy;
  }
}
