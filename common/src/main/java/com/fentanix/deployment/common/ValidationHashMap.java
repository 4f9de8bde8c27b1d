/*
 * Accumulates the outcome of a validation run and writes it out as an XML report. Callers pass
 * each validated item to updateValidationInfo. That call raises the success, warning and failure
 * counters and updates the per-class maps for object, create, update, skip and estimated-size
 * counts. A separate per-class, per-property size map is supplied through setClassSizeInfoMap, and
 * the static merge helpers can combine such maps. writeXML then appends the report to a file in
 * this order: a header with the run settings, status and totals, per-class statistics, size
 * breakdowns by class and by data type, the contents of a temporary item file, and the closing
 * tags. The validation type fixed at construction picks the XSL name and the writer, and decides
 * whether creates, updates, skips and sizes are counted.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;

/**
 * No member is synchronized; the counters and maps are plain fields updated in place by
 * updateValidationInfo and read by the writers.
 */
public class ValidationHashMap
{
	/**
	 * Shared by all instances; only writeObjectsXML logs, to report a missing temporary file and
	 * each file it deletes.
	 */
	private static BaseLogger logger = BaseLogger.getBaseLogger(ValidationHashMap.class, SubSystem.FDM);
	
	/**
	 * Set only by the constructor. PE selects its own stylesheet in getXSLFile and stops
	 * updateValidationInfo before the create/update/skip and size counting; writeXML sends CE to
	 * writeCEXML and every other value to writePEXML.
	 */
	private DeploymentConstants.VALIDATION_TYPE validationType = null;
	
	public DeploymentConstants.VALIDATION_TYPE getValidationType()
	{
		return this.validationType;
	}
	
	/**
	 * Item ID to flag, kept in insertion order. The constructor creates it, yet the accessors
	 * below still treat null as an empty map.
	 */
	protected LinkedHashMap<String, Boolean> validationMap = null;
	
	// Class name to number of objects map.
	protected LinkedHashMap<String, Integer> numObjectsByClassMap = new LinkedHashMap<String, Integer>();
	
	// Class name to number of object creates map.
	protected LinkedHashMap<String, Integer> numObjCreatesByClassMap = new LinkedHashMap<String, Integer>();
	
	// Class name to number of object updates map.
	protected LinkedHashMap<String, Integer> numObjUpdatesByClassMap = new LinkedHashMap<String, Integer>();
	
	// Class name to number of object skips map.
	protected LinkedHashMap<String, Integer> numObjSkipsByClassMap = new LinkedHashMap<String, Integer>();
	
	// Class name to estimated size map.
	protected LinkedHashMap<String, Double> estimatedSizeByClassMap = new LinkedHashMap<String, Double>();

	/**
	 * Counters fed by updateValidationInfo. A WARNING item raises both numWarnings and
	 * numSuccesses, so numSuccesses + numFailures counts each item once; e.g. 3 successes, 2
	 * warnings and 1 failure leave 5, 2 and 1.
	 */
	protected Long numSuccesses = 0L;
	protected Long numWarnings = 0L;
	protected Long numFailures = 0L;
	
	/**
	 * True once updateValidationInfo has seen at least one non-null item, since every such item
	 * raises at least one of the three counters.
	 */
	public boolean wereAnyItemsProcessed()
	{
		if (numSuccesses + numWarnings + numFailures > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/* Map of CE class names to PropertySizeInfo maps. */
	protected LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> classSizeInfoMap = null;
	
	/**
	 * Returns the live map itself, so entries a caller adds here appear in the size sections of
	 * the report.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> getClassSizeInfoMap()
	{
		return this.classSizeInfoMap;
	}
	
	/**
	 * Replaces the map that both writers iterate without a null check, so it must be non-null by
	 * the time writeXML runs.
	 */
	public void setClassSizeInfoMap(LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> classSizeInfoMap)
	{
		this.classSizeInfoMap = classSizeInfoMap;
	}
	
	protected String deploymentTreeLocation = null;
	protected String environment = null;
	protected String deployDatasetFile = null;
	/**
	 * The constructor overwrites this default; getXMLHeader calls toString on it, so it must be
	 * non-null whenever a header is built.
	 */
	protected ImportOptionSet.UpdateOption importUpdateOption = ImportOptionSet.UpdateOption.UpdateIfNewer;
	protected Boolean generateDetailedReport = false;
	/**
	 * Written only by setFailuresLimit and read only when a writer builds the failureLimitReached
	 * attribute.
	 */
	protected Long failuresLimit = 0L;
	/**
	 * Report file names that getXMLHeader puts into the header; linkedFileName and
	 * basePassedAssetsFileName add their attributes only when non-null.
	 */
	protected String reportFileName = null;
	protected String linkedFileName = null;
	protected String basePassedAssetsFileName = null;
	/**
	 * Must be set whenever basePassedAssetsFileName is set, because getXMLHeader then calls
	 * toString on it.
	 */
	protected Integer passedAssetsFileNameOrdinal;
	
	/**
	 * Returns only a resource name; PE gets its own stylesheet and every other validation type
	 * shares the other one.
	 */
	public String getXSLFile()
	{
		if (validationType == DeploymentConstants.VALIDATION_TYPE.PE)
		{
			return("ChangeImpactReport4PE.xsl");
		}
		else
		{
			return("ChangeImpactReport.xsl");
		}
	}
	
	public String getDeploymentTreeLocation()
	{
		return deploymentTreeLocation;
	}
	
	public void setDeploymentTreeLocation(String treeLocation)
	{
		deploymentTreeLocation = treeLocation;
	}
	
	public String getDeployDataSetFile()
	{
		return deployDatasetFile;
	}
	
	public void setDeployDataSetFile(String fileName)
	{
		deployDatasetFile = fileName;
	}
	
	public ImportOptionSet.UpdateOption getImportUpdateOption()
	{
		return importUpdateOption;
	}
	
	public void setImportUpdateOption(ImportOptionSet.UpdateOption option)
	{
		importUpdateOption = option;
	}
	
	public boolean getGenerateDetailedReport()
	{
		return generateDetailedReport;
	}
	
	public void setGenerateDetailedReport(boolean value)
	{
		generateDetailedReport = value;
	}
	
	public void setFailuresLimit(long limitValue)
	{
		failuresLimit = limitValue;
	}
	
	public String getReportFileName()
	{
		return reportFileName;
	}
	
	public void setReportFileName(String reportFileName)
	{
		this.reportFileName = reportFileName;
	}
	
	public String getLinkedFileName()
	{
		return linkedFileName;
	}
	
	public void setLinkedFileName(String linkedFileName)
	{
		this.linkedFileName = linkedFileName;
	}
	
	public String getBasePassedAssetsFileName()
	{
		return basePassedAssetsFileName;
	}
	
	public void setBasePassedAssetsFileName(String basePassedAssetsFileName)
	{
		this.basePassedAssetsFileName = basePassedAssetsFileName;
	}
	
	public Integer getPassedAssetsFileNameOrdinal()
	{
		return passedAssetsFileNameOrdinal;
	}
	
	public void setPassedAssetsFileNameOrdinal(Integer passedAssetsFileNameOrdinal)
	{
		this.passedAssetsFileNameOrdinal = passedAssetsFileNameOrdinal;
	}
	
	/**
	 * Creates both maps, so the null guards below only matter if a subclass resets the field.
	 * environment has no setter, so the value given here is the one every header prints.
	 */
	public ValidationHashMap(String deploymentTreeLocation, String environment, String deployDatasetFile,
							 ImportOptionSet.UpdateOption importUpdateOption, boolean generateDetailedReport,
							 DeploymentConstants.VALIDATION_TYPE	aType)
	{
		validationType = aType;
		validationMap = new LinkedHashMap<String, Boolean>();
		classSizeInfoMap = new LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>>();
		this.deploymentTreeLocation = deploymentTreeLocation;
		this.environment = environment;
		this.deployDatasetFile = deployDatasetFile;
		this.importUpdateOption = importUpdateOption;
		this.generateDetailedReport = generateDetailedReport;
	}
	
	
	/**
	 * Returns the flag previously stored for itemID, or null if the ID is new. A duplicate ID
	 * overwrites the flag but, because LinkedHashMap keeps first-insertion order, neither moves
	 * the entry nor changes size().
	 */
	public Boolean addItem(String itemID, Boolean dupItemProcessed)
	{
		if (validationMap == null)
		{
			validationMap = new LinkedHashMap<String, Boolean>();
		}
		return validationMap.put(itemID, dupItemProcessed);
	}
	
	/**
	 * Null means either that the ID was never added or that null was stored for it; containsItem
	 * tells the two apart.
	 */
	public Boolean getItem(String itemID)
	{
		if (validationMap == null)
		{
			return null;
		}
		
		return validationMap.get(itemID);
	}
	
	public boolean containsItem(String itemID)
	{
		if (validationMap == null)
		{
			return false;
		}
		else
		{
			return validationMap.containsKey(itemID);
		}
	}
	
	/**
	 * Empties only the item map; the counters and per-class maps keep their values, so neither the
	 * report nor wereAnyItemsProcessed changes.
	 */
	public void clear()
	{
		if (validationMap != null)
		{
			validationMap.clear();
		}

	}
	
	/**
	 * Counts distinct item IDs, not the number of items passed to updateValidationInfo.
	 */
	public int size()
	{
		if (validationMap == null)
		{
			return 0;
		}
		
		return validationMap.size();
	}
	
	/**
	 * Warnings do not fail the run; only a positive failure count makes this false.
	 */
	public Boolean getValidationStatus()
	{
		if (numFailures == 0)
		{
			// No failures.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Warnings are already included in numSuccesses, so adding numWarnings here would count those
	 * items twice.
	 */
	public Long getTotalNumberOfObjects()
	{
		return numSuccesses + numFailures;
	}
	
	public Long getValidationFailures()
	{
		return numFailures;
	}
	
	public Long getValidationWarnings()
	{
		return numWarnings;
	}
	
	/*
	 * Updates validation info with info from item.
	 */
	public void updateValidationInfo(ValidationItem item)
	{
		// A null item changes nothing.
		if (item != null)
		{
			// Any status other than SUCCESS or WARNING, including null, falls through to the
			// failure count.
			if (item.getValidationStatus() == ValidationItem.VALIDATION_STATUS.SUCCESS)
			{
				numSuccesses++;
			}
			else if (item.getValidationStatus() == ValidationItem.VALIDATION_STATUS.WARNING)
			{
				numWarnings++;
				numSuccesses++;
			}
			else
			{
				numFailures++;
			}
			
			String itemClassName = item.getClassName();
			Integer count = this.numObjectsByClassMap.get(itemClassName);
			// Starts a class at 1 or adds 1 to its count; a null class name is a valid
			// LinkedHashMap key and is counted under null.
			this.numObjectsByClassMap.put(itemClassName, (count == null) ? new Integer(1) : (count.intValue() + 1));
			
			// For PE only the status counters and the per-class object count move; the create,
			// update, skip and size maps get no entries from this method.
			if (validationType == DeploymentConstants.VALIDATION_TYPE.PE)
			{
				// Creates/Updates/Skips are not applicable for PE
				return;
			}
			
			// Matched case-insensitively; a null or unrecognised import type adds to none of the
			// three maps, while the size below is still added.
			String itemImportType = item.getImportType();
			if (itemImportType != null)
			{
				if (itemImportType.equalsIgnoreCase("Create"))
				{
					count = this.numObjCreatesByClassMap.get(itemClassName);
					this.numObjCreatesByClassMap.put(itemClassName, (count == null) ? new Integer(1) : (count.intValue() + 1));
				}
				else if (itemImportType.equalsIgnoreCase("Update"))
				{
					count = this.numObjUpdatesByClassMap.get(itemClassName);
					this.numObjUpdatesByClassMap.put(itemClassName, (count == null) ? new Integer(1) : (count.intValue() + 1));
				}
				else if (itemImportType.equalsIgnoreCase("Skip"))
				{
					count = this.numObjSkipsByClassMap.get(itemClassName);
					this.numObjSkipsByClassMap.put(itemClassName, (count == null) ? new Integer(1) : (count.intValue() + 1));
				}
			}
			
			// Must be non-null for non-PE items because it is unboxed. Sizes add up per class;
			// e.g. items of 1200.0 and 800.0 for one class leave 2000.0.
			Double itemEstSize = item.getEstimatedSize();
			Double size = this.estimatedSizeByClassMap.get(itemClassName);
			this.estimatedSizeByClassMap.put(itemClassName, (size == null) ? itemEstSize.doubleValue() : (size.doubleValue() + itemEstSize.doubleValue()));
		}
	}
	
	/**
	 * Sums the per-class values into a Long, and an empty map gives 0; getTotalNumObjUpdates and
	 * getTotalNumObjSkips do the same for their own maps.
	 */
	public Long getTotalNumObjCreates()
	{
		Long count = 0L;
		Set<String> keySet = this.numObjCreatesByClassMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext())
		{
			count += this.numObjCreatesByClassMap.get(iter.next());
		}
		
		return count;
	}
	
	public Long getTotalNumObjUpdates()
	{
		Long count = 0L;
		Set<String> keySet = this.numObjUpdatesByClassMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext())
		{
			count += this.numObjUpdatesByClassMap.get(iter.next());
		}
		
		return count;
	}
	
	public Long getTotalNumObjSkips()
	{
		Long count = 0L;
		Set<String> keySet = this.numObjSkipsByClassMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext())
		{
			count += this.numObjSkipsByClassMap.get(iter.next());
		}
		
		return count;
	}
	
	/**
	 * Sums the per-class estimates as recorded; writeCEXML divides the result by 1000 before
	 * formatting it.
	 */
	public Double getTotalEstimatedSize()
	{
		Double size = 0.0D;
		Set<String> keySet = this.estimatedSizeByClassMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext())
		{
			size += this.estimatedSizeByClassMap.get(iter.next());
		}
		
		return size;
	}
	
	/*
	 * Starts the passed validation items XML file from the PassedAssetsReport.xsl resource.
	 */
	public void startPassedValidationXMLFile(String PassedValidationItemsFileName, boolean hasEnv) throws AbortOperationException
	{
	    String xslFileName = "PassedAssetsReport.xsl";
	    
	    // hasEnv picks which Util routine fetches the resource; only the first one is given this
	    // instance.
	    if (hasEnv)
	    {
	        Util.extractResourceFile2(this, xslFileName, PassedValidationItemsFileName);
	    }
	    else
	    {
	        Util.extractResourceFileFromCommonPackage(xslFileName, PassedValidationItemsFileName);
	    }
	}
	
	/**
	 * Builds the opening tag of mainTag, indented by numTabsForMainTag tabs, with the run settings
	 * as attributes escaped by XPathUtil.addCleanXMLText. Each appended piece begins by closing
	 * the previous value's quote. That lets optional attributes slot in, and the final append
	 * closes both the last quote and the tag.
	 */
	public String getXMLHeader(String mainTag, int numTabsForMainTag)
	{
		// The platform line separator, so line endings follow the host system.
		String newLine = System.getProperty("line.separator");
		String tabs = "";
		
		for (int i = 0; i < numTabsForMainTag; i++)
		{
			tabs += "\t";
		}
		// importUpdateOption, generateDetailedReport and passedAssetsFileNameOrdinal are converted
		// with toString and must be non-null; the plain string values go straight to
		// addCleanXMLText.
		String updateOptionString = this.importUpdateOption.toString();
		StringBuilder xmlSnippet = new StringBuilder(tabs + "<" + mainTag + " version=\"1.0\" deploymentTreeLocation=\"" + XPathUtil.addCleanXMLText(this.deploymentTreeLocation)
				+ "\" environment=\"" + XPathUtil.addCleanXMLText(this.environment) + "\" deployDataSetFile=\"" + XPathUtil.addCleanXMLText(this.deployDatasetFile)
				+ "\" importUpdateOption=\"" + XPathUtil.addCleanXMLText(updateOptionString) + "\" generateDetailedReport=\"" + XPathUtil.addCleanXMLText(generateDetailedReport.toString())
				+ "\" mainReportFile=\"" + XPathUtil.addCleanXMLText(reportFileName));
		if (linkedFileName != null)
		{
			xmlSnippet.append("\" linkedReportFileName=\"" + XPathUtil.addCleanXMLText(linkedFileName));
		}
		
		if (basePassedAssetsFileName != null)
		{
			// Takes the later of the last backslash and the last slash, so either separator style
			// works. For C:\out\passed\assets.xml this gives directory C:\out\passed, directory
			// name passed and base name assets.xml. The name must contain a separator: with none
			// the index is -1 and substring(0, -1) throws.
			int indexOfFinalSlashes_basePassedAssetsFileName = Math.max(basePassedAssetsFileName.lastIndexOf("\\"), 
		            basePassedAssetsFileName.lastIndexOf("/"));
			String passedAssetsDirectory = basePassedAssetsFileName.substring(0, indexOfFinalSlashes_basePassedAssetsFileName);
			xmlSnippet.append("\" passedAssetsDirectory=\"" + XPathUtil.addCleanXMLText(passedAssetsDirectory));
			
			// Same search inside the directory; if it has no separator, -1 + 1 = 0 keeps the whole
			// directory string as its name.
			int indexOfFinalSlashes_passedAssetsDirectory = Math.max(passedAssetsDirectory.lastIndexOf("\\"),
		    		passedAssetsDirectory.lastIndexOf("/"));
			String passedAssetsDirectoryName = passedAssetsDirectory.substring(indexOfFinalSlashes_passedAssetsDirectory + 1);
		    xmlSnippet.append("\" passedAssetsDirectoryName=\"" + XPathUtil.addCleanXMLText(passedAssetsDirectoryName));
		    
		    
			xmlSnippet.append("\" basePassedAssetsFileName=\"" + XPathUtil.addCleanXMLText(basePassedAssetsFileName.substring(indexOfFinalSlashes_basePassedAssetsFileName + 1))
					+ "\" passedAssetsFileNameOrdinal=\"" + XPathUtil.addCleanXMLText(passedAssetsFileNameOrdinal.toString()));
		}
		// runDateTime is fetched from Util on every call, and this append also closes the last
		// attribute and the start tag.
		xmlSnippet.append("\" runDateTime=\"" + XPathUtil.addCleanXMLText(Util.getCurrentDateTime()) + "\">" + newLine);
		
		return xmlSnippet.toString();
	}

	/**
	 * Closes mainTag at the given indent and then a doc element that getXMLHeader does not open,
	 * so the matching doc start tag has to be in the file already.
	 */
	public String getXMLEnd(String mainTag, int numTabsForMainTag)
	{
		String newLine = System.getProperty("line.separator");
		String tabs = "";
		
		for (int i = 0; i < numTabsForMainTag; i++)
		{
			tabs += "\t";
		}
		
		return tabs + "</" + mainTag + ">" + newLine + "</doc>" + newLine;
	}

	// Writes xml report.
	public void writeXML(String mainTag, int numTabsForMainTag, String outputFileName, String tempValidationItemsFileName)
			throws AbortOperationException
	{
		// The stream opens in append mode, so the report lands after whatever the file already
		// holds, encoded as UTF-8.
		File outputFile = new File(outputFileName);
		BufferedWriter bufWriter = null;
		try
		{
			bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile, true), "UTF-8"));
			// Only CE goes to writeCEXML; PE and any other type use writePEXML.
			if (validationType == DeploymentConstants.VALIDATION_TYPE.CE)
			{
				writeCEXML(mainTag, numTabsForMainTag, bufWriter, tempValidationItemsFileName);
			}
			else
			{
				writePEXML(mainTag, numTabsForMainTag, bufWriter, tempValidationItemsFileName);
			}
		}
		catch (IOException e)
		{
			// Any IOException from opening or writing is rethrown as AbortOperationException, with
			// the file's absolute path in the message.
			String msg = NLS.bind(Messages.ValidationHashMap_1, outputFile.getAbsolutePath());
			throw new AbortOperationException(msg, e);
		}
		finally
		{
			// A close failure is wrapped the same way; thrown from finally, it replaces any
			// exception already propagating.
			try
			{
				if (bufWriter != null)
				{
					bufWriter.close();
				}
			}
			catch (IOException e)
			{
				// Wrap the close failure in an AbortOperationException.
				String msg = NLS.bind(Messages.ValidationHashMap_1,
						outputFile.getAbsolutePath());
				throw new AbortOperationException(msg, e);
			}
		}
	}
	
	/**
	 * Writes the report in sections, each built in a StringBuilder and flushed to writer before
	 * the next starts: summary, statistics by class, size by class, size by data type, the copied
	 * item file, and the closing tags. The end tags must come last, and the item file is deleted
	 * once copied, so this order matters.
	 */
	private void writeCEXML(String mainTag, int numTabsForMainTag, BufferedWriter writer, String tempValidationItemsFileName)
	throws IOException
	{
		String newLine = System.getProperty("line.separator");
		String tabs = "";
		
		for (int i = 0; i < numTabsForMainTag; i++)
		{
			tabs += "\t";
		}
		
		// The default is assigned before either getXMLHeader or getXMLEnd is called, so both
		// receive the same tag name.
		if (mainTag == null || mainTag.length() == 0)
		{
			// Default main tag.
			mainTag = "ImportValidationStatus";
		}
		
		StringBuilder xmlSnippet = new StringBuilder(getXMLHeader(mainTag, numTabsForMainTag));
		
		// Failures take precedence over warnings: any failure gives Failed, no failures with some
		// warnings gives Warnings, and otherwise Passed.
		if (getValidationStatus() == false)
		{
			// Reflects only whether setFailuresLimit received a positive value; numFailures is not
			// compared with it, and the default limit of 0 gives false.
			Boolean failureLimitReached = (this.failuresLimit > 0L);
			xmlSnippet.append(tabs + "\t<Status failureLimitReached=\"" + XPathUtil.addCleanXMLText(failureLimitReached.toString()) + "\">Failed</Status>" +
							  newLine);
		}
		else
		{
			if (getValidationWarnings() > 0)
			{
				xmlSnippet.append(tabs + "\t<Status>Warnings</Status>" + newLine);
			}
			else
			{
				xmlSnippet.append(tabs + "\t<Status>Passed</Status>" + newLine);
			}
		}

		// Warnings are already counted inside successes, so this total counts each item once.
		Long totalSize = getTotalNumberOfObjects();
		xmlSnippet.append(tabs + "\t<NumberOfObjects>" + XPathUtil.addCleanXMLText(totalSize.toString()) + "</NumberOfObjects>" +
						  newLine);
		
		Long numOfFailures = getValidationFailures();
		xmlSnippet.append(tabs + "\t<NumberOfFailures>" + XPathUtil.addCleanXMLText(numOfFailures.toString()) + "</NumberOfFailures>" +
						  newLine);

		Long numOfWarnings = getValidationWarnings();
		// The warnings element is left out entirely when the count is zero.
		if (numOfWarnings > 0)
		{
			xmlSnippet.append(tabs + "\t<NumberOfWarnings>" + XPathUtil.addCleanXMLText(numOfWarnings.toString()) + "</NumberOfWarnings>" +
					  		  newLine);
		}
		
		Long count;
		Double estSizeInKBytes = 0.0D;
		String strEstimatedSize;
		// The pattern is read from Messages, so size formatting follows that resource rather than
		// anything fixed here.
		DecimalFormat sizeFormat = new DecimalFormat(Messages.ValidationHashMap_0);
		
		if (validationType == DeploymentConstants.VALIDATION_TYPE.CE)
		{
			// Add the total number of object creates, updates, skips, and estimated size.
			count = getTotalNumObjCreates();
			xmlSnippet.append(tabs + "\t<NumberOfObjectCreates>" + XPathUtil.addCleanXMLText(count.toString()) + 
							  "</NumberOfObjectCreates>" + newLine);
			
			count = getTotalNumObjUpdates();
			xmlSnippet.append(tabs + "\t<NumberOfObjectUpdates>" + XPathUtil.addCleanXMLText(count.toString()) + 
							  "</NumberOfObjectUpdates>" + newLine);
			
			count = getTotalNumObjSkips();
			xmlSnippet.append(tabs + "\t<NumberOfObjectSkips>" + XPathUtil.addCleanXMLText(count.toString()) + 
							  "</NumberOfObjectSkips>" + newLine);
			
			// Divides the summed estimate by 1000 before formatting; e.g. a total of 2500.0 is
			// formatted from 2.5.
			estSizeInKBytes = this.getTotalEstimatedSize() / 1000.0D;
			strEstimatedSize = sizeFormat.format(estSizeInKBytes);
			xmlSnippet.append(tabs + "\t<TotalEstimatedSize>" + XPathUtil.addCleanXMLText(strEstimatedSize) + 
					  "</TotalEstimatedSize>" + newLine);
		}

		// Flushes the summary so the builder can be replaced for the per-class section.
		writer.write(xmlSnippet.toString());
		
		xmlSnippet = new StringBuilder(tabs + "\t<StatisticsByClass>" + newLine);
		// Classes appear in the order updateValidationInfo first saw them, since the map is a
		// LinkedHashMap.
		Set<String> keySet = this.numObjectsByClassMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			xmlSnippet.append(tabs + "\t\t<Class name=\"" + key + "\">" + newLine);
			
			Integer value = this.numObjectsByClassMap.get(key);
			if (value == null)
			{
				value = 0;
			}
			
			xmlSnippet.append(tabs + "\t\t\t<Count>" + XPathUtil.addCleanXMLText(value.toString()) + "</Count>" + newLine);
			
			if (validationType == DeploymentConstants.VALIDATION_TYPE.CE)
			{
				// Add the number of object creates.
				value = this.numObjCreatesByClassMap.get(key);
				// A class can have objects but no recorded create, update or skip, so a missing
				// entry prints as 0.
				if (value == null)
				{
					value = 0;
				}
			
				xmlSnippet.append(tabs + "\t\t\t<NumberOfObjectCreates>" + XPathUtil.addCleanXMLText(value.toString()) + 
							 	  "</NumberOfObjectCreates>" + newLine);
			
				// Add the number of object updates.
				value = this.numObjUpdatesByClassMap.get(key);
				if (value == null)
				{
					value = 0;
				}
				
				xmlSnippet.append(tabs + "\t\t\t<NumberOfObjectUpdates>" + XPathUtil.addCleanXMLText(value.toString()) + 
						          "</NumberOfObjectUpdates>" + newLine);

				// Add the number of object skips.
				value = this.numObjSkipsByClassMap.get(key);
				if (value == null)
				{
					value = 0;
				}
				
				xmlSnippet.append(tabs + "\t\t\t<NumberOfObjectSkips>" + XPathUtil.addCleanXMLText(value.toString()) + 
						          "</NumberOfObjectSkips>" + newLine);
				
				// Classes counted by updateValidationInfo for a non-PE type also receive a size
				// entry there, which this unboxing relies on.
				estSizeInKBytes = estimatedSizeByClassMap.get(key) / 1000.0D;
				strEstimatedSize = sizeFormat.format(estSizeInKBytes);
				xmlSnippet.append(tabs + "\t\t\t<EstimatedSize>" + XPathUtil.addCleanXMLText(strEstimatedSize) + 
			          "</EstimatedSize>" + newLine);
			}
			
			xmlSnippet.append(tabs + "\t\t</Class>" + newLine);
		}
		xmlSnippet.append(tabs + "\t</StatisticsByClass>" + newLine);
		writer.write(xmlSnippet.toString());
		
		if (validationType == DeploymentConstants.VALIDATION_TYPE.CE)
		{
			// Add the estimated size information by class.
			xmlSnippet = new StringBuilder(tabs + "\t<EstimatedSizeInfoByClass>" + newLine);
			// Aggregates property sizes across all classes by type name, with element 0 holding
			// occurrences and element 1 holding bytes. For example, a String property with 3
			// occurrences and 120 bytes in one class and 2 and 80 in another ends as [5, 200].
			LinkedHashMap<String, Vector<Long>> dataTypeSizeMap = new LinkedHashMap<String, Vector<Long>>();
			
			// The counting in updateValidationInfo never fills this map; it holds whatever
			// setClassSizeInfoMap supplied or callers added through getClassSizeInfoMap.
			Iterator<?> iter1 = this.classSizeInfoMap.keySet().iterator();
	
			while (iter1.hasNext())
			{
				String className = (String) iter1.next();
	
				xmlSnippet.append(tabs + "\t\t<Class name=\"" + XPathUtil.addCleanXMLText(className) + "\">" + newLine);
	
				LinkedHashMap<String, PropertySizeInfo> propMap = this.classSizeInfoMap.get(className);
				Iterator<?> iter2 = propMap.keySet().iterator();
	
				while (iter2.hasNext())
				{
					String propName = (String) iter2.next();
					PropertySizeInfo sizeInfo = propMap.get(propName);
					Long lCount = sizeInfo.getNumberOfOccurrences();
					Long numBytes = sizeInfo.getNumberOfBytes();
					// The type string, not the raw property type, is the grouping key, so types
					// that convert to the same string share one entry.
					String propType = Util.propertyTypeToString(sizeInfo.getPropertyType());
					xmlSnippet.append(tabs + "\t\t\t<Property name=\"" + XPathUtil.addCleanXMLText(propName) + "\" type=\"" +
									  XPathUtil.addCleanXMLText(propType) + "\">" + newLine);
	
					xmlSnippet.append(tabs + "\t\t\t\t<NumberOfOccurrences>" + XPathUtil.addCleanXMLText(lCount.toString()) + "</NumberOfOccurrences>" + newLine);
					xmlSnippet.append(tabs + "\t\t\t\t<EstimatedSize>" + XPathUtil.addCleanXMLText(numBytes.toString()) + "</EstimatedSize>" + newLine);
					xmlSnippet.append(tabs + "\t\t\t</Property>" + newLine);
					
					// Update the size info by data type map.
					Vector<Long> typeSizeInfo = dataTypeSizeMap.get(propType);
					// The first occurrence of a type creates the pair; later ones add to both
					// slots of the same Vector in place, so no put is needed.
					if (typeSizeInfo != null)
					{
						typeSizeInfo.set(0,  typeSizeInfo.get(0) + lCount);
						typeSizeInfo.set(1,  typeSizeInfo.get(1) + numBytes);
					}
					else
					{
						typeSizeInfo = new Vector<Long>();
						typeSizeInfo.add(lCount);
						typeSizeInfo.add(numBytes);
						dataTypeSizeMap.put(propType, typeSizeInfo);
					}
				}
	
				xmlSnippet.append(tabs + "\t\t</Class>" + newLine);
			}
	
			xmlSnippet.append(tabs + "\t</EstimatedSizeInfoByClass>" + newLine);
			writer.write(xmlSnippet.toString());
			
			// Add the size info by data type information.
			xmlSnippet = new StringBuilder(tabs + "\t<EstimatedSizeInfoByDataType>" + newLine);
			// Written only after every class because the per-type totals are complete only once
			// every property has been visited.
			iter1 = dataTypeSizeMap.keySet().iterator();
			while (iter1.hasNext())
			{
				String dataTypeName = (String) iter1.next();
				Vector<Long> typeSizeInfo = dataTypeSizeMap.get(dataTypeName);
				
				xmlSnippet.append(tabs + "\t\t\t<DataType name=\"" + XPathUtil.addCleanXMLText(dataTypeName) + "\">" + newLine);
				xmlSnippet.append(tabs + "\t\t\t\t<NumberOfOccurrences>" + XPathUtil.addCleanXMLText(typeSizeInfo.get(0).toString())
												+ "</NumberOfOccurrences>" + newLine);
				xmlSnippet.append(tabs + "\t\t\t\t<EstimatedSize>" + XPathUtil.addCleanXMLText(typeSizeInfo.get(1).toString())
												+ "</EstimatedSize>" + newLine);
				xmlSnippet.append(tabs + "\t\t\t</DataType>" + newLine);
			}
			
			xmlSnippet.append(tabs + "\t</EstimatedSizeInfoByDataType>" + newLine);
			writer.write(xmlSnippet.toString());
		}
		
		// Copied after all statistics and just before the end tags; this call deletes the
		// temporary file once it has been read.
		writeObjectsXML(writer, tempValidationItemsFileName);
		writer.write(getXMLEnd(mainTag, numTabsForMainTag));
	}
	
	/**
	 * Follows the same section order as writeCEXML, with these differences. The status is only
	 * Failed or Passed, and neither a warning count nor TotalEstimatedSize is written. Per-class
	 * entries carry no EstimatedSize. The create, update and skip totals and both size sections
	 * are written without a type check.
	 */
	private void writePEXML(String mainTag, int numTabsForMainTag, BufferedWriter writer, String tempValidationItemsFileName)
	throws IOException
	{
		String newLine = System.getProperty("line.separator");
		String tabs = "";
		for (int i = 0; i < numTabsForMainTag; i++)
		{
			tabs += "\t";
		}
		
		if (mainTag == null || mainTag.length() == 0)
		{
			// Default main tag.
			mainTag = "ImportValidationStatus";
		}
		
		StringBuilder xmlSnippet = new StringBuilder(getXMLHeader(mainTag, numTabsForMainTag));
		
		if (getValidationStatus() == false)
		{
			Boolean failureLimitReached = (this.failuresLimit > 0L);
			xmlSnippet.append(tabs + "\t<Status failureLimitReached=\"" + XPathUtil.addCleanXMLText(failureLimitReached.toString()) + "\">Failed</Status>" +
							  newLine);
		}
		else
		{
			// Warnings do not change the status here, so a run with warnings and no failures reads
			// Passed.
			xmlSnippet.append(tabs + "\t<Status>Passed</Status>" + newLine);
		}

		Long totalSize = getTotalNumberOfObjects();
		xmlSnippet.append(tabs + "\t<NumberOfObjects>" + XPathUtil.addCleanXMLText(totalSize.toString()) + "</NumberOfObjects>" +
						  newLine);
		
		Long numOfFailures = getValidationFailures();
		xmlSnippet.append(tabs + "\t<NumberOfFailures>" + XPathUtil.addCleanXMLText(numOfFailures.toString()) + "</NumberOfFailures>" +
						  newLine);

		// Add the total number of object creates, updates and skips.
		Long count = getTotalNumObjCreates();
		// updateValidationInfo adds nothing to these maps for PE, so these totals read 0 for any
		// PE items recorded through it.
		xmlSnippet.append(tabs + "\t<NumberOfObjectCreates>" + XPathUtil.addCleanXMLText(count.toString()) + 
						  "</NumberOfObjectCreates>" + newLine);
		
		count = getTotalNumObjUpdates();
		xmlSnippet.append(tabs + "\t<NumberOfObjectUpdates>" + XPathUtil.addCleanXMLText(count.toString()) + 
						  "</NumberOfObjectUpdates>" + newLine);
		
		count = getTotalNumObjSkips();
		xmlSnippet.append(tabs + "\t<NumberOfObjectSkips>" + XPathUtil.addCleanXMLText(count.toString()) + 
						  "</NumberOfObjectSkips>" + newLine);
		
		writer.write(xmlSnippet.toString());
		
		xmlSnippet = new StringBuilder(tabs + "\t<StatisticsByClass>" + newLine);
		Set<String> keySet = this.numObjectsByClassMap.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			xmlSnippet.append(tabs + "\t\t<Class name=\"" + key + "\">" + newLine);
			
			Integer value = this.numObjectsByClassMap.get(key);
			if (value == null)
			{
				value = 0;
			}
			
			xmlSnippet.append(tabs + "\t\t\t<Count>" + XPathUtil.addCleanXMLText(value.toString()) + "</Count>" + newLine);
			
			// Add the number of object creates.
			value = this.numObjCreatesByClassMap.get(key);
			if (value == null)
			{
				value = 0;
			}
		
			xmlSnippet.append(tabs + "\t\t\t<NumberOfObjectCreates>" + XPathUtil.addCleanXMLText(value.toString()) + 
						 	  "</NumberOfObjectCreates>" + newLine);
		
			// Add the number of object updates.
			value = this.numObjUpdatesByClassMap.get(key);
			if (value == null)
			{
				value = 0;
			}
			
			xmlSnippet.append(tabs + "\t\t\t<NumberOfObjectUpdates>" + XPathUtil.addCleanXMLText(value.toString()) + 
					          "</NumberOfObjectUpdates>" + newLine);

			// Add the number of object skips.
			value = this.numObjSkipsByClassMap.get(key);
			if (value == null)
			{
				value = 0;
			}
			
			xmlSnippet.append(tabs + "\t\t\t<NumberOfObjectSkips>" + XPathUtil.addCleanXMLText(value.toString()) + 
					          "</NumberOfObjectSkips>" + newLine);
			
			xmlSnippet.append(tabs + "\t\t</Class>" + newLine);
		}
		xmlSnippet.append(tabs + "\t</StatisticsByClass>" + newLine);
		writer.write(xmlSnippet.toString());
		
		// Add the estimated size information by class.
		xmlSnippet = new StringBuilder(tabs + "\t<EstimatedSizeInfoByClass>" + newLine);
		LinkedHashMap<String, Vector<Long>> dataTypeSizeMap = new LinkedHashMap<String, Vector<Long>>();
		
		Iterator<?> iter1 = this.classSizeInfoMap.keySet().iterator();

		while (iter1.hasNext())
		{
			String className = (String) iter1.next();

			xmlSnippet.append(tabs + "\t\t<Class name=\"" + XPathUtil.addCleanXMLText(className) + "\">" + newLine);

			LinkedHashMap<String, PropertySizeInfo> propMap = this.classSizeInfoMap.get(className);
			Iterator<?> iter2 = propMap.keySet().iterator();

			while (iter2.hasNext())
			{
				String propName = (String) iter2.next();
				PropertySizeInfo sizeInfo = propMap.get(propName);
				Long lCount = sizeInfo.getNumberOfOccurrences();
				Long numBytes = sizeInfo.getNumberOfBytes();
				String propType = Util.propertyTypeToString(sizeInfo.getPropertyType());
				xmlSnippet.append(tabs + "\t\t\t<Property name=\"" + XPathUtil.addCleanXMLText(propName) + "\" type=\"" +
								  XPathUtil.addCleanXMLText(propType) + "\">" + newLine);

				xmlSnippet.append(tabs + "\t\t\t\t<NumberOfOccurrences>" + XPathUtil.addCleanXMLText(lCount.toString()) + "</NumberOfOccurrences>" + newLine);
				xmlSnippet.append(tabs + "\t\t\t\t<EstimatedSize>" + XPathUtil.addCleanXMLText(numBytes.toString()) + "</EstimatedSize>" + newLine);
				xmlSnippet.append(tabs + "\t\t\t</Property>" + newLine);
				
				// Update the size info by data type map.
				Vector<Long> typeSizeInfo = dataTypeSizeMap.get(propType);
				if (typeSizeInfo != null)
				{
					typeSizeInfo.set(0,  typeSizeInfo.get(0) + lCount);
					typeSizeInfo.set(1,  typeSizeInfo.get(1) + numBytes);
				}
				else
				{
					typeSizeInfo = new Vector<Long>();
					typeSizeInfo.add(lCount);
					typeSizeInfo.add(numBytes);
					dataTypeSizeMap.put(propType, typeSizeInfo);
				}
			}

			xmlSnippet.append(tabs + "\t\t</Class>" + newLine);
		}

		xmlSnippet.append(tabs + "\t</EstimatedSizeInfoByClass>" + newLine);
		writer.write(xmlSnippet.toString());
		
		// Add the size info by data type information.
		xmlSnippet = new StringBuilder(tabs + "\t<EstimatedSizeInfoByDataType>" + newLine);
		iter1 = dataTypeSizeMap.keySet().iterator();
		while (iter1.hasNext())
		{
			String dataTypeName = (String) iter1.next();
			Vector<Long> typeSizeInfo = dataTypeSizeMap.get(dataTypeName);
			
			xmlSnippet.append(tabs + "\t\t\t<DataType name=\"" + XPathUtil.addCleanXMLText(dataTypeName) + "\">" + newLine);
			xmlSnippet.append(tabs + "\t\t\t\t<NumberOfOccurrences>" + XPathUtil.addCleanXMLText(typeSizeInfo.get(0).toString())
											+ "</NumberOfOccurrences>" + newLine);
			xmlSnippet.append(tabs + "\t\t\t\t<EstimatedSize>" + XPathUtil.addCleanXMLText(typeSizeInfo.get(1).toString())
											+ "</EstimatedSize>" + newLine);
			xmlSnippet.append(tabs + "\t\t\t</DataType>" + newLine);
		}
		
		xmlSnippet.append(tabs + "\t</EstimatedSizeInfoByDataType>" + newLine);
		writer.write(xmlSnippet.toString());
		writeObjectsXML(writer, tempValidationItemsFileName);
		
		writer.write(getXMLEnd(mainTag, numTabsForMainTag));
	}
	
	/**
	 * Streams the temporary item file into the report unchanged, 8192 characters at a time,
	 * decoding it as UTF-8 to match the writer's encoding.
	 */
	protected void writeObjectsXML(BufferedWriter writer, String tempValidationItemsFileName)
		throws IOException
	{
		// Return immediately if no name was given.
		if (tempValidationItemsFileName == null || tempValidationItemsFileName.length() == 0)
		{
			return;
		}
		
		// Make sure the temporary file exists.
		File inputFile = new File(tempValidationItemsFileName);
		// A missing file is only logged, so the caller still writes the end tags and the report
		// has no item entries.
		if (inputFile.exists() == false)
		{
			logger.error("Temporary file does not exist: " + tempValidationItemsFileName);
			return;
		}
		
		// Reads the provided file and writes its content to the report.
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), "UTF-8"));
			char[] charBuf = new char[8192];
			int len;
			while ((len = reader.read(charBuf)) != -1)
			{
				writer.write(charBuf, 0, len);
			}
		}// end try
		finally
		{
			// Deletion sits in finally after the reader was opened, so the file is removed even if
			// copying fails; if close throws, the delete is skipped, and the delete result is
			// ignored.
			if (reader != null)
			{
				reader.close();
				// Delete the temporary file after it's been written to the report.
				logger.debug("Deleting temporary file:  " + inputFile.getAbsolutePath());
				inputFile.delete();
			}
			
		}// end finally
	}
	
	/*
	 * Merges map2 class info into map1 class info. map1 is returned.
	 */
	
	public static LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> mergeClassSizeMaps(LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> map1,
																				LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> map2)
	{
		// map1 is changed in place and returned; a null map1 is replaced by a new empty map that
		// the caller sees only through the return value.
		if (map1 == null)
		{
			map1 = new LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>>();
		}
		
		if (map2 == null)
		{
			return map1;
		}
		else
		{
			Iterator<?> iter = map2.keySet().iterator();
			while (iter.hasNext())
			{
				String className = (String) iter.next();
				// A class present in both maps has its property maps merged. A class only in map2
				// is added with map2's own inner map object, so later merges into map1 for that
				// class also change map2's entry.
				if (map1.containsKey(className))
				{
					LinkedHashMap<String, PropertySizeInfo> value = map1.get(className);
					value = mergePropertySizeMaps(value, map2.get(className));
					map1.put(className, value);
				}
				else
				{
					map1.put(className,  map2.get(className));
				}
			}
			
			return map1;
		}
	}
	
	/*
	 * Merges map2 property info into map1 property info. Returns map1.
	 */
	protected static LinkedHashMap<String, PropertySizeInfo> mergePropertySizeMaps(LinkedHashMap<String, PropertySizeInfo> map1,
																			 LinkedHashMap<String, PropertySizeInfo> map2)
	{
		// Same contract as mergeClassSizeMaps one level down: map1 is filled in place and
		// returned, and a null map1 is replaced by a new map.
		if (map1 == null)
		{
			map1 = new LinkedHashMap<String, PropertySizeInfo>();
		}
		if (map2 == null)
		{
			return map1;
		}
		else
		{
			Iterator<?> iter = map2.keySet().iterator();
			while (iter.hasNext())
			{
				String propName = (String) iter.next();
				if (map1.containsKey(propName))
				{
					// The existing PropertySizeInfo is merged with map2's entry, and the same
					// object is put back under its key, which leaves insertion order unchanged.
					PropertySizeInfo sizeInfo = map1.get(propName);
					sizeInfo.merge(map2.get(propName));
					map1.put(propName, sizeInfo);
				}
				else
				{
					// New properties are stored by reference, so both maps then hold the same
					// PropertySizeInfo object.
					map1.put(propName,  map2.get(propName));
				}
			}

			return map1;
		}
	}
	
	/**
	 * Sums getNumberOfBytes over all properties into a double; an empty map gives 0.0, and a null
	 * map throws.
	 */
	protected static double totalPropertySize(LinkedHashMap<String, PropertySizeInfo> map)
	{
		double size = 0.0D;
		
		Iterator<?> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String propName = (String) iter.next();
			PropertySizeInfo sizeInfo = map.get(propName);
			size += sizeInfo.getNumberOfBytes();
		}
		
		return size;
	}
	
	/**
	 * Adds totalPropertySize for each class, so each inner map must be non-null; e.g. classes of
	 * 300 and 700 bytes give 1000.0.
	 */
	public static double totalClassSize(LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> map)
	{
		double size = 0.0D;
		
		Iterator<?> iter = map.keySet().iterator();
		while (iter.hasNext())
		{
			String className = (String) iter.next();
			LinkedHashMap<String, PropertySizeInfo> propSizeMap = map.get(className);
			size += totalPropertySize(propSizeMap);
		}
		
		return size;
	}
}
