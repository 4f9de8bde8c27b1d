/*
 * Summarizes an object store half-map XML file as counts: how many object store items it holds and
 * how many of them carry a non-empty label, the same two counts for the storage policy and storage
 * area entries beneath them, and the file's modification time. The path-based constructor finds
 * the file beside an environment configuration file and first asks that configuration to fill in a
 * stored summary. It re-reads the XML only when the base class reports that summary absent or
 * changed. getDataFromHalfMap builds a fresh summary from the file with XPath, and setSummary
 * copies it field by field into this object.
 */
package com.fentanix.deployment.common;

import java.io.File;
import java.util.Date;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ObjectStoreHalfMapFileSummary extends HalfMapFileSummary
{
    /**
     * Number of StoragePolicyItem and StorageAreaItem elements, summed over every object store
     * item; -1 means the count could not be obtained.
     */
    protected int storagePolicyEntries = 0;
    protected int storageAreaEntries = 0;

    /**
     * Of those elements, how many carry a label attribute with at least one character; -1 on the
     * same failures.
     */
    protected int storagePolicyLabels = 0;
    protected int storageAreaLabels = 0;

    public ObjectStoreHalfMapFileSummary(String entriesString, String labelsString, String timeStampString)
    {
        super(entriesString, labelsString, timeStampString);
    }

    protected ObjectStoreHalfMapFileSummary(int entries, int labels, Date date)
    {
        super(entries, labels, date);
    }

    /*
     * Used ONLY for ObjectStore
     */
    public ObjectStoreHalfMapFileSummary(String environmentConfigPath)
    {
        // The map file sits in the same folder as the environment config: a config path of
        // cfg/env.xml gives cfg, the separator and HalfMap_ObjectStore.xml, while a bare env.xml
        // with no parent gives just HalfMap_ObjectStore.xml, relative to the working directory.
        String mapFilePath;
        File file = new File(environmentConfigPath);
        String environmentFolder = file.getParent();

        mapFilePath = (environmentFolder == null ? "" : environmentFolder + File.separator) + "HalfMap_ObjectStore.xml";
        // Set before the configuration lookup and the isPresent/hasChanged checks, so everything
        // that runs afterwards already sees the map file's path.
        filename = mapFilePath;     // necessary

        EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(environmentConfigPath);
        // Any failure while loading the configuration or copying its stored summary is swallowed,
        // so the check below still decides whether to read the file.
        try
        {
            envConfig.load(false);

            envConfig.getMapFileSummary(this);
        }
        catch (Exception e)
        {
        }

        // if not present or has changed --- re compute summary - read from file
        if (!this.isPresent() || this.hasChanged())
        {
            // Replaces every count and the time stamp with what the XML file yields now, or with
            // -1 counts and a null time stamp if reading fails.
            this.setSummary(this.getDataFromHalfMap(mapFilePath));
        }
    }

    /**
     * The two strings are parsed independently, so one bad value leaves the other intact: "12" and
     * "x" give 12 entries and -1 labels, and a null string also gives -1.
     */
    void setStoragePolicySummary(String entriesString, String labelsString)
    {
        // Values that cannot be parsed are stored as -1
        try
        {
            this.storagePolicyEntries = Integer.parseInt(entriesString);
        }
        catch (Exception e)
        {
            this.storagePolicyEntries = -1;
        }
        try
        {
            this.storagePolicyLabels = Integer.parseInt(labelsString);
        }
        catch (Exception e)
        {
            this.storagePolicyLabels = -1;
        }
    }

    /**
     * Same parsing rule as setStoragePolicySummary, applied to the storage area pair.
     */
    void setStorageAreaSummary(String entriesString, String labelsString)
    {
        // Values that cannot be parsed are stored as -1
        try
        {
            this.storageAreaEntries = Integer.parseInt(entriesString);
        }
        catch (Exception e)
        {
            this.storageAreaEntries = -1;
        }
        try
        {
            this.storageAreaLabels = Integer.parseInt(labelsString);
        }
        catch (Exception e)
        {
            this.storageAreaLabels = -1;
        }
    }

    public int getStoragePolicyEntries()
    {
        return storagePolicyEntries;
    }

    public void setStoragePolicyEntries(int entries)
    {
        storagePolicyEntries = entries;
    }

    public int getStoragePolicyLabels()
    {
        return storagePolicyLabels;
    }

    public void setStoragePolicyLabels(int labels)
    {
        storagePolicyLabels = labels;
    }

    public int getStorageAreaEntries()
    {
        return storageAreaEntries;
    }

    public void setStorageAreaEntries(int entries)
    {
        storageAreaEntries = entries;
    }

    public int getStorageAreaLabels()
    {
        return storageAreaLabels;
    }

    public void setStorageAreaLabels(int labels)
    {
        storageAreaLabels = labels;
    }

    /*
     * Load the metrics and summary information from the xml file specifed.
     * If loading fails, a summary with all counts set to -1 and no
     * time stamp is returned.
     */

    @Override
    protected HalfMapFileSummary getDataFromHalfMap(String objectStoreHalfMap)
    {
        // One loaded document is queried by three XPath expressions that all reuse nodeItems, so
        // each pair of counts must be taken before the next evaluation overwrites the list.
        NodeList nodeItems;
        ObjectStoreHalfMapFileSummary mapFileSummary = null;

        try
        {
            // A missing file raises an exception here and so takes the error path below instead of
            // producing zero counts.
            Util.checkFileExists(objectStoreHalfMap, "", "HalfMap_ObjectStore.xml Data File not found: ");

            // The document is loaded with the object store schema resource from this package, and
            // any exception thrown while loading also ends in the error summary.
            Document doc = XPathUtil.loadXMLDocFromFile(objectStoreHalfMap,
                                                        "com.fentanix.deployment.common",
                                                        "res/HalfMap_ObjectStore.xsd"
                                                        );
            // Parse the entire object store Tree
            XPathExpression exp = XPathUtil.compileExpStatic("/HalfMap/List/Item");
            nodeItems = (NodeList) exp.evaluate( doc, XPathConstants.NODESET );
            int numObjectStores = nodeItems.getLength();

            int numObjectStoreLabels = labelCount( nodeItems );

            // Parse and summarize the storage Policy
            exp = XPathUtil.compileExpStatic("/HalfMap/List/Item/StoragePolicyList/StoragePolicyItem");
            nodeItems = (NodeList) exp.evaluate( doc, XPathConstants.NODESET );

            // The path runs through every Item, so these are totals over all object stores: two
            // items holding three and one policies give 4 entries.
            int storagePolicyEntries = nodeItems.getLength();
            int storagePolicyLabels = labelCount( nodeItems );

            // Parse and summarize the storage Area
            exp = XPathUtil.compileExpStatic("/HalfMap/List/Item/StorageAreaList/StorageAreaItem");
            nodeItems = (NodeList) exp.evaluate( doc, XPathConstants.NODESET );

            int storageAreaEntries = nodeItems.getLength();
            int storageAreaLabels = labelCount( nodeItems );

            File file = new File(objectStoreHalfMap);
            // The summary's time stamp is the file's last-modified time, not the time it was read.
            long modifiedTime = file.lastModified();
            Date date = new Date(modifiedTime);

            mapFileSummary = new ObjectStoreHalfMapFileSummary(
                                    numObjectStores, numObjectStoreLabels, date);

            mapFileSummary.setStoragePolicyEntries(storagePolicyEntries);
            mapFileSummary.setStoragePolicyLabels(storagePolicyLabels);
            mapFileSummary.setStorageAreaEntries(storageAreaEntries);
            mapFileSummary.setStorageAreaLabels( storageAreaLabels );
            // Only a successful read sets this flag; the error summary below leaves it at the new
            // object's initial value.
            mapFileSummary.readFromFile = true;
        }
        catch (Exception e)
        {
            // log the failure and return an error summary
            logger.error(e);

            // The protected constructor fills only entries, labels and the date, so the four
            // subclass counts are set to -1 one by one.
            mapFileSummary = new ObjectStoreHalfMapFileSummary(-1, -1, null);
            mapFileSummary.setStoragePolicyEntries(-1);
            mapFileSummary.setStoragePolicyLabels(-1);
            mapFileSummary.setStorageAreaEntries(-1);
            mapFileSummary.setStorageAreaLabels(-1);
        }

        return mapFileSummary;
    }

    /**
     * Counts nodes whose label attribute is present and has at least one character; nodes without
     * attributes are skipped. For three items with label="a", label="" and no label, the result is
     * 1.
     */
    private int labelCount( NodeList nodeItems )
    {
        int numItems = 0;
        int numLabels = 0;

        int numItemsLength = nodeItems.getLength();
        for (numItems=0; (numItems < numItemsLength); numItems++)
        {
            Node nodeItem = nodeItems.item(numItems);
            NamedNodeMap map = nodeItem.getAttributes();
            if (map != null)
            {
                Node nodeLabel = map.getNamedItem("label");
                if (nodeLabel != null)
                {
                    String labelContent = nodeLabel.getTextContent();
                    if ((labelContent!=null) & (labelContent.length()>0))
                    {
                        numLabels++;
                    }
                }
            }
        }
        return numLabels;
    }

    public String getStoragePolicySummary()
    {
        // Passes the counts, including any -1 from a failed read, unchanged to the base class's
        // getDescription.
        return getDescription(getStoragePolicyEntries(), getStoragePolicyLabels());
    }

    public String getStorageAreaSummary()
    {
        return getDescription(getStorageAreaEntries(), getStorageAreaLabels());
    }

    @Override
    public String getMapType()
    {
        return "ObjectStore";
    }

    @Override
    protected void setSummary(HalfMapFileSummary osHalfMapFileSummary)
    {
        // The cast assumes the argument is an ObjectStoreHalfMapFileSummary; any other
        // HalfMapFileSummary subclass raises ClassCastException here.
        ObjectStoreHalfMapFileSummary summary = (ObjectStoreHalfMapFileSummary) osHalfMapFileSummary;
        this.readFromFile = summary.readFromFile;

        // Counts, the read flag and the time stamp are copied, but filename is not, so this object
        // keeps the path it was built with.
        this.entries = summary.getEntries();
        this.labels = summary.getLabels();

        this.storagePolicyEntries = summary.getStoragePolicyEntries();
        this.storagePolicyLabels = summary.getStoragePolicyLabels();

        this.storageAreaEntries = summary.getStorageAreaEntries();
        this.storageAreaLabels = summary.getStorageAreaLabels();

        this.timeStamp = summary.getTimeStamp();
    }
}
