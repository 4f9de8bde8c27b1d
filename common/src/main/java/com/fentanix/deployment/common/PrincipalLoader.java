package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TreeSet;

import org.xml.sax.SAXException;

/**
 * This class reads the principal XML data in the half-map file into a
 * sorted set of principals.
 */
public class PrincipalLoader
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalLoader.class, SubSystem.FDM);
    
    private String halfMapFile;
    
    public PrincipalLoader(String halfMapFile)
    {
	this.halfMapFile = halfMapFile;
    }

    public TreeSet<Principal> loadPrincipalDataFromHalfMap()
    {	
	// PrincipalComparator decides both order and duplicates. Entries it treats as equal collapse
	// into one.
	TreeSet<Principal> treeSortedOnLableShortNameAndSID = new TreeSet<Principal>(new PrincipalComparator());

	try {

	    PDFileSAXHandler saxHandler = new PDFileSAXHandler(treeSortedOnLableShortNameAndSID);

	    // The handler adds each parsed principal into the tree passed to it.
	    SimpleXMLParser.createReaderAndParseXML(saxHandler, halfMapFile);

	    
	// On a parse or file error the error is logged and null is returned.
	} catch (SAXException e) {
	    logger.error(Util.staticStackToString(e));
	    // Null, not an empty set, signals failure. Callers must tell a missing or broken file
	    // apart from an empty one.
	    treeSortedOnLableShortNameAndSID = null;
	
	} catch (FileNotFoundException e) {
	    logger.error(Util.staticStackToString(e));
	    treeSortedOnLableShortNameAndSID = null;
	
	} catch (IOException e) {
	    logger.error(Util.staticStackToString(e));
	    treeSortedOnLableShortNameAndSID = null;
	}
	
	return treeSortedOnLableShortNameAndSID;
    }
}
