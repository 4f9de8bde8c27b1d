package com.fentanix.deployment.common;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.osgi.util.NLS;

/**
 * The abstract HalfMapFileSummary class represents a summary of a half map
 */
public abstract class HalfMapFileSummary
    extends MapFileSummary
{
    /**
     * the number of labels in this half map
     */
    protected int labels;

    /**
     * HalfMapFileSummary constructor
     * 
     * @param aEntries
     *            number of entries in integer or string format
     * @param aLabels
     *            number of labels in integer or string format
     * @param timeStampStr
     *            timestamp string
     */
    protected HalfMapFileSummary(String aEntries, String aLabels, String timeStampStr)
    {
        setSummary(aEntries, aLabels, timeStampStr);
    }

    /**
     * HalfMapFileSummary constructor
     * 
     * @param numEntries
     *            number of entries
     * @param numLabels
     *            number of labels
     * @param aTimeStamp
     *            timestamp
     */
    protected HalfMapFileSummary(int numEntries, int numLabels, Date aTimeStamp)
    {
        super();
        this.entries = numEntries;
        this.labels = numLabels;
        this.timeStamp = aTimeStamp;
    }

    /**
     * Default constructor
     */
    protected HalfMapFileSummary()
    {
        super();
    }

    /**
     * Retrieves data from the HalfMapFileSummary of the same type
     * 
     * @param environmentConfigFileName
     *            the name of the environment configuration file with the directories, including the
     *            default ones, where to look for the half map files with the source data
     * @return the HalfMapFileSummary of the same type, or <code>null</code> if one cannot be found
     */
    protected abstract HalfMapFileSummary getDataFromHalfMap(String environmentConfigFileName);

    /**
     * Create and return a HalfMapFileSummary of the specified type
     * 
     * @param environmentConfigFileName
     *            the name of the environment configuration file with the directories, including the
     *            default ones, where to look for the half map files with the source data
     * @param mapType
     *            one of the map data types
     * @return a HalfMapFileSummary object of mapType, or <code>null</code> for an unknown type
     */
    static public HalfMapFileSummary create(String environmentConfigFileName, String mapType)
    {
        if (mapType.equals("ObjectStore"))
        {
            return new ObjectStoreHalfMapFileSummary(environmentConfigFileName);
        }
        else if (mapType.equals("Principal"))
        {
            return new PrincipalHalfMapFileSummary(environmentConfigFileName);
        }
        else if (mapType.equals("Service"))
        {
            return new ServiceHalfMapFileSummary(environmentConfigFileName);
        }
        return null;
    }

    /**
     * Assign values from a HalfMapFileSummary object of the full type
     * 
     * @param summary
     *            the object of the same type
     */
    abstract protected void setSummary(HalfMapFileSummary summary);

    /**
     * Returns the user readable summary of the HalfMapFileSummary
     */
    @Override
    public String getDescription()
    {
        return getDescription(getEntries(), getLabels());
    }

    /**
     * Constructs user readable summary using passed in parameters
     * 
     * @param aEntries
     *            number of entries
     * @param aLabels
     *            number of labels
     * @return the summary text, or an empty string if both counts are unknown
     */
    public String getDescription(int aEntries, int aLabels)
    {
        // check for summary string obtained form the load failing, return
        // empty string.
        if (aEntries == -1 && aLabels == -1)
            return "";
        Date timeAndDate = getTimeStamp();
        String date = DateFormat.getDateInstance().format(timeAndDate);
        String time = DateFormat.getTimeInstance().format(timeAndDate);
        return NLS.bind(Messages.MapFileSummary_5, new String[] {
            aEntries == 0 ? Messages.MapFileSummary_10 : Integer.toString(aEntries), // entries/of
                                                                                     // #
            aEntries == 1 ? Messages.MapFileSummary_7 : Messages.MapFileSummary_6, // entry/entries
            aLabels == 0 ? Messages.MapFileSummary_10 : Integer.toString(aLabels), // labels/of #
            aLabels == 1 ? Messages.MapFileSummary_9 : Messages.MapFileSummary_8, // label/labels
            date,
            time });
    }

    /**
     * Return the number of labels
     * 
     * @return number of labels
     */
    public int getLabels()
    {
        return labels;
    }

    /**
     * Sets the number of labels
     * 
     * @param numLabels
     *            the number of labels
     */
    public void setLabels(int numLabels)
    {
        labels = numLabels;
    }

    /**
     * Sets the attributes of the summary from the values of the strings. When string contains non
     * numeric characters an assigned value of -1 is used indicating an unknown but present value.
     * 
     * @param entryString
     *            number of entries in string format
     * @param labelString
     *            number of labels in string format
     * @param timeStampStr
     *            the timestamp string
     */
    void setSummary(String entryString, String labelString, String timeStampStr)
    {
        // parse entries/labels string to counts.
        try
        {
            entries = Integer.parseInt(entryString);
        }
        catch (Exception e)
        {
            entries = -1;
        }
        try
        {
            labels = Integer.parseInt(labelString);
        }
        catch (Exception e)
        {
            labels = -1;
        }

        // parse timestamp
        Date date = null;
        try
        {
            date = SDF.parse(timeStampStr);
        }
        catch (Exception e)
        {
            date = new Date(0, 1, 1);
        }
        timeStamp = date;
    }
}
