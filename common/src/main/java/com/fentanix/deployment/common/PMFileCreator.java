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
 * Builds a principal map file that pairs each principal of a source PD file with one from a
 * destination PD file. Matching tries label, then shortName, then SID, and sources left over are
 * paired with a "###" placeholder.
 */
public class PMFileCreator
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(PMFileCreator.class,
            SubSystem.FDM);

    /** Location of our schema files relative to base package level */
    private final String schemaResourcePackage = "com.fentanix.deployment.common";
	private final String schemaResourcePath    = "res/HalfMap_Principal.xsd";

	private String sourcePDFile;
	private String destinationPDFile;
	private String pmFile;

	/**
	 * One source-destination pair; each becomes one MapItem in the output.
	 */
	class PrincipalMatch
	{
		Principal source;
		Principal destination;

		public PrincipalMatch(Principal source, Principal destination)
		{
			this.source = source;
			this.destination = destination;
		}
	}

	/**
	 * These collections are rebuilt by each createPMFile call and cleared as the passes finish
	 * with them.
	 */
	TreeSet<Principal> treeShortNameSource = null;
	HashMap<String, Principal> mapShortNameDestination = null;
	HashMap<String, Principal> mapSIDDestination = null;
	ArrayList<Principal> listLabelSource = null;
	HashMap<String, ArrayList<Principal>> mapLabelDestination = null;

	ArrayList<PrincipalMatch> principalMatches = null;
	ArrayList<Principal> unMatchedPrincipals = null;

	/**
	 * The files are only read when createPMFile runs.
	 */
	public PMFileCreator(String sourcePDFile, String destinationPDFile, String pmFile)
	{
		this.sourcePDFile = sourcePDFile;
		this.destinationPDFile = destinationPDFile;
		this.pmFile = pmFile;
	}

	/**
	 * reads the input PDFile and adds the principlas into a TreeSet sorted on shortName
	 * @param pdFilename
	 * @return TreeSet of Principles
	 * @throws AbortOperationException
	 */
	private TreeSet<Principal> loadPrincipalsIntoTreeSet(String pdFilename) throws AbortOperationException
    {
		// A TreeSet keeps only one of any principals the comparator ranks equal.
		TreeSet<Principal> tree = new TreeSet<Principal>(new PrincipalComparator());

		// first check to see the file exists
		Util.checkFileExists(pdFilename, "", Messages.EnvironmentDataBase_0);

		// Perform schema validation if we can find the schema file to start with
        URL urlXSDFile = XPathUtil.getPluginFileURL(schemaResourcePackage, schemaResourcePath);
        // Validation is skipped when the schema resource cannot be found.
        if (urlXSDFile != null)
        {
            SchemaValidator.performSchemaValidation(pdFilename, urlXSDFile);
        }

		// create a SAX handler to load the data into the TreeSet
        try
        {
            // process the input pd file for the shrtname
            PDFileSAXHandler saxHandler = new PDFileSAXHandler(tree);

            // parse the file using SAX
            SimpleXMLParser.createReaderAndParseXML(saxHandler, pdFilename);
        }
        catch (SAXException e)
        {
            // Each parse failure is logged and yields null rather than a partly filled tree.
            logger.error(Util.staticStackToString(e));

            // return null to indicate a problem loading the data from the input file.
            tree = null;
        }
        catch (FileNotFoundException e)
        {
            logger.error(Util.staticStackToString(e));

            // return null to indicate a problem loading the data from the input file.
            tree = null;
        }
        catch (IOException e)
        {
            logger.error(Util.staticStackToString(e));

            // return null to indicate a problem loading the data from the input file.
            tree = null;
        }

        // return the TreeSet
		return tree;
	}

	/**
     * reads the input PDFile and adds the principlas into a HashMap keyed on SID
     * @param pdFilename  path to the pd file
     * @return HashMap of Principles
     */
	private HashMap<String, Principal> loadPrincipalsIntoHashMapBasedOnSID(String pdFilename) 
	{
		return loadPrincipalsIntoHashMap(pdFilename, PDFileSAXHandler.MapType.SID);
	}

	/**
     * reads the input PDFile and adds the principlas into a HashMap keyed on shortName
     * @param pdFilename  path to the pd file
     * @return HashMap of Principles
     */
	private HashMap<String, Principal> loadPrincipalsIntoHashMapBasedOnShortName(String pdFilename) 
	{
		return loadPrincipalsIntoHashMap(pdFilename, PDFileSAXHandler.MapType.SHORTNAME);
	}

	/**
     * reads the input PDFile and adds the principlas into a HashMap keyed as the input param
     * @param pdFilename  path to the pd file
     * @param mapType  the type of the map, keyed as sid or shortname
     * @return HashMap of Principles
     */
	private HashMap<String, Principal> loadPrincipalsIntoHashMap(String pdFilename, PDFileSAXHandler.MapType mapType) 
	{
		HashMap<String, Principal> map = new HashMap<String, Principal>();

		// On any parse or I/O failure the map is logged and returned as null rather than partly
		// filled.
		try
        {
            // process the input pd file, keyed according to the map type
            PDFileSAXHandler saxHandler = new PDFileSAXHandler(map, mapType);

            // parse the file using SAX
            SimpleXMLParser.createReaderAndParseXML(saxHandler, pdFilename);
        }
        catch (SAXException e)
        {
            logger.error(Util.staticStackToString(e));

            // return null to indicate a problem loading the data from the input file.
            map = null;
        }
        catch (FileNotFoundException e)
        {
            logger.error(Util.staticStackToString(e));

            // return null to indicate a problem loading the data from the input file.
            map = null;
        }
        catch (IOException e)
        {
            logger.error(Util.staticStackToString(e));

            // return null to indicate a problem loading the data from the input file.
            map = null;
        }

        // return the HashMap
		return map;
	}

	/**
	 * given an incoming TreeSet of Principals, this method builds an ArrayList of Principals
	 * that have a meaningful label.  The ArrayList is sorted in order of increasing label.
	 * @param inputTree
	 * @return
	 */
	private ArrayList<Principal> buildSortedListOfPrincipalsWithMeaningfulLabels(TreeSet<Principal> inputTree)
	{
		ArrayList<Principal> listSortedOnLabels = new ArrayList<Principal>();

		Iterator<Principal> principalIterator = inputTree.iterator();
		while (principalIterator.hasNext())
		{
			Principal principal = principalIterator.next();

			if (principal.hasMeaningfulLabel())
				listSortedOnLabels.add(principal);
		}

		// now sort the list 
		Collections.sort(listSortedOnLabels, new Comparator<Principal>() {
	        @Override
	        public int compare(Principal o1, Principal o2) {
	            if (o1.hasMeaningfulLabel())
	            {
	                if (o2.hasMeaningfulLabel())
	                    return o1.getLabel().compareToIgnoreCase(o2.getLabel());
	                else
	                    // o1 is greater than o2
	                    return 1;
	            }
	            else
	            {
	                if (o2.hasMeaningfulLabel())
	                    return -1;
	                else
	                    return 0;
	            }
		    }});

		return listSortedOnLabels;
	}

	/**
	 * given an incoming HashMap of keyed on shortName Principals, this method builds a HashMap
	 * of Principal lists keyed on label for the Principals that have a meaningful label.  
	 * 
	 * @param inputMap
	 * @return
	 */
	private HashMap<String, ArrayList<Principal>> buildHashMapOfPrincipalsWithMeaningfulLabels(HashMap<String, Principal> inputMap)
	{
		HashMap<String,ArrayList<Principal>> map = new HashMap<String,ArrayList<Principal>>();

		Set<String> keySet = inputMap.keySet();
		Iterator<String> keyIterator = keySet.iterator();
		while (keyIterator.hasNext())
		{
			String key = keyIterator.next();
			Principal principal = inputMap.get(key);

			if (principal.hasMeaningfulLabel())
			{
                ArrayList<Principal> vec = null;

                // see if there is an existing list of objects for this key
			    String label = principal.getLabel();
			    // Labels are grouped by exact, case-sensitive key, unlike the case-insensitive
			    // sort of the source list. A list longer than one marks a label that cannot be
			    // matched 1:1.
			    if (map.containsKey(label))
			    {
			        vec = map.get(label);
			    }
                if (vec == null)
                    vec = new ArrayList<Principal>();

                vec.add(principal);

                // Putting an existing list back is harmless because it is the same object.
                map.put(label, vec);
			}
		}

		return map;
	}

	/**
	 * creates a principal map from the associated pd files that were passed into the 
	 * construstor.
	 * @throws AbortOperationException 
	 */
	public MapData.MapCreateStatus createPMFile() throws AbortOperationException
	{
		principalMatches = new ArrayList<PrincipalMatch>();
		unMatchedPrincipals = new ArrayList<Principal>();
		int oneToManyErrorCount = 0;
		String oneToManyErrors = "";

		// load the two pd files and sort the source
		treeShortNameSource = loadPrincipalsIntoTreeSet(sourcePDFile);
		checkLoaded(treeShortNameSource, sourcePDFile);
		// load a hashmap for the destination accessed on shortname
		mapShortNameDestination = loadPrincipalsIntoHashMapBasedOnShortName(destinationPDFile);
		checkLoaded(mapShortNameDestination, destinationPDFile);

		// build a sorted vector and hashmap to access the labelled source and destination principals
		listLabelSource = buildSortedListOfPrincipalsWithMeaningfulLabels(treeShortNameSource);
		mapLabelDestination = buildHashMapOfPrincipalsWithMeaningfulLabels(mapShortNameDestination);

		// Taken before the passes remove entries. It counts the tree after PrincipalComparator has
		// merged entries it ranks equal, and it becomes the second value of the returned status.
		int numSourcePrincipals = treeShortNameSource.size();
		int numDestinationPrincipals = mapShortNameDestination.size();
		int numSourceLabeledPrincipals = listLabelSource.size();
        // This counts distinct labels, not principals; three destination principals sharing one
        // label count as 1.
        int numDestinationLabeledPrincipals = mapLabelDestination.size();

		logger.info("     Number of Principals in Source: " + Integer.toString(numSourcePrincipals) 
		        + " (" + Integer.toString(numSourceLabeledPrincipals) + " labelled)");
        logger.info("Number of Principals in Destination: " + Integer.toString(numDestinationPrincipals) 
                + " (" + Integer.toString(numDestinationLabeledPrincipals) + " labelled)");
		logger.info("");

		// on pass #1, match principals based on their label (if they have one)
        HashSet<String> matchedLabels = new HashSet<String>();
        HashSet<String> matchedSrcNames = new HashSet<String>(); 
        HashSet<String> matchedDestNames = new HashSet<String>();
        
		Iterator<Principal> labelSourceIterator = listLabelSource.iterator();
            
	    while (labelSourceIterator.hasNext())
	    {
	        Principal sourcePrincipal = labelSourceIterator.next();
	        String label = sourcePrincipal.getLabel();
	        
	        ArrayList<Principal> dp = mapLabelDestination.get(label);
	        Principal destinationPrincipal = null;
	        if (dp != null)
	        {
	            // A label carried by two or more destination principals never matches. The source
	            // stays in the tree and gets another chance on shortName in pass 2.
	            if (dp.size() > 1) // no match if the label appears more than once
	            {
	                String dupStr = NLS.bind(Messages.EnvironmentMapBase_39, sourcePrincipal.getShortName(), label);
	                String msg = NLS.bind(Messages.EnvironmentMapBase_28, dupStr);
                    logger.error(msg);
                    
                    // The counter is incremented before the test, so only the first five conflicts
                    // are copied into the summary. The sixth appends the trailer message once, and
                    // later ones are only logged. Pass 2 shares the same counter.
                    if (++oneToManyErrorCount < 6)
	                    oneToManyErrors += dupStr;
	                else if (oneToManyErrorCount == 6)
		                oneToManyErrors += Messages.EnvironmentMapBase_37;
	            }
	            else // 1:1  use the matched principal
	            {
                    destinationPrincipal = dp.get(0);
	            }
	        }

	        if (destinationPrincipal != null)
	        {
	            // Destination principals are never removed after matching, so one destination can
	            // be paired with several sources in any pass.
	            principalMatches.add(new PrincipalMatch(sourcePrincipal, destinationPrincipal));
	            logger.info("Matched source principal with label [shortName]: " + sourcePrincipal.getLabel() + " [" + sourcePrincipal.getShortName() + "]");

	            // Removing the source from both the list and the tree keeps label-matched sources
	            // out of passes 2 and 3. The tree removal finds the entry through
	            // PrincipalComparator.
	            labelSourceIterator.remove();
	            treeShortNameSource.remove(sourcePrincipal);
	            
                // keep track of all the names in the current matched pairs
	            matchedLabels.add(label);
	            matchedSrcNames.add(sourcePrincipal.getShortName());
	            matchedDestNames.add(destinationPrincipal.getShortName());
	        }
	    }

		logger.info("");

		// the hash map of labels is no longer needed
		mapLabelDestination.clear();
		listLabelSource.clear();

		// on pass #2, for any source principals that did not match the label,
		// see if we can find a match based on its shortname (which will be
		// unique in the destination, but may have been changed due to a conflict)
	    Iterator<Principal> shortNameSourceIterator = treeShortNameSource.iterator();

		while (shortNameSourceIterator.hasNext())
		{
		    String destShortName = "";
			Principal sourcePrincipal = shortNameSourceIterator.next();
            String srcShortName = sourcePrincipal.getShortName();

            Principal destinationPrincipal = mapShortNameDestination.get(srcShortName);
            
			if (destinationPrincipal != null)
			{
			    destShortName = destinationPrincipal.getShortName();
			    // A destination already used by an earlier match is reported as one-to-many, but the
			    // pair is still recorded below.
			    if (matchedDestNames.contains(destShortName))  // report if 1:m
				{
	    		    String dupStr = NLS.bind(Messages.EnvironmentMapBase_41, srcShortName, destShortName);
                    String msg = NLS.bind(Messages.EnvironmentMapBase_28, dupStr);
                    logger.error(msg);
                    
                    if (++oneToManyErrorCount < 6)
	                    oneToManyErrors += dupStr;
	                else if (oneToManyErrorCount == 6)
		                oneToManyErrors += Messages.EnvironmentMapBase_37;
				}
			    
				principalMatches.add(new PrincipalMatch(sourcePrincipal, destinationPrincipal));
				logger.info("Matched source principal with shortName [label]: " + sourcePrincipal.getShortName() + " [" + sourcePrincipal.getLabel() + "]");

                shortNameSourceIterator.remove();
                
                // keep track of all the names in the current matched pairs
                matchedSrcNames.add(srcShortName);
                matchedDestNames.add(destShortName);
			}
			else
			{
				// no shortname match was found, so add this principal to the vector of unmatched principals for further searching
				unMatchedPrincipals.add(sourcePrincipal);
				// After this loop the tree is empty: every source is either matched or moved to
				// unMatchedPrincipals for the SID pass.
				shortNameSourceIterator.remove();
			}
		}

		logger.info("");

		// remove the sorted treeshortname since we are done with it, and load the sid into a map
		mapShortNameDestination.clear();
		treeShortNameSource.clear();
		
        // The SID map is built only now, after the shortName map has been cleared, so both
        // destination maps are never held at once.
        mapSIDDestination = loadPrincipalsIntoHashMapBasedOnSID(destinationPDFile);
        checkLoaded(mapSIDDestination, destinationPDFile);

        // on pass #3, for any source principals that did not match the shortname,
        // we look for a match based on its SID (which should be unique)
        Iterator<Principal> principalIterator = unMatchedPrincipals.iterator();

        while (principalIterator.hasNext())
        {
            Principal sourcePrincipal = principalIterator.next();

            String sid = sourcePrincipal.getSID();
            
            Principal destinationPrincipal = mapSIDDestination.get(sid);

            if (destinationPrincipal != null)
            {
                principalMatches.add(new PrincipalMatch(sourcePrincipal, destinationPrincipal));
                logger.info("Matched source principal with sid [label]: " + sourcePrincipal.getSID() + " [" + sourcePrincipal.getLabel() + "]");

                // if the principal was found using its SID, remove from the 
                // vector of unmatched principals
                principalIterator.remove();
            }
        }

		// on this pass, add any source principals that could not be found
		// by the label, shortname or SID of the destination

		// make use of the "###" string as an easily recognizeable indicator of the absence of a name.
		int i = 0;
		principalIterator = unMatchedPrincipals.iterator();

		while (principalIterator.hasNext())
		{
			Principal sourcePrincipal = principalIterator.next();

			// create a blank destination principal
			Principal destinationPrincipal = new Principal("###", "###", "###", "###", "###", null);

			PrincipalMatch principalMatch = new PrincipalMatch(sourcePrincipal, destinationPrincipal);
			// Unmatched entries are inserted at indexes 0..n-1 in the order they were left, so
			// they come first in the map file, ahead of every real match. i ends as the number of
			// unmatched sources; for example, 3 unmatched gives i == 3.
			principalMatches.add(i++, principalMatch);

            String srcShortName = sourcePrincipal.getShortName();
            // When the shortName is empty, the SID identifies the principal in the warning.
            if (srcShortName.length() > 0)
                logger.warn("No match was found for source principal with shortName [label]: " + sourcePrincipal.getShortName() + " [" + sourcePrincipal.getLabel() + "]");
            else
                logger.warn("No match was found for source principal with SID [label]: " + sourcePrincipal.getSID() + " [" + sourcePrincipal.getLabel() + "]");
		}
		logger.info("");

		// iterate over the matches and output them into a map file
		String newLine = System.getProperty("line.separator");
		
		// Built before the try so both failure paths report the same message naming the target
		// file.
		String msg = NLS.bind(Messages.PMFileCreator_43, pmFile);

		BufferedWriter out = null;
		try
		{
		    // Written in UTF-8 to agree with the encoding declared in the XML header. Line endings
		    // follow the platform separator.
		    Writer writer = new OutputStreamWriter(new FileOutputStream(pmFile), "UTF-8");
		    out = new BufferedWriter(writer);
			StringBuffer sb = new StringBuffer();

			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
			sb.append("<DataMap version=\"1\" type=\"Principal\">" + newLine);
			sb.append("\t<List>" + newLine);
			out.write(sb.toString());

			Iterator<PrincipalMatch> matchedPrincipals = principalMatches.iterator();
			while (matchedPrincipals.hasNext())
			{
				// The buffer is emptied for each MapItem, so each item is written on its own
				// rather than the whole document being held in memory.
				sb.setLength(0);

				PrincipalMatch match = matchedPrincipals.next();

				Principal source = match.source;
				Principal destination = match.destination;

				String xmlSource = source.getAsXML("Source", 3);
				String xmlDestination = destination.getAsXML("Destination", 3);

				String label = source.getLabel();
				if (label == null)
					label = "";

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
		catch (IOException e)
		{
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		}
		catch (OutOfMemoryError ex)
		{
			// An OutOfMemoryError while writing is turned into an AbortOperationException carrying
			// the same message.
			logger.error(ex);
			throw new AbortOperationException(msg, ex);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					logger.error(Util.staticStackToString(e));
				}
			}
		}

		// The summary is the header message, at most five conflicts plus the trailer, then the
		// closing message.
		String strErrors = null;
        if (oneToManyErrorCount > 0)
		{
			strErrors = NLS.bind(Messages.EnvironmentMapBase_28, oneToManyErrors);
			strErrors += Messages.EnvironmentMapBase_38;
		}

		// The third status value has two meanings. It is the unmatched count when there were no
		// one-to-many errors, and otherwise the one-to-many error count.
		if (strErrors == null)
		    return new MapData.MapCreateStatus(null, numSourcePrincipals, i);
		else
		    return new MapData.MapCreateStatus(strErrors, numSourcePrincipals, oneToManyErrorCount);
	}

	/**
	 * aborts the operation when principals could not be loaded from the given pd file.
	 */
	private static void checkLoaded(Object data, String pdFilename) throws AbortOperationException
	{
		if (data == null)
		{
			String loadMsg = "Unable to load principals from " + pdFilename;
			throw new AbortOperationException(loadMsg, new IOException(loadMsg));
		}
	}

}
