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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class SMFileCreator 
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(SMFileCreator.class, SubSystem.FDM);
	
    /**
     * Returns service type mapped to a sorted set of services. Parse and IO failures are logged
     * and give null instead of throwing.
     */
    private HashMap<String, TreeSet<Service>> loadServicesIntoTypeMap (String sdFilename) throws AbortOperationException
    {
        // return null indicates an error
        HashMap<String, TreeSet<Service>> typeMap = new HashMap<String, TreeSet<Service>>();

        Util.checkFileExists (sdFilename, "", Messages.EnvironmentDataBase_0);
        
        try 
        {
            ServiceHalfMapSAXHandler saxHandler = new ServiceHalfMapSAXHandler(typeMap);
            SimpleXMLParser.createReaderAndParseXML (saxHandler, sdFilename);
        }
        catch (SAXException e)
        {
        	logger.error(Util.staticStackToString(e));
            typeMap = null;
        }
        catch (FileNotFoundException e)
        {
        	logger.error(Util.staticStackToString(e));
            typeMap = null;
        }
        catch (IOException e)
        {
        	logger.error(Util.staticStackToString(e));
            typeMap = null;
        }

        return typeMap;
    }

    /**
     * Matches source to destination services in three passes: by type and label, then by type and
     * name, then the leftovers become unmatched entries. Each matched source is removed from
     * sourceHashMap, so a later pass never sees it again.
     */
    public MapData.MapCreateStatus createSMFile (String sourceSDFile,
            String destinationSDFile, String smFile) throws AbortOperationException
    {
        // Vector of ServicePairs found
        Vector<ServicePair> serviceMatches = new Vector<ServicePair>();
        // Load the source half map (TypeMap)
        HashMap<String, TreeSet<Service>> sourceMap = loadServicesIntoTypeMap (sourceSDFile);
        if (sourceMap == null)
        {
            throw new AbortOperationException("Unable to load services from " + sourceSDFile);
        }
        // construct an index of labeled services based on service Type and service Label
        ServiceHashMap sourceHashMap = new ServiceHashMap(sourceMap);
        // Load the destination roundtrip service descriptions
        HashMap<String, TreeSet<Service>> destMap = loadServicesIntoTypeMap (destinationSDFile);
        if (destMap == null)
        {
            throw new AbortOperationException("Unable to load services from " + destinationSDFile);
        }
        // construct an index of labeled services based on service Type and service Label
        ServiceHashMap destHashMap = new ServiceHashMap(destMap);
       
        int numSourceServices = sourceHashMap.numberOfServices();
        int numDestinationServices = destHashMap.numberOfServices();
        int numSourceLabeledServices = sourceHashMap.numberOfLabelledServices();
        int numDestinationLabeledServices = destHashMap.numberOfLabelledServices();
        String info;
        logger.info("     Number of Services in Source: " + Integer.toString(numSourceServices) + " (" + Integer.toString(numSourceLabeledServices) + " labelled)");
        logger.info("Number of Services in Destination: " + Integer.toString(numDestinationServices) + " (" + Integer.toString(numDestinationLabeledServices) + " labelled)");
        logger.info("");
        
        
    // Check for Source and Destination Services that match by serviceLabel or ServiceName
        String manyToOneErrors = "";
        int manyToOneErrorCount = 0;
        String oneToManyErrors = "";
        int oneToManyErrorCount = 0;
        
        // remove all matches per labels from the source service hashmap, as we go
        HashMap<String, Boolean> matchedLabels = new HashMap<String, Boolean>();  // key = type:label, value = duplicate already reported
        HashSet<String> matchedSrcNames = new HashSet<String>(); // key = type:name of matched source services
        HashMap<String, Boolean> matchedDestNames = new HashMap<String, Boolean>();  // key = type:name, value = duplicate already reported
                
        // First check for services with matching labels (maybe not a match per name)
        Iterator<Service> itService = sourceHashMap.iterator();
        // Pass 1: only sources with a meaningful label take part here.
        while (itService.hasNext())
        {
            // take every labeled source service, and try to match it by service label and its service type
            Service sourceService = itService.next();
            if (sourceService.hasMeaningfulLabel())
            {
                String label = sourceService.getLabel();
                String type = sourceService.getType();
                       
                ArrayList<Service> destinationServices = destHashMap.getServiceBasedOnTypeAndLabel(type, label);
                Service destinationService = null;
                if (destinationServices != null && destinationServices.size() > 0)
                {
                    // Several destinations share this type and label (one-to-many). The source
                    // gets no label match, but it can still match by name in pass 2.
                    if (destinationServices.size() > 1)
                    {
                        String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_42, new String[] { type, sourceService.getName(), label });
                        String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
                        logger.error(duplicatesError);

                        // Every duplicate is logged, but only the first five go into the summary
                        // text. The sixth adds EnvironmentMapBase_37 once, e.g. 8 duplicates give
                        // 5 details plus one note.
                        if (++oneToManyErrorCount < 6)
                        {
                            oneToManyErrors += (duplicateInfo);
                        }
                        else if (oneToManyErrorCount == 6)  // only generate this message for first occurrence
                        {
                            oneToManyErrors += (Messages.EnvironmentMapBase_37);
                        }
                    }
                    else
                    {
                        destinationService = destinationServices.get(0);
                    }
                }

                if (destinationService != null)
                {
                    // we found a source service with label [name] that matches a destination service with the same label and service type
                    if (matchedLabels.containsKey(type + ":" + label))
                    { // report the error.  (In either destination or source, but not both srcs and destns, since we'd have no match above)
                        if (matchedLabels.get(type + ":" + label) == Boolean.FALSE)
                        {
                            String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_43, new String[] { type, destinationService.getName(), label });
                            String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_29, duplicateInfo);
                            logger.error(duplicatesError);

                            if (++manyToOneErrorCount < 6)
                            {
                                manyToOneErrors += (duplicateInfo);
                            }
                            else if (manyToOneErrorCount == 6)  // only generate this message for first occurrence
                            {
                                manyToOneErrors += (Messages.EnvironmentMapBase_37);
                            }

                            // store the service name to prevent for future retries, in case we hit this destination service again
                            matchedLabels.put(type + ":" + label, Boolean.TRUE);
                            matchedDestNames.put(type + ":" + destinationService.getName(), Boolean.TRUE);
                        }
                        // else, do nothing - we've already reported the problem earlier
                    }
                    else
                    {
                        // haven't matched this source previously to another destination or vice versa
                        serviceMatches.add(new ServicePair(sourceService, destinationService));
                        info = "Matched source service with label [Name]: " + sourceService.getLabel() + " [" + sourceService.getName() + "]";
                        logger.info(info);
                        // Removing the source through the iterator keeps it out of pass 2 and out
                        // of the unmatched list.
                        itService.remove();
                        // store this pair of service labels, in case we try this destination service or source service again (duplicate labels)
                        matchedLabels.put(type + ":" + label, Boolean.FALSE);
                        // store this pair of service names, in case we try this destination service or source service again (duplicate names)
                        matchedSrcNames.add(type + ":" + sourceService.getName());
                        matchedDestNames.put(type + ":" + destinationService.getName(), Boolean.FALSE);
                    }
                }
            }
        }
        logger.info("");

        // Next, find remaining source services that match their names but not possibly  their labels
        itService = sourceHashMap.iterator();
        // Pass 2: only sources left unmatched by label take part.
        while (itService.hasNext())
        {
            // take every source service, and try to match it by service name (composite) and its service type
            Service sourceService = itService.next();
            String type = sourceService.getType();
            String srcName = sourceService.getName();
            String destName = "";

            Service destinationService = destHashMap.getServiceBasedOnTypeAndName(type, srcName);
            if (destinationService != null)
            {   
                destName = destinationService.getName();

                // This source name was already matched in pass 1. There is no once-only flag for
                // source names, so this is reported every time it is met.
                if (matchedSrcNames.contains(type + ":" + srcName))
                {
                    String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_44, new String[] { type, srcName, destName });
                    String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_29, duplicateInfo);
                    logger.error(duplicatesError);

                    if (++manyToOneErrorCount < 6)
                    {
                        manyToOneErrors += (duplicateInfo);
                    }
                    else if (manyToOneErrorCount == 6)  // only generate this message for first occurrence
                    {
                        manyToOneErrors += (Messages.EnvironmentMapBase_37);
                    }
                }

                // The destination is already paired. As with labels, FALSE means not yet reported,
                // and TRUE stops repeat reports.
                if (matchedDestNames.containsKey(type + ":" + destName))
                { // report the error.  (In either destination or source, but not both srcs and destns, since we'd have no match above)
                    if (matchedDestNames.get(type + ":" + destName) == Boolean.FALSE)
                    {
                        String duplicateInfo = NLS.bind(Messages.EnvironmentMapBase_44, new String[] { type, srcName, destName });
                        String duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, duplicateInfo);
                        logger.error(duplicatesError);

                        if (++oneToManyErrorCount < 6)
                        {
                            oneToManyErrors += (duplicateInfo);
                        }
                        else if (oneToManyErrorCount == 6)  // only generate this message for first occurrence
                        {
                            oneToManyErrors += (Messages.EnvironmentMapBase_37);
                        }

                        // store the service name to prevent for future retries, in case we hit this destination service again
                        matchedDestNames.put(type + ":" + destName, Boolean.TRUE);
                    }
                    // else, do nothing - we've already reported the problem earlier
                }
                else
                {
                    // haven't matched this source or destination previously to another destination or vice versa
                    serviceMatches.add(new ServicePair(sourceService, destinationService));
                    info = "Matched source service with name [label]: " + srcName + " [" + sourceService.getLabel() + "]";
                    logger.info(info);
                    // Removing the source here leaves only sources with no match for the final
                    // pass.
                    itService.remove();

                    // store the service names to prevent future retries, in case we hit this destination service again 
                    matchedSrcNames.add(type + ":" + srcName);
                    matchedDestNames.put(type + ":" + destName, Boolean.FALSE);
                }
            } // else do nothing
        }
        logger.info("");




        // Build unmatched destination entries for all remaining Source Services

        int index = 0;
        // Pass 3: index counts unmatched sources and inserts them at the front of serviceMatches.
        // writeFile sorts all pairs again, so the order matters only within serviceMatches.
        itService = sourceHashMap.iterator();
        while (itService.hasNext())
        {
            Service sourceService = itService.next();
            // Gives the pair a non-null destination, which writeFile needs when it calls getAsXML.
            Service destinationService = sourceService.buildUnmatchedService();
            ServicePair serviceMatch = new ServicePair(sourceService, destinationService);
            serviceMatch.setUnmatched();
            serviceMatches.add(index++, serviceMatch);
            info = "No match was found for source service with name [label]: " + sourceService.getName() + " [" + sourceService.getLabel() + "]";
            logger.warn(info);
        }
       
        logger.info("");

        // write out matched services
        writeFile (smFile, serviceMatches);

        // Report Duplicates

        String duplicatesError = null; // this will be null if no duplicates detected

        // The map file is written before this point, so it exists even when duplicates are
        // reported. One-to-many text comes first, then many-to-one, then EnvironmentMapBase_38.
        if (oneToManyErrorCount > 0)
        {
            duplicatesError = NLS.bind(Messages.EnvironmentMapBase_28, oneToManyErrors);
            if (manyToOneErrorCount > 0)
            {
                duplicatesError += (NLS.bind(Messages.EnvironmentMapBase_29, manyToOneErrors) );
            }
            duplicatesError += (Messages.EnvironmentMapBase_38);
        }
        else if (manyToOneErrorCount > 0)
        {
            duplicatesError = NLS.bind(Messages.EnvironmentMapBase_29, manyToOneErrors);
            duplicatesError += (Messages.EnvironmentMapBase_38);
        }

        if (duplicatesError == null)
        {
            // With no duplicates the last count is the number of unmatched sources. Otherwise it
            // is the total number of duplicate errors.
            return new MapData.MapCreateStatus(null, numSourceServices, index);
        }
        else
        {
            return new MapData.MapCreateStatus(duplicatesError, numSourceServices, oneToManyErrorCount + manyToOneErrorCount);
        }
        
    } // END method createSMFile

    /**
     * Writes every pair as a MapItem inside DataMap/List. Pairs are ordered by ServicePair's
     * natural ordering, and pairs that compare equal collapse into one entry.
     */
    public void writeFile (String smFile, Vector<ServicePair> servicePairs) throws AbortOperationException
    {
        // Line endings follow the platform, while the content is always written as UTF-8 to match
        // the header.
        final String newLine = System.getProperty("line.separator");

        StringBuffer sb = new StringBuffer();

        // Header
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
        sb.append("<DataMap version=\"1\" type=\"Service\">" + newLine);
        sb.append("\t<List>" + newLine);

        // Sort the matches
        TreeSet<ServicePair> treeServiceMatches = new TreeSet<ServicePair>();

        Iterator<ServicePair> itMatchedServices = servicePairs.iterator();
        while (itMatchedServices.hasNext())
        {
            ServicePair serviceMatch = itMatchedServices.next();
            treeServiceMatches.add(serviceMatch);
        }

        // Write mapitem maps
        Iterator<ServicePair> matchedServices = treeServiceMatches.iterator();
        while (matchedServices.hasNext())
        {
            ServicePair match = matchedServices.next();
            Service source = match.getSource();
            Service destination = match.getDestination();

            String xmlSource = source.getAsXML("Source", 3, false);
            String xmlDestination = destination.getAsXML("Destination", 3, false);

            String label = source.getLabel();
            if (label == null)
            {
                label = "";
            }
            String xmlServiceMap = ("\t\t<MapItem type=\"" + source.getType() + "\">" + newLine + xmlSource + xmlDestination + "\t\t</MapItem>" + newLine);
            sb.append(xmlServiceMap);
        }

        sb.append("\t</List>" + newLine);
        sb.append("</DataMap>" + newLine);

        // Write the SM file to disk

        String pmFileContents = sb.toString();

        Writer writer = null;
        BufferedWriter out;
        String msg = NLS.bind(Messages.PMFileCreator_43, smFile);

        try
        {
            // Replaces any existing file. Any IOException is logged and rethrown as
            // AbortOperationException carrying the PMFileCreator_43 message.
            writer = new OutputStreamWriter(new FileOutputStream(smFile), "UTF-8");
            out = new BufferedWriter(writer);
            out.write(pmFileContents);
            out.close();
        }
        catch (IOException e)
        {
        	logger.error(msg);
            throw new AbortOperationException(msg, e);
        }
        finally
        {
            Util.closeQuietly(writer);
        }
    }
    
}
