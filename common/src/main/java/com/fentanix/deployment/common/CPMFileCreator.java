package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.MapData;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * This class is responsible for creating a CPM file. It reads a Source CPD file and a Destination CPD file. For each connection point in 
 * the Source we find a matching connection point in the Destination. The match is an exact label match, or if no label match we then try 
 * to see if there is a connection point in the Destination with the same name as the one in the source and use that. 
 */
public class CPMFileCreator 
{
    /**
     * Shared by every instance; each parse failure and one-to-many duplicate is written here, not
     * only returned.
     */
    private static BaseLogger logger = BaseLogger.getBaseLogger(CPMFileCreator.class, SubSystem.FDM);		// Used for message logging.
    
    /**
     * The schema is applied only to the source CPD file; the destination file is parsed without
     * validation.
     */
    private final String schemaResourcePackage ="com.fentanix.deployment.common";          // Name of the resource package hosting the xsd
    private final String schemaResourcePath = "res/HalfMap_ConnectionPoint.xsd";          // Path to xsd validating half maps

	
	private String sourceCPDFile;														// File Path to Source CPD File 
	private String destinationCPDFile;													// File Path to Destination CPD File 
	private String cpmFile;																// File path to CPM File being written 

	/**
	 * Inner class used to associate a source connection point with a destination connection point
	 */
    class ConnectionPointMatch													
    {
        /**
         * For an unmatched source this holds a placeholder whose four fields are all "###"; it is
         * never null.
         */
        ConnectionPoint source;
        ConnectionPoint destination;
        public ConnectionPointMatch(ConnectionPoint source, ConnectionPoint destination)
        {
            this.source  = source;
            this.destination  = destination;
        }
    }
    

    /**
     * Holds the source points not yet matched. Entries are removed as they are handled, so it is
     * empty once createCPMFile finishes.
     */
    TreeSet<ConnectionPoint> treeNameSource = null;
    
    /**
     * Looked up with a source point's name, so a name match is a single get() with no scan.
     */
    HashMap<String, ConnectionPoint> mapNameDestination = null;
    HashMap<String, ConnectionPoint> mapSIDDestination = null;
    
    ArrayList<ConnectionPoint> listLabelSource = null;
    /**
     * Key is the exact, case-sensitive label. A list longer than one means the label names several
     * destination points and is reported as one-to-many.
     */
    HashMap<String, ArrayList<ConnectionPoint>> mapLabelDestination = null;
    
	/**
	 * Order of this list is the order of MapItems in the written file.
	 */
	ArrayList<ConnectionPointMatch> connectinPointMatches = null;
	ArrayList<ConnectionPoint> unMatchedConnectionPoints  = null;
    

    /**
     * Class Constructor. Provides file paths to source CPD file, Destination CPD File and the CPM file to be written
     * @param sourceCPDFile    Provides file path of source CPD file
     * @param destinationCPDFile    Provides file path of destination CPD file
     * @param cpmFile    Provides file path of the CPM file to be written
     */
	public CPMFileCreator(String sourceCPDFile, String destinationCPDFile, String cpmFile)
	{
		this.sourceCPDFile = sourceCPDFile;
		this.destinationCPDFile = destinationCPDFile;
		this.cpmFile = cpmFile;
	}

	/**
	 * This method reads in the contents of a source CPD File and for each connection point found enters it into a tree set. A sorted tree set
	 * is returned.
	 * @param cpdFilename		Provides file path of source CPD file
	 * @return source connection points which have been entered into a tree set, or null if parsing failed
	 * @throws AbortOperationException	Thrown if the file does not exist or schema validation fails.
	 */
	private TreeSet<ConnectionPoint> loadConnectionPointsIntoTreeSet(String cpdFilename) throws AbortOperationException
    {
		// A TreeSet keeps only one of any points that compare equal, so source points that compare
		// as equal are silently reduced to one.
		TreeSet<ConnectionPoint> tree = new TreeSet<ConnectionPoint>();

        Util.checkFileExists(cpdFilename, "", Messages.EnvironmentDataBase_0); //$NON-NLS-1$
         
        // If the XSD resource cannot be found, validation is skipped and the file is parsed
        // anyway.
        URL urlXSDFile = XPathUtil.getPluginFileURL(schemaResourcePackage, schemaResourcePath);
        if(urlXSDFile != null)
        {
            SchemaValidator.performSchemaValidation(cpdFilename, urlXSDFile);
        }
        
        try
        {
            CPDFileSAXHandler saxHandler = new CPDFileSAXHandler(tree);
            SimpleXMLParser.createReaderAndParseXML(saxHandler, cpdFilename);
         }

        catch(SAXException e)
        {
            logger.error(Util.staticStackToString(e));
            // A null return makes createCPMFile abort before the result is used.
            tree = null;
        }
        catch(FileNotFoundException e)
        {
            logger.error(Util.staticStackToString(e));
            tree = null;
        }
        catch(IOException e)
        {
            logger.error(Util.staticStackToString(e));
            tree = null;
        }

        return tree;
    }

	/**
	 * This method reads in the contents of a destination CPD File and for each connection point found enters it into a HashMap. A HashMap
	 * is returned.
	 * 
	 * @param pdFilename	Provides file path of destination CPD file
	 * @return destination connection points which have been entered into a HashMap, or null if parsing failed
	 */		
	private HashMap<String, ConnectionPoint> loadConnectionPointsIntoHashMap(String pdFilename)
    {
            // No existence check or schema validation runs here. Any SAX or I/O failure is logged
            // and null is returned.
            HashMap<String, ConnectionPoint> map = new HashMap<String, ConnectionPoint>();

            try
            {                
                CPDFileSAXHandler saxHandler = new CPDFileSAXHandler(map);
                SimpleXMLParser.createReaderAndParseXML(saxHandler, pdFilename);
            }
            catch(SAXException e)
            {
                logger.error(Util.staticStackToString(e));
                map = null;
            }
            catch(FileNotFoundException e)
            {
                logger.error(Util.staticStackToString(e));
                map = null;
            }
            catch(IOException e)
            {
                logger.error(Util.staticStackToString(e));
                map = null;
            }
            return map;
     }
    
	/**
	 * This method iterates over the source connection points from the tree set and adds the connection points which have
	 * a meaningful label to a list. The list of connection points is then sorted on label, ignoring case.
	 * 
	 * @param inputTree		Tree set of connection points to examine 
	 * @return ArrayList of source connection points which have meaningful labels  
	 */
	private ArrayList<ConnectionPoint> buildSortedListOfConnectionPointsWithMeaningfulLabels(TreeSet<ConnectionPoint> inputTree)
    {
        ArrayList<ConnectionPoint> listSortedOnLabels = new ArrayList<ConnectionPoint>();
        Iterator<ConnectionPoint> connectionPointIterator = inputTree.iterator();
        while(connectionPointIterator.hasNext())
        {
            ConnectionPoint connectionPoint = connectionPointIterator.next();
            if(connectionPoint.hasMeaningfulLabel())
            {
                listSortedOnLabels.add(connectionPoint);
            }
        }
        // The list holds only points with meaningful labels, so only the first branch is reached
        // here. Collections.sort is stable, so labels that are equal ignoring case keep their tree
        // order; for example "Inbox" and "inbox" stay in source order.
        Collections.sort(listSortedOnLabels, new Comparator<ConnectionPoint>(){
            @Override
            public int compare(ConnectionPoint o1, ConnectionPoint o2)
            {
                if(o1.hasMeaningfulLabel() )
                {
                    if(o2.hasMeaningfulLabel())
                    {
                        // Sorting ignores case, but the later lookup in mapLabelDestination is
                        // exact. "Inbox" will not find a destination labelled "inbox".
                        return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                    }
                    else
                    {
                        return 1; // o1 goes below o2 (o1>o2)
                    }
                }
                else
                {
                    if(o2.hasMeaningfulLabel())

                    {
                        return -1; // o1 goes above o2 (o1<o2)
                    }
                    else
                    {
                        return 0; // no defined order
                    }
                }
             }
         });
        
        return listSortedOnLabels;
    }

	/**
	 * This method iterates over the destination connection points from the hash map and groups the connection points which
	 * have a meaningful label by that label.
	 * 
	 * @param inputMap		Hash Map of connection points to examine 
	 * @return HashMap from label to the destination connection points carrying that label  
	 */	
	private HashMap<String, ArrayList<ConnectionPoint>> buildHashMapOfConnectionPointsWithMeaningfulLabels(HashMap<String, ConnectionPoint> inputMap)
    {
        HashMap<String, ArrayList<ConnectionPoint>> map = new HashMap<String, ArrayList<ConnectionPoint>>();
        
        Set<String> keySet = inputMap.keySet();
        Iterator<String> keyIterator = keySet.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            ConnectionPoint connectionPoint = inputMap.get(key);
            // Destination points without a meaningful label are left out here and can only be
            // found by name.
            if(connectionPoint.hasMeaningfulLabel())
            {
                ArrayList<ConnectionPoint> vec = null;
                String label = connectionPoint.getLabel();
                if(map.containsKey(label))
                {            
                    vec = map.get(label);
                }
                if(vec == null)
                {
                    vec = new ArrayList<ConnectionPoint>();
                }
                 vec.add(connectionPoint);
                map.put(label, vec);
            }
        }
        return map;
    }
    
    /**
     * This is the main method on this class. This class method is called publicly to actually create a CPM file. Functionality executed by this 
     * method includes the following:
     * <ul>
     * <li>Load source and destination connection points into maps and lists as described above </li>
     * <li>loop over the list of source CPD file connection points and attempt to match each one with a destination CPD file entry where they are keyed by label</li>
     * <li>Failing matching on label - attempt matching on Name. </li>
     * <li>Failing any match, pair the source connection point with a placeholder destination</li>
     * <li>  Write to the CPM file all the matching items   </li>
     * </ul>
     * 
     * @return status holding the one to many error text (or null) and the counts of the created map
     * @throws AbortOperationException 
     */
    public MapData.MapCreateStatus createCPMFile() throws AbortOperationException
    {
        // 1. Load source and destination connection points into maps and lists as described above 
        // 2. loop over the list of source CPD file connection points and attempt to match each one with a destination CPD file entry where they are keyed by label 
        // 3. If a connection point was matched by label, output some information and remove the entry in question from the source list and tree.
        // 4. If the source tree still has connection points left attempt to match each one with a destination CPD file entry where they are keyed by name 
        // 5. Output messages if source CPD entry has no match at all.
        // 6. Clear maps and lists and free resources.
        // 7. Write the CPM file 
        connectinPointMatches = new ArrayList<ConnectionPointMatch>();
        unMatchedConnectionPoints = new ArrayList<ConnectionPoint>();
        treeNameSource = loadConnectionPointsIntoTreeSet(sourceCPDFile);
        mapNameDestination = loadConnectionPointsIntoHashMap(destinationCPDFile);
        if(treeNameSource == null || mapNameDestination == null)
        {
            String loadMsg = "Unable to read connection point file: " + (treeNameSource == null ? sourceCPDFile : destinationCPDFile);
            logger.error(loadMsg);
            throw new AbortOperationException(loadMsg, new IOException(loadMsg));
        }
        listLabelSource = buildSortedListOfConnectionPointsWithMeaningfulLabels(treeNameSource);
        mapLabelDestination = buildHashMapOfConnectionPointsWithMeaningfulLabels(mapNameDestination);
        
        // Counts are taken before matching empties the collections. The source count is also
        // returned in the status.
        int numSourceConnectionPoints = treeNameSource.size();
        int numDestinationConnectionPoints = mapNameDestination.size();
        int numSourceLabeledConnectionPoints = listLabelSource.size();
        // This is the number of distinct destination labels, not points. Three points sharing one
        // label count once.
        int numDestinationLabeledConnectionPoints = mapLabelDestination.size();
        
        logger.info("     Number of Connection Points in Source: " + Integer.toString(numSourceConnectionPoints) + " (" + Integer.toString(numSourceLabeledConnectionPoints) + " labelled)");
		logger.info("Number of Connection Points in Destination: " + Integer.toString(numDestinationConnectionPoints) + " (" + Integer.toString(numDestinationLabeledConnectionPoints) + " labelled)");
		logger.info("");

        String oneToManyErrors = "";		// Contains source/destination connection points which match with multiple destination connection points. Output will appear later
		int oneToManyErrorCount = 0;		// Keeps track of connection points which map to multiple destination connection points.
        
        // Record the labels and names already matched so that one:many maps can be reported.
        HashSet<String> matchedLabels = new HashSet<String>();				
        HashSet<String> matchedSrcNames = new HashSet<String>();		
        HashSet<String> matchedDestNames = new HashSet<String>();  
        
		// Go through sorted list of source connection points searching by label in the map. Remove the entry from the source list and tree if a match is found
        Iterator<ConnectionPoint> labelSourceIterator = listLabelSource.iterator();
        while(labelSourceIterator.hasNext())
        {
        	ConnectionPoint sourceConnectionPoint = labelSourceIterator.next();			// source side entry
            String label = sourceConnectionPoint.getLabel();							
            ArrayList<ConnectionPoint> destinationConnectionPoints = mapLabelDestination.get(label);		// Look-up destination CPD list for source label
            
            ConnectionPoint destinationConnectionPoint = null;		
            if(destinationConnectionPoints != null)
            {
            	// Search performed. Check for duplicates (i.e. one label mapping to multiple connection points is an error)
            	if (destinationConnectionPoints.size() > 1) 
            	{
					String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_39, sourceConnectionPoint.getName(), label);
					String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);

					logger.error(duplicatesError);
					// The first five duplicates are kept verbatim. The sixth appends the
					// truncation text once, and later ones are only logged; for example, 8
					// duplicates give 5 entries plus one truncation note.
					if (++oneToManyErrorCount < 6)
					{
						oneToManyErrors += duplicateInfo;
					}
					else if (oneToManyErrorCount == 6)
					{
						oneToManyErrors += Messages.EnvironmentMapBase_37;
					}
            	}
            	else //  else add the one:one match to the match list
            	{
            		// Exactly one destination carries the label. With a single entry, HashMap
            		// iteration order cannot affect which one is taken.
            		destinationConnectionPoint = destinationConnectionPoints.get(0);
            	}

            }
			// create ConnectionPointMatch as required and output log message      
            if(destinationConnectionPoint != null)
            {
                connectinPointMatches.add(new ConnectionPointMatch(sourceConnectionPoint, destinationConnectionPoint));
                logger.info("Matched source connection point with label [Name]: " + sourceConnectionPoint.getLabel() + " [" + sourceConnectionPoint.getName() + "]");
                // The point is removed from both the list and the tree so the name pass does not
                // pair it a second time.
                labelSourceIterator.remove();				// matched items are removed from the source list and tree.
                treeNameSource.remove(sourceConnectionPoint);
                matchedLabels.add(label);
                matchedSrcNames.add(sourceConnectionPoint.getName());
                matchedDestNames.add(destinationConnectionPoint.getName());
            }
        }
        
        logger.info("");

        // finished attempt through label based search. Stop using the label based search. Using the tree set of connection points with Names
        // (as everything has a name) attempt a match on these names also. Duplicates are reported as with the label search
        mapLabelDestination.clear();
        listLabelSource.clear();
        
        Iterator<ConnectionPoint> nameSourceIterator = treeNameSource.iterator();
        while(nameSourceIterator.hasNext())
        {
        	ConnectionPoint sourceConnectionPoint = nameSourceIterator.next();       	// Iterate and look up each entry in the Destination Side
            String destName = "";
            String srcName = sourceConnectionPoint.getName();
            // Lookup ignores labels and past matches. A destination already paired by label can be
            // paired again here with a different source point.
            ConnectionPoint destinationConnectionPoint = mapNameDestination.get(srcName);
            if(destinationConnectionPoint != null)
            {
				// log error if the source or destination name was already matched; the match is added regardless.
           	 	destName = destinationConnectionPoint.getName();	// get destination name
            	// A hit means this source point or this destination point was already matched. This is
            	// reported as one-to-many, but the pair is still added below.
            	if (matchedSrcNames.contains(srcName) || matchedDestNames.contains(destName))
            	{
					String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_41, 
													srcName, destName);
					String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);

					logger.error(duplicatesError);
					if (++oneToManyErrorCount < 6)
					{
						oneToManyErrors += duplicateInfo;
					}
					else if (oneToManyErrorCount == 6)
					{
						oneToManyErrors += Messages.EnvironmentMapBase_37;
					}          

            	}

                connectinPointMatches.add(new ConnectionPointMatch(sourceConnectionPoint, destinationConnectionPoint));
                logger.info("Matched source connection point with name [label]: " + sourceConnectionPoint.getName() + " [" + sourceConnectionPoint.getLabel() + "]");
                // Every visited entry is removed, matched or not, so the tree is empty after this
                // loop.
                nameSourceIterator.remove();

                matchedSrcNames.add(srcName);
                matchedDestNames.add(destName);
            }
            else
            {
            	unMatchedConnectionPoints.add(sourceConnectionPoint);
            	nameSourceIterator.remove();
            }
        }
        logger.info("");

        
        mapNameDestination.clear();
        treeNameSource.clear();
       
        
        // Unmatched source connection points get a placeholder destination and are put at the head of the match list
        int index = 0;
        Iterator<ConnectionPoint> connectionPointIterator = unMatchedConnectionPoints.iterator();
        while(connectionPointIterator.hasNext())
        {
        	ConnectionPoint sourceConnectionPoint = connectionPointIterator.next();
        	ConnectionPoint destinationConnectionPoint = new ConnectionPoint("###", "###", "###", "###");
 			ConnectionPointMatch connectionPointMatch = new ConnectionPointMatch(sourceConnectionPoint, destinationConnectionPoint);
 			// Inserting at index rather than 0 keeps the unmatched points in their tree order,
 			// ahead of all real matches.
 			connectinPointMatches.add(index++, connectionPointMatch);
 			logger.warn("No match was found for source connection point with name [label]: " + sourceConnectionPoint.getName() + " [" + sourceConnectionPoint.getLabel() + "]");
             
         }
		logger.info("");

    	// Line endings in the file follow the platform the code runs on.
    	String newLine = System.getProperty("line.separator");

    	String msg = NLS.bind(Messages.PMFileCreator_43, cpmFile);
    	BufferedWriter out = null;

    	try
    	{
			// The writer encoding must stay in step with the encoding named in the XML declaration
			// below.
			Writer fileWriter = new OutputStreamWriter(new FileOutputStream(cpmFile), "UTF-8");
	    	out = new BufferedWriter(fileWriter);

            StringBuffer sb = new StringBuffer();   
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);

            sb.append("<DataMap version=\"1\" type=\"ConnectionPoint\">" + newLine);
            sb.append("\t<List>" + newLine);
            out.write(sb.toString());
           
            // reuse the stringbuffer for each map item to save memory
			Iterator<ConnectionPointMatch> matchedConnectionPoints = connectinPointMatches.iterator();
			while(matchedConnectionPoints.hasNext())
			{	
				// The buffer is reset rather than reallocated for each MapItem.
				sb.setLength(0);
				
				ConnectionPointMatch match = matchedConnectionPoints.next();
				ConnectionPoint source = match.source;
				ConnectionPoint destination = match.destination;

		        String xmlSource = source.getAsXML("Source", 3);
		        String xmlDestination = destination.getAsXML("Destination", 3);
		        
		        String label = source.getLabel();
		        if(label == null)
	            {
	                label  = "";
	            }
	            
	            sb.append("\t\t<MapItem>" + newLine);
	            sb.append(xmlSource);
	            sb.append(xmlDestination);
	            sb.append("\t\t</MapItem>" + newLine);
				out.write(sb.toString());


			}
			sb = new StringBuffer();
			sb.append("\t</List>" + newLine);
            sb.append("</DataMap>" + newLine);
            

	    	out.write(sb.toString());
	        out.close();
    	}
    	catch(IOException e)
    	{
			logger.error(msg);
	    	throw new AbortOperationException(msg, e);
    	}
		catch(OutOfMemoryError ex)
		{
			logger.error(ex);
	    	throw new AbortOperationException(msg, ex);
		}
		finally
		{
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(IOException closeEx)
				{
					logger.error(Util.staticStackToString(closeEx));
				}
			}
		}
		
		String duplicatesError = null;
		if (oneToManyErrorCount > 0)
		{
			duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, oneToManyErrors);
			duplicatesError += Messages.EnvironmentMapBase_38;
		}
	
		if (duplicatesError == null)
		{
			// With no duplicates, the third value is the count of unmatched source points.
			return new MapData.MapCreateStatus(null, numSourceConnectionPoints, index);
		}
		// With duplicates, the third value is the one-to-many count instead, and the error text
		// ends with an extra message.
		return new MapData.MapCreateStatus(duplicatesError, numSourceConnectionPoints, oneToManyErrorCount);

    }

}
