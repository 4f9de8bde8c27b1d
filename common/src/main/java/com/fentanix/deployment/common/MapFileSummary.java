package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is the base class for all summary files in FileNet.
 * It defines utility methods to help derived classes work with Summary information.
 */
public abstract class MapFileSummary {
	
	/**
	 * Date format to be used for all time format
	 */
    public static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zz");
	
    /**
     * Used for file date to date comparison as an acceptable difference between two dates
     */
    public static long DELTA = 1000L;
	
	protected int entries;
	
	protected Date timeStamp;

	protected String mapType;

	protected boolean readFromFile = false;
	
	protected static BaseLogger logger = BaseLogger.getBaseLogger(MapFileSummary.class, SubSystem.FDM);
 
	/**
	 * @return true if summary properties have been processed from an existing file. 
	 */
	public boolean readFromFile() {
		return readFromFile;
	}
	
	/**
	 * @return the absolute path of the file being summarized
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Used by derived classes to save location (absolute path) of the summary.
	 * @param filename the absolute path of the summary.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	protected String filename;
	
	/**
	 * Test if the lastModified date of the file differs from timeStamp
	 * by more than DELTA.
	 * @return true if file has changed since last processed by Summary
	 */
	public boolean hasChanged() {
		
		// No recorded timestamp means the summary was never read, so callers should treat the file
		// as changed and reprocess it.
		if (timeStamp == null) return true;
		
		// The filename must be set before this point whenever a timestamp exists, because new
		// File(null) throws NullPointerException.
		File file = new File(filename);
		
		final long fileLastModifiedTime = file.lastModified();
		final long myRecordOfLastModifiedTime = timeStamp.getTime();
		// A change is only reported when the file time and the stored time differ by more than
		// DELTA in either direction. With DELTA at 1000 ms, a difference of 900 ms counts as
		// unchanged and 1001 ms counts as changed. File.lastModified returns 0 for a missing file,
		// so a missing file normally shows as changed.
		final boolean changed = Math.abs(fileLastModifiedTime - myRecordOfLastModifiedTime) > DELTA;
		
		String debugMessage = 
			"fileLastModified Time: " + new Date(fileLastModifiedTime) + 
			"\nmyKnown Modified Time: " + timeStamp +
		    "\n" + filename + " has changed: " + changed;
		logger.debug(debugMessage);
		
		return changed;
	}

	/**
	 * @return a description appropriate for presenting in a User Interface.
	 */
	public abstract String getDescription();

	/**
	 * @return the MapType used in this summary.
	 */
	public abstract String getMapType();

	/**
	 * @return the number of entries in the summary, or -1 if the file
	 * could not be read.
	 */
	public int getEntries() {
		return entries;
	}

	public void setEntries(int entries) {
		this.entries = entries;
	}

	/** 
	 * @return the timeStamp, the datetime value (lastModified) of the file as recorded
	 * by the OS the last time this summary was read.
	 */
	public Date getTimeStamp() {
		return timeStamp;
	}
	
	/**
	 * @return the formatted value of the getTimeStamp method, or the empty string
	 * "" if there is none.
	 */
	public String getTimeStampString() {
		
		// Callers get "" rather than null when no timestamp has been recorded.
		if (timeStamp == null) return "";
		
		return SDF.format(timeStamp);
	}

	/**
	 * @param lastModified Used to store the last lastModified of the file at
	 * the time it was read.
	 */
	public void setTimeStamp(Date lastModified) {
		this.timeStamp = lastModified;
	}

	/**
	 * @return false, if the file could not be read to generate the summary.
	 */
	public boolean isPresent() {
		// -1 is the only marker for an unreadable file. Any other count, including 0, counts as
		// present.
		if (this.entries == -1)
			return false;
		
		return true;
	}
}
