/*
 * Records one validated item's identity, import type, status, messages and estimated size, and
 * writes it out as an XML fragment. Status starts as SUCCESS, and setValidationStatus only raises
 * it to WARNING or ERROR, except that a Skip import type pins it to SUCCESS. Error and warning
 * messages are kept in de-duplicated lists in insertion order. The estimated size is recomputed
 * from a per-class, per-property size map whenever getEstimatedSize runs. toXML adds the import
 * type, the size and the size breakdown only for the CE validation type.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.DeploymentConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Validation item class of common level Items such as domain, os, ce
 * connection, store, etc.
 */
public class ValidationItem implements DeploymentConstants
{
	public enum VALIDATION_STATUS
	{
		ERROR, WARNING, SUCCESS
	};

	protected String id = null;
	protected String name = null;
	protected String className = null;
	protected Date dateLastModified = null;
	protected String importType = null;
	protected Double estimatedSize = null;
	protected VALIDATION_STATUS validationStatus = VALIDATION_STATUS.SUCCESS;

	protected ArrayList<String> errorMessages;
	protected ArrayList<String> warningMessages;
	protected VALIDATION_TYPE validationType = VALIDATION_TYPE.CE;
	/**
	 * Keyed by class name, then by property name. Insertion order decides the order of Property
	 * elements in toXML.
	 */
	protected LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> sizeInfoMap = null;

	public VALIDATION_TYPE getValidationType()
	{
		return this.validationType;
	}

	public void setValidationType(VALIDATION_TYPE type)
	{
		this.validationType = type;
	}

	public String getID()
	{
		return this.id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getClassName()
	{
		return this.className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public Date getDateLastModified()
	{
		return this.dateLastModified;
	}

	public void setDateLastModified(Date date)
	{
		this.dateLastModified = date;
	}

	public String getImportType()
	{
		return this.importType;
	}

	public void setImportType(String importType)
	{
		this.importType = importType;
	}

	public Double getEstimatedSize()
	{
		// Any value given to setEstimatedSize is overwritten here. With no map the field becomes
		// 0.0; otherwise it becomes whatever ValidationHashMap.totalClassSize returns for the map.
		if (sizeInfoMap == null)
			estimatedSize = 0.0;
		else
		{
			// recomputed from the size map on every call
			estimatedSize = ValidationHashMap.totalClassSize(sizeInfoMap);
		}
		return estimatedSize;
	}

	public void setEstimatedSize(Double estimatedSize)
	{
		this.estimatedSize = estimatedSize;
	}

	public VALIDATION_STATUS getValidationStatus()
	{
		return this.validationStatus;
	}

	public void setValidationStatus(VALIDATION_STATUS validationStatus)
	{
		// for Skip import type, there is no need to set the validation status
		if (ValidationConstants.IMPORT_TYPE_SKIP.equals(this.importType))
		{
			// This applies only if the import type is set before status calls. A Skip item stays
			// SUCCESS even when ERROR is passed.
			this.validationStatus = VALIDATION_STATUS.SUCCESS;
			return;
		}
		// Status can only escalate. ERROR always wins, WARNING replaces SUCCESS or WARNING but not
		// ERROR, and passing SUCCESS never changes the status. For example, WARNING, then ERROR,
		// then WARNING leaves ERROR.
		if (validationStatus == VALIDATION_STATUS.ERROR
				|| (validationStatus == VALIDATION_STATUS.WARNING && this.validationStatus != VALIDATION_STATUS.ERROR))
		{
			this.validationStatus = validationStatus;
		}
	}

	public ArrayList<String> getErrorMessages()
	{
		// Returns the live list, so changes made by a caller bypass the duplicate check in
		// addErrorMessage.
		return errorMessages;
	}

	public void addErrorMessage(String errorMsg)
	{
		// contains uses equals, so the same text added twice is kept once, at its first position.
		if (!this.errorMessages.contains(errorMsg))
			this.errorMessages.add(errorMsg);
	}

	public ArrayList<String> getWarningMessages()
	{
		return warningMessages;
	}

	public void addWarningMessage(String warningMsg)
	{
		if (!this.warningMessages.contains(warningMsg))
			this.warningMessages.add(warningMsg);
	}

	public LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> getEstimatedSizeMap()
	{
		return sizeInfoMap;
	}

	public void setEstimatedSizeMap(
			LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> classSizeInfoMap)
	{
		this.sizeInfoMap = classSizeInfoMap;
	}

	public ValidationItem(String id, String name, String className)
	{
		this.id = id;
		this.name = name;
		this.className = className;
		// The import type starts as an empty string, not null, so toXML always has a value to
		// write into ImportType.
		this.importType = "";
		this.estimatedSize = 0.0;
		this.validationStatus = VALIDATION_STATUS.SUCCESS; // at first, the
															// object will be
															// valid, unless
															// proven otherwise
		this.errorMessages = new ArrayList<String>();
		this.warningMessages = new ArrayList<String>();
	}

	public String toXML(String mainTag, int numTabsForMainTag)
	{
		String newLine = System.getProperty("line.separator");
		String tabs = "";
		for (int t = 0; t < numTabsForMainTag; t++)
			tabs += "\t";

		// make sure an estimated size is available
		if (estimatedSize == null)
			this.getEstimatedSize();

		// getEstimatedSize runs just before this only when the field is null, for example after
		// setEstimatedSize(null). Otherwise the stored field is used as it is. Bytes are divided
		// by 1000, so 2500 becomes 2.5 before formatting with the pattern from
		// Messages.ValidationItem_0.
		Double estimatedSizeInKBytes = this.estimatedSize / 1000;
		DecimalFormat sizeFormat = new DecimalFormat(
				Messages.ValidationItem_0);
		String strEstimatedSize = sizeFormat.format(estimatedSizeInKBytes);

		// ERROR maps to Failed, WARNING to Warning, and SUCCESS to Passed.
		String status = "Passed";
		if (this.validationStatus == VALIDATION_STATUS.ERROR)
			status = "Failed";
		else if (validationStatus == VALIDATION_STATUS.WARNING)
			status = "Warning";

		// A null or empty tag falls back to Object. The name goes into both the name attribute and
		// a Name element, and all text passes through XPathUtil.addCleanXMLText.
		if (mainTag == null || mainTag.isEmpty())
			mainTag = "Object";

		// <Object name="name">
		StringBuilder xmlSnippet = new StringBuilder(tabs + "<" + mainTag
				+ " name=\"" + XPathUtil.addCleanXMLText(this.name) + "\">"
				+ newLine);
		// <ID>{6FC0EF22-FE20-4CA0-B906-A2E85052B52E}</ID>
		xmlSnippet.append(tabs + "	<ID>" + XPathUtil.addCleanXMLText(this.id)
				+ "</ID>" + newLine);
		// <Name>TID_Domain</Name>
		xmlSnippet.append(tabs + "	<Name>"
				+ XPathUtil.addCleanXMLText(this.name) + "</Name>" + newLine);
		// <ClassName>FileStoreImportTask</ClassName>
		xmlSnippet
				.append(tabs
						+ "	<ClassName>"
						+ XPathUtil.addCleanXMLText(this.className)
						+ "</ClassName>" + newLine);
		// ImportType and EstimatedSize are written only for CE items. Other types get identity,
		// status and messages only.
		if (this.validationType == VALIDATION_TYPE.CE)
		{
			// <ImportType>Create</ImportType>
			xmlSnippet.append(tabs + "	<ImportType>"
					+ XPathUtil.addCleanXMLText(this.importType)
					+ "</ImportType>" + newLine);
			// <EstimatedSize>
			xmlSnippet.append(tabs + "	<EstimatedSize>"
					+ XPathUtil.addCleanXMLText(strEstimatedSize)
					+ "</EstimatedSize>" + newLine);
		}
		// <ValidationStatus>Passed</ValidationStatus>
		xmlSnippet.append(tabs + "	<ValidationStatus>"
				+ XPathUtil.addCleanXMLText(status) + "</ValidationStatus>"
				+ newLine);

		// <ErrorMessage>Deploy <Name> failed due to <error message>.</
		// ErrorMessage>

		for (String error : this.errorMessages)
		{
			xmlSnippet.append(tabs + "	<ErrorMessage>"
					+ XPathUtil.addCleanXMLText(error) + "</ErrorMessage>"
					+ newLine);
		}

		// <WarningMessage>Deploy <Name> succeeded. However...</
		// WarningMessage>
		for (String warning : this.warningMessages)
		{
			xmlSnippet.append(tabs + "	<WarningMessage>"
					+ XPathUtil.addCleanXMLText(warning)
					+ "</WarningMessage>" + newLine);
		}

		// <EstimatedSizeInfo>
		if (this.validationType == VALIDATION_TYPE.CE)
		{
			xmlSnippet.append(tabs + "	<EstimatedSizeInfo>" + newLine);
			// A null size map is swapped for an empty one, so the loop is skipped but an empty
			// EstimatedSizeInfo element is still written. Class names are not emitted, only their
			// properties in map order.
			Iterator<?> iter = (this.sizeInfoMap == null ? new LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>>()
					: this.sizeInfoMap).keySet().iterator();
			while (iter.hasNext())
			{
				String className = (String) iter.next();
				LinkedHashMap<String, PropertySizeInfo> propMap = this.sizeInfoMap
						.get(className);
				Iterator<?> iter1 = propMap.keySet().iterator();
				while (iter1.hasNext())
				{
					String propName = (String) iter1.next();
					PropertySizeInfo sizeInfo = propMap.get(propName);
					Long count = sizeInfo.getNumberOfOccurrences();
					Long numBytes = sizeInfo.getNumberOfBytes();
					// <Property name="DateHired" type="Date">
					xmlSnippet.append(tabs
							+ "		<Property name=\""
							+ XPathUtil.addCleanXMLText(propName)
							+ "\" type=\""
							+ XPathUtil.addCleanXMLText(Util
									.propertyTypeToString(sizeInfo
											.getPropertyType())) + "\">"
							+ newLine);
					// <NumberOfOccurrences>2</NumberOfOccurrences>
					xmlSnippet.append(tabs
							+ "			<NumberOfOccurrences>"
							+ XPathUtil.addCleanXMLText(count.toString())
							+ "</NumberOfOccurrences>" + newLine);
					// <EstimatedSize>10</EstimatedSize>
					xmlSnippet.append(tabs + "			<EstimatedSize>"
							+ XPathUtil.addCleanXMLText(numBytes.toString())
							+ "</EstimatedSize>" + newLine);
					// </Property>
					xmlSnippet.append(tabs + "		</Property>" + newLine);
				}
			}
			xmlSnippet.append(tabs + "	</EstimatedSizeInfo>" + newLine);
		}
		xmlSnippet.append(tabs + "</" + mainTag + ">" + newLine);

		return xmlSnippet.toString();
	}
}
