package com.fentanix.deployment.common;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.osgi.util.NLS;

/**   
 * Class for data map file summary information. 
 */

public abstract class DataMapFileSummary extends MapFileSummary
{
	
	/**
	 * Count of unmapped entries; setSummary stores -1 here when the text is not an integer.
	 */
	protected int unmapped;
	
	/**
	 * DataMapFileSummary constructor extracting map summary data from a string.
	 * @param entriesString String providing the number of entries in the map.
	 * @param unmappedString String providing the number of unmapped entries in the map.
	 * @param timeStampString String providing the map time stamp.
	 * @see MapFileSummary#MapFileSummary
	 */

	protected DataMapFileSummary(String entriesString, String unmappedString, String timeStampString)
	{
		// Parsing goes through setSummary, so an unreadable count becomes -1 and an unreadable
		// time stamp becomes a fixed fallback date; no exception is thrown.
		setSummary(entriesString, unmappedString, timeStampString);
	}

	/**
	 * DataMapFileSummary constructor.
	 * @param entries The number of entries in the map.
	 * @param unmapped The number of unmapped entries in the map.
	 * @param date The DataMap file time stamp.
	 * @see MapFileSummary#MapFileSummary
	 */

	protected DataMapFileSummary(int entries, int unmapped, Date date)
	{
		this.entries = entries;
		this.unmapped = unmapped;
		this.timeStamp = date;
	}
	
	/**
	 * Default DataMapFileSummary constructor.
	 */

	protected DataMapFileSummary()
	{
	}
	
	/**
	 * Creates a DataMapFileSummary from a data map file.
	 * @param pairConfigFilename The name of the pair configuration file.
	 */

	protected abstract DataMapFileSummary getDataFromDataMap(String pairConfigFilename);
	
	/**
	 * Fetches the summary data description.
	 * @return The summary data description.
	 */

	@Override
	public String getDescription()
	{
		return getDescription(getEntries(), getUnmapped());
	}
	
	/**
	 * Builds the summary data description.
	 * @param entries The number of entries in the map.
	 * @param unmapped The number of unmapped entries in the map.
	 * @return The description of the summary data.
	 */

	public String getDescription(int entries, int unmapped)
	{
		// Format message using current locale
		// "5" / "1" Fields mapped; 3 Unmapped. Completed 01/01/2007 $TIME$
		// "No" / "1" Fields mapped; No unmapped. Completed 01/01/2007 $TIME$
		
		if (entries == -1 && unmapped == -1)
			return ""; // $NON-NLS-1$
		// Reached unless both counts are -1; a single -1 is still formatted as a number. Date and
		// time are formatted separately with the default locale's default styles.
		Date date = getTimeStamp();
		String dateStamp = DateFormat.getDateInstance().format(date);
		String timeStamp = DateFormat.getTimeInstance().format(date);
		// Argument order: entry count (or a word for zero), a singular word when exactly one entry
		// else plural, unmapped count (or a word for zero), its matching word, date, time.
		String descMessage = NLS.bind(Messages.MapFileSummary_5, new String[]{ entries == 0 ? Messages.MapFileSummary_10 : Integer.toString(entries), entries == 1 ? Messages.MapFileSummary_7 : Messages.MapFileSummary_6,
				unmapped == 0 ? Messages.MapFileSummary_12 : Integer.toString(unmapped), unmapped == 0 ? Messages.MapFileSummary_13 : Messages.MapFileSummary_11,
				dateStamp, timeStamp });
		return descMessage;
	}
	
	/**
	 * Fetches the number of unmapped items.
	 * @return The number of unmapped items.
	 */

	public int getUnmapped()
	{
		return unmapped;
	}
	
	/**
	 * Sets the number of unmapped items.
	 * @param unmapped The number of unmapped items.
	 */

	public void setUnmapped(int unmapped)
	{
		this.unmapped = unmapped;
	}

	/**
	 * Creates a summary of a data map file
	 * @param pairConfigFilename The name of the pair configuration file.
	 * @param mapType The type of map this summary is for.
	 * @return The summary, or null if the map type is unknown.
	 */
	 
	public static DataMapFileSummary create(String pairConfigFilename, String mapType)
	{
		// mapType must not be null. Matching is exact and case-sensitive, and any other value
		// returns null.
		if (mapType.equals("ObjectStore")) //$NON-NLS-1$
		{
			return new ObjectStoreDataMapFileSummary(pairConfigFilename);
		}
		else if (mapType.equals("Principal")) //$NON-NLS-1$
		{
			return new PrincipalDataMapFileSummary(pairConfigFilename);
		}
		else if (mapType.equals("Service")) //$NON-NLS-1$
		{
			return new ServiceDataMapFileSummary(pairConfigFilename);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Extracts summary data from a data map file.
	 * @param entriesString A string with the number of entries in the map file. May contain non-numeric data if the map has not been run, was aborted
	 * or was involved in an error. 
	 * @param unmappedString A string with the number of unmapped items in the map file. May contain non-numeric data if the map has not been run, was aborted
	 * or was involved in an error. 
	 * @param timeStampString A string with the time stamp found in the data map file.
	 */
	void setSummary(String entriesString, String unmappedString, String timeStampString)
	{
		try
		{
			// Text such as "12" gives 12; null, blank or non-numeric text gives -1.
			entries = Integer.parseInt(entriesString);
		}
		catch (Exception e)
		{
			entries = -1;
		}
		try
		{
			unmapped = Integer.parseInt(unmappedString);
		}
		catch (Exception e)
		{
			unmapped = -1;
		}
		Date date = null;
		try
		{
			date = SDF.parse(timeStampString);
		}
		catch (Exception e)
		{
			// Fallback when the time stamp does not parse. Date(int,int,int) counts years from
			// 1900 and months from zero, so this is February 1, 1900.
			date = new Date(0, 1, 1);
		}
		timeStamp = date;
	}

	/**
	 * Sets the DataMapFileSummary from another DataMapFileSummary.
	 * @param mapFileSummary A DataMapFileSummary.
	 */
	 
	abstract protected void setSummary(DataMapFileSummary mapFileSummary);
}
