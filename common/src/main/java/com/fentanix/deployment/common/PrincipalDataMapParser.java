/*
 * Reads principal data map XML with a StAX pull parser, either to build a lookup from each source
 * principal to its destination principal (getPrincipalHash) or to report SIDs that take part in
 * more than one mapping (getDuplicateMapItems). Both entry points walk DataMap, List and MapItem
 * start elements and throw on any other top-level element name. Each MapItem goes to getMapItem,
 * which calls getPrincipal for each child, which calls getText for each leaf value. Every helper
 * consumes events up to the end of its own element, so the caller's loop resumes just after it.
 */
package com.fentanix.deployment.common;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.swt.graphics.Point;

public class PrincipalDataMapParser {
    
    /**
     * Result of getPrincipalHash: the DataMap version and type attributes, with "" when absent,
     * and a map whose keys are source SIDs and lowercased source short names, each pointing at the
     * destination Principal.
     */
    public static class PrincipalHash {
        String version;
        String type;
        HashMap<String, Principal> principals;
        
        PrincipalHash(String version, String type, HashMap<String, Principal> principals) {
            this.version = version;
            this.type = type;
            this.principals = principals;
        }
        
        /**
         * Returns the named field of the destination principal mapped from sourceValue, or null
         * when the key is unknown or destItem is not one of the five recognised field names;
         * short-name keys are stored in lower case, so a mixed-case short name finds nothing.
         */
        public String getValue(String sourceValue, String destItem) {
            String value = null;
            Principal destination = principals.get(sourceValue);
            if (destination != null) {
                if ("SID".equals(destItem)) {
                    value = destination.getSID();
                } else if ("ShortName".equals(destItem)) {
                    value = destination.getShortName();
                } else if ("Name".equals(destItem)) {
                    value = destination.getName();
                } else if ("DisplayName".equals(destItem)) {
                    value = destination.getDisplayName();
                } else if ("PrincipalType".equals(destItem)) {
                    value = destination.getPrincipalType();
                } 
            }
            return value;
        }
        
    }
    
    /**
     * One Source/Destination pair read from a MapItem element; getMapItem only builds it when both
     * sides have a SID.
     */
    public static class MapItem {
        private Principal source;
        private Principal dest;
        
        public Principal getSource() {return source;}
        public Principal getDest()   {return dest;  }
        
        MapItem(Principal source, Principal dest) {
            this.source = source;
            this.dest = dest;
        }
    }
    
    /**
     * Must be called while the reader is on a leaf START_ELEMENT; on return the reader sits on
     * that element's END_ELEMENT.
     */
    public static String getText(XMLStreamReader xmlReader) throws XMLStreamException {
        
        String text = "";
        int parseEvent = xmlReader.next();
        // Text can arrive split across several CHARACTERS events, so they are concatenated; an
        // empty element yields "".
        while (parseEvent == XMLStreamConstants.CHARACTERS) {
            text += xmlReader.getText();
            parseEvent = xmlReader.next();
        }
        
        // A nested element, comment or any other event inside a leaf value ends the read with an
        // error.
        if(parseEvent != XMLStreamConstants.END_ELEMENT) {
            throw new XMLStreamException(Messages.PrincipalDataMapParser_6);
        }
        
        // Surrounding whitespace is dropped, so "<SID> S-1 </SID>" gives "S-1".
        return text.trim();
    }
    
    /**
     * Called on the Source or Destination start element; collects the five known leaf values,
     * ignores other children, and stops at the END_ELEMENT whose local name matches the starting
     * element.
     */
    private static Principal getPrincipal(XMLStreamReader xmlReader) throws XMLStreamException {
        
        String sid = null;
        String shortName = null;
        String displayName = null;
        String principalType = null;
        String name = null;
        
        Principal principal = null;
        String item = xmlReader.getLocalName();
        String currentNode = "";
        // currentNode is also set on start elements; getText consumes each leaf's end element, so
        // the loop only sees the end events of unrecognised children and of the enclosing element.
        while (!currentNode.equals(item)) {
            int parseEvent = xmlReader.next();
            switch (parseEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    if ("SID".equals(currentNode)) {
                        sid = getText(xmlReader);
                    } else if ("ShortName".equals(currentNode)) {
                        shortName = getText(xmlReader);
                    } else if ("DisplayName".equals(currentNode)) {
                        displayName = getText(xmlReader);
                    } else if ("PrincipalType".equals(currentNode)) {
                        principalType = getText(xmlReader);
                    } else if ("Name".equals(currentNode)) {
                        name = getText(xmlReader);
                    }
                    break;
                    
                case XMLStreamConstants.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
                    
            }
        }
        
        // A principal without a SID is discarded as null, which in turn makes getMapItem drop the
        // whole pair.
        if (sid != null) {
            // The constructor takes name before shortName, unlike the order in which fields are
            // read; the last argument is always "".
            principal = new Principal(sid, name, shortName, displayName, principalType, "");
        }
        return principal;
    }
    
    /**
     * Called on a MapItem start element; every child element other than Source is read as the
     * destination, and the loop ends at the MapItem end element.
     */
    private static MapItem getMapItem(XMLStreamReader xmlReader) throws XMLStreamException {
        Principal source = null;
        Principal dest = null;
        String item = xmlReader.getLocalName();
        String currentNode = "";
        
        while (!item.equals(currentNode)) {
            int parseEvent = xmlReader.next();
            switch (parseEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    if ("Source".equals(currentNode)) {
                        source = getPrincipal(xmlReader);
                    } else {
                        dest = getPrincipal(xmlReader);
                    }
                    break;
                        
                case XMLStreamConstants.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
                    
            }
        }
        
        MapItem mapItem = null;
        // A pair is returned only when both sides produced a principal; otherwise callers skip the
        // item.
        if (source != null && dest != null) {
            mapItem = new MapItem(source, dest);
        }
        
        return mapItem;
    }
    
    /**
     * Closing the StAX reader does not close its underlying input source, so the stream is closed
     * separately, and a failure on the reader still lets the stream be closed.
     */
    private static void closeQuietly(XMLStreamReader xmlReader, InputStream inputStream) {
        try {
            if (xmlReader != null) {
                xmlReader.close();
            }
        } catch (XMLStreamException e) {
            // nothing more to do
        }
        Util.closeQuietly(inputStream);
    }
    
    /**
     * Indexes mapItem under sid; when the sid was already present, the item it displaces is moved
     * to that sid's duplicate list, so the map always holds the latest item per sid.
     */
    private static void processMapItem(LinkedHashMap<String, MapItem> mapBasedOnSID, LinkedHashMap<String, Vector<MapItem>> dupMapItems, MapItem mapItem, String sid) {
        // Null, empty and "###" SIDs are never indexed, so they can never be reported as
        // duplicates.
        if (sid != null && !"###".equals(sid) && !"".equals(sid)) {
            // Example: three items A, B, C with destination SID X; after A the map holds X to A; B
            // displaces A, giving list [A]; C displaces B, giving [A, B].
            MapItem dupMapItem = mapBasedOnSID.put(sid, mapItem);
            if (dupMapItem != null) {
                Vector<MapItem> listMapItems = dupMapItems.get(sid);
                if (listMapItems == null) {
                    listMapItems = new Vector<MapItem>();
                    dupMapItems.put(sid,  listMapItems);
                }
                listMapItems.add(dupMapItem);
            }
        }       
    }
    
    /**
     * Completes each duplicate group with the item still held in the index, so in the example
     * above X's list becomes [A, B, C] in file order; SIDs seen only once never get a list.
     */
    private static void addRemainingMapItemsToVectorFromHashMap(LinkedHashMap<String, MapItem> mapBasedOnSID, LinkedHashMap<String, Vector<MapItem>> dupMapItems) {
        Set<String> keys = dupMapItems.keySet();
        Iterator<String> itKey = keys.iterator();
        while (itKey.hasNext()) {
            String key = itKey.next();
            MapItem mapItem = mapBasedOnSID.get(key);
            if (mapItem != null) {
                dupMapItems.get(key).add(mapItem);
            }
        }       
    }
    
    /**
     * Builds two reports: n-to-one, where several items share a destination SID, and one-to-n,
     * where several items share a source SID; each flag in the result is true only when its report
     * is non-empty.
     */
    public static Duplicates getDuplicateMapItems(String file, boolean silentMode) throws XMLStreamException, FileNotFoundException {
        Duplicates duplicates = null;
        // The LinkedHashMaps keep SIDs in first-seen order, which fixes the order of groups in the
        // reports.
        LinkedHashMap<String, Vector<MapItem>> nToOneMapItems = new LinkedHashMap<String, Vector<MapItem>>();
        LinkedHashMap<String, Vector<MapItem>> OneToNMapItems = new LinkedHashMap<String, Vector<MapItem>>();
        LinkedHashMap<String, MapItem> mapBasedOnDestSID = new  LinkedHashMap<String, MapItem>();
        LinkedHashMap<String, MapItem> mapBasedOnSourceSID = new  LinkedHashMap<String, MapItem>();

        FileInputStream inputStream = new FileInputStream(file);
        XMLStreamReader xmlReader = null;
        try {
        
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // DTD processing and external entities are turned off before the reader is created.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xmlReader = factory.createXMLStreamReader(inputStream);
        
        String startText = "";
        String type = "";
        String version = "";
        
        while (xmlReader.hasNext()) {
            int parsingEvent = xmlReader.next();
            switch (parsingEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    startText = xmlReader.getLocalName();
                    if (startText.equals("DataMap")) {
                        version = xmlReader.getAttributeValue(null, "version");
                        type = xmlReader.getAttributeValue(null, "type");
                       
                        if (version == null) {
                            version = "";
                        }
                        if (type == null) {
                            type = "";
                        }
                    } else if (startText.equals("MapItem")) {
                        MapItem mapItem = getMapItem(xmlReader);
                        // Items lacking a SID on either side are skipped; this break only leaves
                        // the switch, so parsing continues.
                        if (mapItem == null) {
                            break;
                        }
                        // Each item is indexed twice, once by destination SID and once by source
                        // SID, so one item can appear in both reports.
                        String destSid = mapItem.getDest().getSID();
                        processMapItem(mapBasedOnDestSID, nToOneMapItems, mapItem, destSid);
                        
                        String sourceSid = mapItem.getSource().getSID();
                        processMapItem(mapBasedOnSourceSID, OneToNMapItems, mapItem, sourceSid);
                    } else if (startText.equals("List")) {
                        // do nothing for now
                    } else {
                        // Any element outside DataMap, List and MapItem aborts the scan; the
                        // finally block still closes the reader and stream.
                        throw new XMLStreamException();
                    }
                    break;
            }
        }
        
        } finally {
            closeQuietly(xmlReader, inputStream);
        }
        // Groups are completed only after the whole file is read, because the last item for a SID
        // is known only then.
        addRemainingMapItemsToVectorFromHashMap(mapBasedOnDestSID, nToOneMapItems);
        addRemainingMapItemsToVectorFromHashMap(mapBasedOnSourceSID, OneToNMapItems);
        String nToOneReport = getDuplicateReport(nToOneMapItems, false);
        String oneToNReport = getDuplicateReport(OneToNMapItems, true);
        duplicates = new Duplicates((nToOneReport.length() > 0), (oneToNReport.length() > 0), nToOneReport, oneToNReport);
        return duplicates;
    }
    
    /**
     * Builds "[SID][ShortName]", or just "[SID]" when onlyFirstField is set, with null fields
     * shown empty; for SID S-1 and short name bob it gives "[S-1][bob]".
     */
    private static String getLabel(Principal principal, boolean onlyFirstField) {
        
        String sid = principal.getSID();
        sid = (sid != null) ? sid : "";
        String label = "[" + sid + "]";
        if (!onlyFirstField) {
            String shortName = principal.getShortName();
            shortName = (shortName != null) ? shortName : "";
            
            label += "[" + shortName + "]";
        }
        
        return label; 
    }
    
    /**
     * Scans every item in every group and returns the widest full source label as x and the widest
     * full destination label as y; the Point only carries the two widths.
     */
    private static Point getLongestLabel(HashMap<String, Vector<MapItem>> mappings ) {
        int maxLenSourceLabel = 0;
        int maxLenDestLabel = 0;
        
        Set<String> keys = mappings.keySet();
        Iterator<String> itKeys = keys.iterator();
        while (itKeys.hasNext()) {
            String key = itKeys.next();
            Vector<MapItem> mapItems = mappings.get(key);
            Iterator<MapItem> itMapItems = mapItems.iterator();
            while (itMapItems.hasNext()) {
                MapItem mapItem = itMapItems.next();
                String sourceLabel = getLabel(mapItem.getSource(), false); // just get the longer label (full both fields sid[shortname])
                String destLabel = getLabel(mapItem.getDest(), false);
                maxLenSourceLabel = Math.max(maxLenSourceLabel, sourceLabel.length());
                maxLenDestLabel = Math.max(maxLenDestLabel, destLabel.length());
            }
        }
        
        return new Point(maxLenSourceLabel, maxLenDestLabel);
    }
    
    /**
     * Right-pads with spaces to longestLabel; a label already that long or longer is returned
     * unchanged, so "[S-1][bob]" (10 characters) padded to 14 gains 4 spaces.
     */
    private static String padLabel(String label, int longestLabel) {
        
        int lenLabel = label.length();
        int diff = longestLabel - lenLabel;
        for (int i=0;i<diff;i++) {
            label += " ";
        }
        return label;       
    }
    
    /**
     * Lists each group as "left - right" lines, where the left side is the principal on the key
     * side (source when sidsBasedOnSource), padded to one common width so the dashes line up.
     */
    private static String getDuplicateReport(LinkedHashMap<String, Vector<MapItem>> mappings, boolean sidsBasedOnSource) {
        int lhsMaxLabelLen = 0;
        StringBuffer report = new StringBuffer();
        Set<String> keySet = mappings.keySet();
        Iterator<String> itKeys = keySet.iterator();
        while (itKeys.hasNext()) {
            String lhsPreviousLabel = "";
            String lhsPreviousFirstField = "";
            String key = itKeys.next();
            Vector<MapItem> listMapItems = mappings.get(key);
            // The width is taken over the whole map, so every group uses the same column even
            // though it is recomputed for each key.
            Point maxLen = getLongestLabel(mappings);  
            int maxLenSourceShortName = maxLen.x;
            int maxLenDestShortName = maxLen.y;
            lhsMaxLabelLen = sidsBasedOnSource ? maxLenSourceShortName : maxLenDestShortName;
            

            Iterator<MapItem> itMapItems = listMapItems.iterator();
            while (itMapItems.hasNext()) {
                
                MapItem mapItem = itMapItems.next();
                Principal lhsPrincipal  = sidsBasedOnSource ? mapItem.getSource() : mapItem.getDest();
                Principal rhsPrincipal = sidsBasedOnSource ? mapItem.getDest() : mapItem.getSource();
                String lhsLabel = getLabel(lhsPrincipal, false);
                String rhsLabel = getLabel(rhsPrincipal, false);
                String lhsFirstField = getLabel(lhsPrincipal, true);
                lhsLabel = padLabel(lhsLabel, lhsMaxLabelLen);
                 
                // A left label equal to the previous one is blanked to the same number of spaces,
                // so only the first line of a run shows it while the column stays aligned.
                if (lhsLabel.equals(lhsPreviousLabel)) {
                    int lenLbl = lhsLabel.length();
                    lhsLabel = "";
                    for (int i=0;i<lenLbl;i++) {
                        lhsLabel += " ";
                    }
                } else {
                    // Same SID with a different short name prints the new label without a blank
                    // line; a new SID starts with "\n", so each group is separated by an empty
                    // line, since the previous values reset for each key.
                    if (lhsFirstField.equals(lhsPreviousFirstField)) {
                        lhsPreviousLabel = lhsLabel;
                    } else {
                        lhsPreviousFirstField = lhsFirstField;
                        lhsPreviousLabel = lhsLabel;
                        lhsLabel = "\n" + lhsLabel;
                    }
                }
                report.append(  lhsLabel + " - " + rhsLabel + "\n");                
            }
        }
        
        // Empty mappings give "", which getDuplicateMapItems reads as no duplicates; otherwise a
        // header naming both columns is put in front.
        if (report.length() > 0) {
            // prepend header info
            String srcLabels = sidsBasedOnSource ? Messages.PrincipalDataMapParser_42 : Messages.PrincipalDataMapParser_43;
            srcLabels += " [SID][ShortName]";
            // Pads the left header to the label width so its " - " lines up with the data lines
            // below.
            for (int i=srcLabels.length(); i<lhsMaxLabelLen;i++) {
                srcLabels += " ";
            }
            srcLabels += " - ";
            srcLabels += (sidsBasedOnSource ? Messages.PrincipalDataMapParser_47 : Messages.PrincipalDataMapParser_48);
            srcLabels += " [SID][ShortName]";
            StringBuffer sb = new StringBuffer();
            sb.append("\n" + srcLabels);
            sb.append(report);
            report = sb;           
        }
        
        return report.toString();
    }
    
    /**
     * The file argument may be a path or the XML text itself; Util.looksLikeXML decides which, and
     * inline text is parsed from its UTF-8 bytes.
     */
    public static PrincipalHash getPrincipalHash(String file) throws XMLStreamException, FileNotFoundException, UnsupportedEncodingException{
        XMLStreamReader xmlReader = null;
        HashMap<String, Principal> principalMap = new HashMap<String, Principal>();
        InputStream inputStream = null;
        
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                
        try {
        if (Util.looksLikeXML(file)) {
            inputStream = new ByteArrayInputStream(file.getBytes("UTF-8"));
            xmlReader = factory.createXMLStreamReader(inputStream);
        } else {
            inputStream = new FileInputStream(file);
            xmlReader = factory.createXMLStreamReader(inputStream);
        }
        
        String startText = "";
        String type = "";
        String version = "";
        
        while (xmlReader.hasNext()) {
            int parsingEvent = xmlReader.next();
            switch (parsingEvent) {
                case XMLStreamConstants.START_ELEMENT:
                    startText = xmlReader.getLocalName();
                    if (startText.equals("DataMap")) {
                        version = xmlReader.getAttributeValue(null, "version");
                        type = xmlReader.getAttributeValue(null, "type");
                       
                        if (version == null) {
                            version = "";
                        }
                        if (type == null) {
                            type = "";
                        }
                    } else if (startText.equals("MapItem")) {
                        MapItem mapItem = getMapItem(xmlReader);
                        if (mapItem == null) {
                            break;
                        }
                        // Each item is indexed by both its source SID and its lowercased source
                        // short name, with empty or null keys skipped; a later item with the same
                        // key replaces the earlier one.
                        String sid = mapItem.getSource().getSID();
                        String shortName = mapItem.getSource().getShortName();
                        if (sid != null && sid.length() > 0) {
                            principalMap.put(sid, mapItem.getDest());
                        }
                        if (shortName != null && shortName.length() > 0) {
                            principalMap.put(shortName.toLowerCase(), mapItem.getDest());
                        }
                    } else if (startText.equals("List")) {
                        // no op
                    } else {
                        throw new XMLStreamException();
                    }
                    
                    break;
            }
        }
        // version and type stay "" unless a DataMap element supplied them, and a missing attribute
        // is also stored as "".
        PrincipalHash principalHash = new PrincipalHash(version, type, principalMap);
        
        return principalHash;
        } finally {
            closeQuietly(xmlReader, inputStream);
        }
    }
    
}
