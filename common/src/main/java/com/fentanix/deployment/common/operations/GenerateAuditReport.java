package com.fentanix.deployment.common.operations;

import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.AuditFile;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.PropertyPair;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.imex.ImportAuditRecord;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 *	Dumps the Import Audit file to an HTML report.
 */
public class GenerateAuditReport extends DeploymentOp
{
	/** Name of operation */
	public static String OPERATION_NAME = GenerateAuditReport.class.getSimpleName();
	
	private static BaseLogger logger = BaseLogger.getBaseLogger( ImportDeployDataSet.class, SubSystem.FDM );

	/**
	 * The platform line separator only keeps the generated HTML readable. It has no effect on how
	 * the report renders.
	 */
	private String newLine = System.getProperty("line.separator");
    private final String BR = "<br>";
	private final String SP = "&nbsp;";
	private String NULL = "<null>";
	private String auditFileName;
	private String reportFileName;
	private boolean detailedReport = false;
	
	private AuditFile auditFile = null;
	private ImportOptionSet mergedOptionSet = null;
	
	private FileWriter auditReportFile = null;
	
	/**
	 *  Class constructor.
	 */
	public GenerateAuditReport( String auditFileName, String reportFileName )
	{
		super( IEnums.InternalOpType.GENERATE_AUDIT_REPORT );
		// This constructor never sets detailedReport, so reports built this way contain only the
		// header, options and statistics.
		this.auditFileName = auditFileName;
		this.reportFileName = reportFileName;
	}

	@Override
	public void performOperation( Executor executor, Shell shell, Display display, IProgressMonitor monitor, String...passwords ) throws AbortOperationException 
	{
		super.performOperation(executor, shell, display, monitor, passwords);
		
		try 
		{ 
			createAuditReport();
		}
		catch (IOException ex ) 
		{
			// I/O failures are wrapped so the executor sees them as an aborted operation.
			throw new AbortOperationException(ex);
		}
	}
	
	/**
	 *  Class constructor that reads its options from the operation XML node.
	 */
	public GenerateAuditReport( Node node ) throws XPathExpressionException 
	{
		super( IEnums.InternalOpType.GENERATE_AUDIT_REPORT, node );
		// Audit file, report file and the detailed flag all come from the XML here.
		parseOptions(node);
	}


	/**
	 * A missing or unreadable resource only prints a stack trace and yields an empty string. The
	 * report is still written, just without styling.
	 */
	private String getStringResource( String resourcePath )
	{
		StringBuilder sb = new StringBuilder();
		String content = "";
		try {
			Util.resourceToString( this, resourcePath, sb );
		} catch (AbortOperationException e) {
			e.printStackTrace();
		}
		content = sb.toString();
		return content;
	}

	
	private String getReportStyling()
	{
		return getStringResource("/res/AuditReportStyling.txt");
	}
	
	private String getReportStyling_ButtonHeader()
	{
		return getStringResource("/res/AuditReportStyling_ButtonHeader.txt");
	}
	
	/**
	 * Encodes plain text so that it is rendered literally inside the HTML report.
	 */
	private static String escapeHtml( String text )
	{
		if ( text == null ) return null;
		StringBuilder sb = new StringBuilder( text.length() );
		for ( char c : text.toCharArray() )
		{
			switch ( c )
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes out a string of text to the audit report using the specified label text and label style.
	 * If the label style is a well-formed XML tag then it can be used directly. If not, tags should be added
	 * to the label style before invoking this method. 
	 * @param lblStyle
	 * 			Specifies label style
	 * @param label
	 * 			Gets rendered as the title
	 * @param value
	 * 			Gets rendered as the property value
	 * @param lineEnding
	 * 			Gets rendered at the end of the text
	 * @throws IOException 
	 */
	private void writeOut (String lblStyle,
				   String label,
				   String value,
				   String lineEnding) throws IOException
	{
		String lblTagStart = "";
		String lblTagEnd = "";
		
		// Null arguments become empty strings, so the writer never emits the text "null".
		lblStyle = ( lblStyle != null) ? lblStyle : "";
		label = ( label != null ) ? label : "";
		value = ( value != null ) ? value : "";
		lineEnding = ( lineEnding != null ) ? lineEnding : "";
		
		if ( lblStyle != null && ( !lblStyle.isEmpty()) )
		{
			// A style that does not look like XML adds no tags, and the label is written as plain
			// text.
			if( Util.looksLikeXML(lblStyle) )
			{
				lblTagStart = lblStyle;
				// This builds the closing tag by inserting a slash after the first character, e.g.
				// "<B>" gives "</B>". It only matches when the style is a bare tag with no
				// attributes.
				lblTagEnd = new StringBuilder("</").append(lblTagStart.substring(1)).toString();
			}
		}

		auditReportFile.write( new StringBuilder()
								.append(lblTagStart).append(label).append(lblTagEnd)
								.append(value).append(lineEnding)
								.toString() );
	}
	

	private void writeOut (String label, Object obj) throws IOException
	{
		// A null value writes nothing at all, not even the label.
		if( obj != null)
		{
			// Each element of an ArrayList gets its own line under the same label, so an empty
			// list writes nothing. Any other type, including other List types, is written once
			// through toString.
			if ( obj instanceof ArrayList<?> )
			{
				String sVal;
				ArrayList<?> list = (ArrayList<?>)obj;
				Iterator<?> itList = list.iterator();
				while ( itList.hasNext() )
				{

					Object objListItem = itList.next();
					sVal = escapeHtml(objListItem.toString());
					writeOut ("<B>", label, sVal, "<br>");
				}
			}
			else
			{
				String sVal = escapeHtml(obj.toString());
				writeOut ("<B>", label, sVal, "<br>");
			}
		}
	}
	
	/**
	 * Write out the values from the specified ImportOptionSet.
	 * @param ios
	 * 				ImportOptionSet to use for the values
	 * @throws IOException
	 */
	private void writeOutImportOptionsSummary( ImportOptionSet ios ) throws IOException
	{
		// A null option set leaves this section out.
		if (ios == null ) return;
		
		writeOut( Messages.GenerateAuditReport_14, ios.getDeleteCreatedFilesOnError() );
		writeOut( Messages.GenerateAuditReport_15, ios.getImportObjectId() );		
		writeOut( Messages.GenerateAuditReport_16, ios.getImportOwner() );		
		writeOut( Messages.GenerateAuditReport_17, ios.getImportRetention() );		
		writeOut( Messages.GenerateAuditReport_18, ios.getImportSecurity() );		
		writeOut( Messages.GenerateAuditReport_19, ios.getUseOriginalTimestamps() );		
		writeOut( Messages.GenerateAuditReport_20, ios.getTransferWorkflows() );
		writeOut( Messages.GenerateAuditReport_21, ios.getUpdateLocalizedProps() );		
		writeOut( Messages.GenerateAuditReport_22, ios.getRemovePropertyDefinitions() );		
		writeOut( Messages.GenerateAuditReport_23, ios.getDeployDataSet() );		
		writeOut( Messages.GenerateAuditReport_24, ios.getEnvironment() );		
		writeOut( Messages.GenerateAuditReport_25, ios.getFailureLimit() );		
		writeOut( Messages.GenerateAuditReport_26, ios.getReportFileName() );
		writeOut( Messages.GenerateAuditReport_27, ios.getStoragePolicyId() );
		// These options are written by their localized display text rather than their raw values.
		writeOut( Messages.GenerateAuditReport_28, ios.getWorkflowConfigurationOption().getLocalizedText() );
		writeOut( Messages.GenerateAuditReport_29, ios.getCreateOption().getLocalizedText() );
		writeOut( Messages.GenerateAuditReport_30, ios.getUpdateOption().getLocalizedText() );
		writeOut( Messages.GenerateAuditReport_31, ios.getAuditOption().getLocalizedText() );
		writeOut( Messages.GenerateAuditReport_32, ios.getStoragePolicyChoice().getLocalizedText() );
		writeOut( Messages.GenerateAuditReport_33, ios.getListScriptsPostImport() );
		writeOut( Messages.GenerateAuditReport_34, ios.getListScriptsPreImport() );
		writeOut( Messages.GenerateAuditReport_35, ios.getListScriptsPostSave() );
		writeOut( Messages.GenerateAuditReport_36, ios.getListScriptsPreSave() );
		writeOut( Messages.GenerateAuditReport_37, ios.getOptionSetPath() );
	}
	
	
	public void createAuditReport () throws IOException
	{
		auditFile = new AuditFile(this.auditFileName);
		mergedOptionSet = auditFile.getMergedOptionSet();
		ImportOptionSet.AuditOption auditOption = mergedOptionSet.getAuditOption();
		HashMap<String, String> objectStores = auditFile.getObjectStores();
		
		String userName = auditFile.getConnectionInfo().getUserName();
		String serverURL = auditFile.getConnectionInfo().getUrl();
		
		Date dateCreated = auditFile.getDateCreated();
		String envName = auditFile.getEnvironmentName();
		String createdOnHost = auditFile.getCreatedOnHost();
		String pathDeployDataSet = auditFile.getDeployDataSetPath();
		Date dateDeployDataSet = auditFile.getDeployDataSetDate();
		long numObjectsCreated = auditFile.getObjectsCreated();
		long numObjectsSkipped = auditFile.getObjectsSkipped();
		long numObjectsUpdated = auditFile.getObjectsUpdated();
		long numObjectsWithError = auditFile.getObjectsWithError();
		long elapsedTime = auditFile.getElapsedTime();
		
		// FileWriter replaces any existing report file of this name.
		auditReportFile = new FileWriter( this.reportFileName ); 
		
		try {
		// Nothing else in this class writes the opening html or body tags, so the styling resource
		// must supply them for getFileEnding's closing tags to match.
		auditReportFile.write( getReportStyling() );				
		writeOut ("<H1>", Messages.GenerateAuditReport_39, null, newLine); //$NON-NLS-1$
				
		writeOut ("<H2>", Messages.GenerateAuditReport_41, null, newLine); //$NON-NLS-1$
				
		// Print Audit Report Header Information
		writeOut ("<B>", Messages.GenerateAuditReport_43, escapeHtml(createdOnHost), BR); //$NON-NLS-1$
		// This is the time the report is generated, not the time of the audit.
		writeOut ("<B>", Messages.GenerateAuditReport_45, (new Date()).toString(), BR); // Time audit report was created //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_47, auditOption.getLocalizedText(), BR); //$NON-NLS-1$
		writeOut ("<B>",	//$NON-NLS-1$
						Messages.GenerateAuditReport_49, //$NON-NLS-1$
						dateCreated.toString(),
						BR);
		writeOut ("<B>", Messages.GenerateAuditReport_51, escapeHtml(userName) , "<br>");	 //$NON-NLS-1$
		writeOut ("<B>",	//$NON-NLS-1$
						Messages.GenerateAuditReport_53, //$NON-NLS-1$
						(Long.toString(elapsedTime)+Messages.GenerateAuditReport_54),
						"<br>"); //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_56, escapeHtml(reportFileName), BR); //$NON-NLS-1$
		writeOut ("<B>",	//$NON-NLS-1$
						Messages.GenerateAuditReport_58, //$NON-NLS-1$
						escapeHtml(pathDeployDataSet)+SP+"("+dateDeployDataSet+")", //$NON-NLS-1$
						BR);
		writeOut ("<B>", Messages.GenerateAuditReport_62, escapeHtml(auditFileName)+SP+"("+dateCreated+")", BR); //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_66, escapeHtml(serverURL), BR); //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_68, escapeHtml(envName), BR); //$NON-NLS-1$
		
		auditReportFile.write( BR );

		writeOutImportOptionsSummary( mergedOptionSet );
		
		auditReportFile.write( BR );
		
		// statistics
		writeOut ("<B>", Messages.GenerateAuditReport_70, Long.toString(numObjectsCreated), BR); //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_72, Long.toString(numObjectsSkipped),  BR); //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_74, Long.toString(numObjectsUpdated),  BR); //$NON-NLS-1$
		writeOut ("<B>", Messages.GenerateAuditReport_76, Long.toString(numObjectsWithError),  BR); //$NON-NLS-1$

		// Object Details
		if ( detailedReport )
		{
			writeOut ("<H2>", Messages.GenerateAuditReport_78, null, newLine); //$NON-NLS-1$
			auditReportFile.write( getReportStyling_ButtonHeader() );
			
			auditReportFile.write( getTableLevel1Header() );
			AuditFile.AuditIterator objects = auditFile.iterator();
			while ( objects.hasNext() ) 
			{				
				ImportAuditRecord object = objects.next();
				IndependentlyPersistableObject ipoOriginal = object.getOriginal();
				IndependentlyPersistableObject ipoFinished = object.getFinished();
	
				String nameProp = Messages.GenerateAuditReport_79;
				
				// Get either the original or finished version of the object
				IndependentlyPersistableObject ipo = ( ipoOriginal != null ) ? ipoOriginal : ipoFinished;
				
				String name = ""; //$NON-NLS-1$
				String objHeader;
				
				if ( ipo instanceof Folder )
					nameProp = Messages.GenerateAuditReport_80;
				else if( ipo instanceof DynamicReferentialContainmentRelationship )
					nameProp = Messages.GenerateAuditReport_81;
				
				Properties propsOriginal = ipo.getProperties();
				// When the record has no original, ipo is the finished object, so both property
				// sets come from the finished object.
				Properties propsFinished = ipoFinished.getProperties();
				Integer intAccessAllowed = ipo.getAccessAllowed();
				ObjectReference objRefOriginal = ipo.getObjectReference();
				
				String id = objRefOriginal.getObjectIdentity();
				String osId = objRefOriginal.getObjectStoreIdentity();
				String idClass = objRefOriginal.getClassIdentity();

				// Pairs come back sorted, so property rows appear in a stable order for every
				// object.
				Vector<PropertyPair> propertyPairs = PropertyPair.getSortedListOfPropertyPairs (propsOriginal, propsFinished);
				// When any pair is changed or added, the object's table is marked modified="true"
				// for the styling to pick up.
				boolean atleastOnePropertyPairShowsChange = PropertyPair.isPropertyChangedOrAdded(propertyPairs);
				name = PropertyPair.getValueOfNameProperty(propertyPairs, nameProp );
				
				// Falls back to a second name property when the type-specific one gives an empty
				// value.
				if( name.isEmpty() ){ 
					name = PropertyPair.getValueOfNameProperty(propertyPairs, Messages.GenerateAuditReport_82 );
				}
			
				// This header uses the raw object store id, because the display-name lookup below
				// runs after it and only feeds the HTML table.
				objHeader = combineLabelsWithDelimiter(" : ", name, idClass, id, osId);				 //$NON-NLS-1$
				logger.debug( "" ); //$NON-NLS-1$
				logger.debug( Messages.GenerateAuditReport_85 + objHeader ); //$NON-NLS-1$
				logger.debug( "-------------------------------------------------------------------------------------" ); //$NON-NLS-1$
				
				String accessAllowed = Integer.toString(intAccessAllowed);
				
				// Get the ObjectStore Display Name instead of the OS Id
				if( objectStores != null && objectStores.containsKey(osId) )
				{
					osId = objectStores.get(osId);
				}
			
				// adding properties --------------------------------------------------------------------------------------
				String table = getTableLevel1(false, atleastOnePropertyPairShowsChange, escapeHtml(name), escapeHtml(idClass), escapeHtml(id), escapeHtml(osId), escapeHtml(accessAllowed));
	
				auditReportFile.write( table );
				
				Iterator<PropertyPair> itPropPair = propertyPairs.iterator();
				String propName;
				String valOriginal;
				String valFinished;
				
				auditReportFile.write( getLevel2Header() );
				PropertyPair.ChangeStatus changeStatus;
				while(itPropPair.hasNext())
				{
					valOriginal="";//$NON-NLS-1$
					valFinished="";//$NON-NLS-1$

					PropertyPair propPair = itPropPair.next();
					propName = propPair.getPropertyName();
					changeStatus = propPair.getChangeStatus();
					// A changed property writes two rows, the old value struck out followed by the
					// new one. An added property writes only the finished value.
					switch (changeStatus)
					{
						case PROPERTY_HAS_NO_CHANGE:
							logger.debug( Messages.GenerateAuditReport_89 + propName );
							valOriginal = propPair.getOriginalPropertyStringValue();
							auditReportFile.write( getRowLevel2(PropertyState.NOCHANGE, escapeHtml(propName), escapeHtml(valOriginal)) );
							break;
						case PROPERTY_HAS_CHANGED:
							logger.debug( Messages.GenerateAuditReport_90 + propName );
							valOriginal = propPair.getOriginalPropertyStringValue();
							valFinished = propPair.getFinishedPropertyStringValue();
							auditReportFile.write( getRowLevel2(PropertyState.OLD, escapeHtml(propName), escapeHtml(valOriginal)) );
							auditReportFile.write( getRowLevel2(PropertyState.NEW, escapeHtml(propName), escapeHtml(valFinished)) );
							break;
						case PROPERTY_WAS_ADDED:
							logger.debug( Messages.GenerateAuditReport_91 +propName);
							valFinished = propPair.getFinishedPropertyStringValue();
							auditReportFile.write( getRowLevel2(PropertyState.ADDED, escapeHtml(propName), escapeHtml(valFinished)) );
							break;
						default:
							break;						
					}
					
					// This counts once per property pair, not per object. Pairs whose status falls
					// to the default branch are counted even though no row is written.
					status.incrementSuccessCount();
				}
			
				// This closes the level 2 table opened by getLevel2Header for this object.
				auditReportFile.write( getLevel2Footer() );
			}
		}
		
		// Closing the writer flushes the report. Until then the file on disk may be incomplete.
		auditReportFile.write( getFileEnding() );
		} finally {
			auditReportFile.close();
		}
	}

	
	/**
	 * Combines many labels into a single string with the labels delimited.
	 * @param delimiter
	 * 				Delimiter to use to delimit labels
	 * @param names
	 * 				List of labels to output
	 * @return		String containing all labels delimited by the specified delimiter
	 */
	private String combineLabelsWithDelimiter( String delimiter, String...names)
	{
		StringBuilder sb = new StringBuilder();
		int numParams = names.length;
		// Null entries become empty strings, and the delimiter goes only between entries. For
		// example ("a", null, "c") with " : " gives "a :  : c".
		for (int i = 0; i < numParams; i++) {
			String name = names[i];
			sb.append((name != null) ? names[i] : "");
			if ( i < numParams - 1) sb.append(delimiter);
		}
		return sb.toString();
	}
	
	
	/**
	 * Returns an HTML table tag from the specified parameters.
	 * @param isHeader
	 * 				If <code>true</code> then this variable signifies that the table is intended for headers
	 * @param modified
	 * 				If <code>true</code> then this variable signifies a modified object in the audit file
	 * @param name
	 * @param os
	 * @param id
	 * @param classId
	 * @param accessAllowed
	 * @return
	 * 				String containing HTML table tag with updated tags. If modified = true then 
	 * 				attribute will accompany the table start tag
	 */
	private String getTableLevel1( 	boolean isHeader,
									boolean modified,	
									String name,
									String classId, 
									String objectId, 
									String os,
									String accessAllowed )
	{
		String combinedLabel = combineLabelsWithDelimiter(" : ", name, classId, objectId, os );
		
		StringBuilder sb = new StringBuilder();

		// The modified attribute is added only for objects with a change. Header tables are always
		// built unmodified.
		if( modified )
			sb.append (new StringBuilder("<table class=\"lvl1\" modified=\"true\">").append(newLine).toString());
		else
			sb.append (new StringBuilder("<table class=\"lvl1\">").append(newLine).toString());

		// The header row gets a fixed background colour, while object rows use the "strong" class.
		if( isHeader )
			sb.append ("<tr style=\"background-color:#FDFFC7\">");//$NON-NLS-1$
		else
			sb.append (new StringBuilder("<tr class=\"strong\">").append(newLine).toString());//$NON-NLS-1$
		
		sb.append("<td>");//$NON-NLS-1$
		sb.append(combinedLabel);
		sb.append (new StringBuilder("</td>").append(newLine).toString());//$NON-NLS-1$
		
		sb.append("<td>");//$NON-NLS-1$
		sb.append(accessAllowed);
		sb.append(new StringBuilder("</td>").append(newLine).toString());//$NON-NLS-1$

		sb.append (new StringBuilder("</tr>").append(newLine).toString());//$NON-NLS-1$
		sb.append (new StringBuilder("</table>").append(newLine).toString());//$NON-NLS-1$
		
		return sb.toString();
	}
	
	private String getTableLevel1Header()
	{
		String name = Messages.GenerateAuditReport_104; //$NON-NLS-1$
		String classId = Messages.GenerateAuditReport_105; //$NON-NLS-1$
		String objectId = Messages.GenerateAuditReport_106; //$NON-NLS-1$
		String objectStore = Messages.GenerateAuditReport_107; //$NON-NLS-1$
		String accessAllowed = Messages.GenerateAuditReport_0; //$NON-NLS-1$
		
		return getTableLevel1(true, false, name, classId, objectId, objectStore, accessAllowed);
	}

	
	private String getLevel2Header() 
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append (new StringBuilder("<table class=\"lvl2\">").append(newLine).toString());
		
		// The column header row uses NOCHANGE so it carries no marker and no extra class.
		sb.append(getRowLevel2(PropertyState.NOCHANGE, Messages.GenerateAuditReport_110, Messages.GenerateAuditReport_111) );
		
		return sb.toString();
	}
	
	private String getLevel2Footer() 
	{
		return new StringBuilder("</table>").append(newLine).toString();//$NON-NLS-1$
	}
	
	private String getRowLevel2(PropertyState propertyState, String propertyName, String value) 
	{
		propertyName = ( propertyName != null ) ? propertyName : "";
		// A null value becomes the escaped NULL marker so the row can be greyed out below.
		// Callers escape the value first, so a real value of "<null>" arrives as "&lt;null&gt;"
		// and is not styled as a missing value. Only an actual null is styled that way.
		boolean isPropertyValueNull = ( value == null );
		value = ( value != null ) ? value : escapeHtml(NULL);
		
		String state = "";//$NON-NLS-1$
		String clazz = "";//$NON-NLS-1$
		
		// Markers and classes: OLD gives "-" with strike-through, NEW gives "+" and ADDED gives
		// "++", both with the replace class. NOCHANGE gives neither.
		switch (propertyState) 
		{
			case NOCHANGE:
				state = "";//$NON-NLS-1$
				break;
			
			case OLD:
				state = "-";//$NON-NLS-1$
				clazz=" class=\"strike\"";//$NON-NLS-1$
				break;
				
			case NEW:
				state = "+";//$NON-NLS-1$
				clazz=" class=\"replace\"";//$NON-NLS-1$
				break;	
				
			case ADDED:
				state = "++";//$NON-NLS-1$
				clazz=" class=\"replace\"";//$NON-NLS-1$
				break;
				
			default:
				break;
		
		}
		
		StringBuilder sb = new StringBuilder();
		
		// Start of row
		sb.append (new StringBuilder("<tr>").append(newLine).toString());
		
		// Add state of row: '+' or '-' or '++' 
		sb.append(new StringBuilder("<td>").append(state).append("</td>").append(newLine).toString() );
		
		// Column for property name
		sb.append (new StringBuilder("<td").append(clazz).append(">").toString());//$NON-NLS-1$
		sb.append(propertyName);
		sb.append (new StringBuilder("</td>").append(newLine).toString());//$NON-NLS-1$
		
		// Column for property value
		if( isPropertyValueNull )
			sb.append (new StringBuilder("<td").append(clazz).append(" style=\"color:#888;\">").toString());//$NON-NLS-1$
		else
			sb.append (new StringBuilder("<td").append(clazz).append(">").toString());//$NON-NLS-1$
		sb.append(value);
		sb.append (new StringBuilder("</td>").append(newLine).toString());//$NON-NLS-1$
		
		// End of row
		sb.append (new StringBuilder("</tr>").append(newLine).toString());//$NON-NLS-1$
		
		return sb.toString();
	}
	
	private String getFileEnding() 
	{
	
		StringBuilder sb = new StringBuilder();
		
		sb.append (new StringBuilder("</body>").append(newLine).toString());//$NON-NLS-1$
		sb.append("</html>");//$NON-NLS-1$
		
		return sb.toString();
	}
	
	
	private void parseOptions( Node cmdDoc ) throws XPathExpressionException 
	{
		String opName = cmdDoc.getNodeName();
		
		// These XPaths are absolute and use the operation node's own element name. They must stay
		// in step with the element names createDeployOpFile writes.
		Node nodeAuditFile = XPathUtil.getNodeUsingXPath( cmdDoc, "/DeploymentOperation/"+opName+"/AuditFile" );
		auditFileName = valueOf(nodeAuditFile);

		Node nodeReportFile = XPathUtil.getNodeUsingXPath( cmdDoc, "/DeploymentOperation/"+opName+"/AuditReport" );
		reportFileName = valueOf(nodeReportFile);

		Node nodeDetailedReport = XPathUtil.getNodeUsingXPath( cmdDoc, "/DeploymentOperation/"+opName+"/AuditReport/@detailed" );
		// Only the exact text "true" turns on object details. Any other value, or a missing
		// attribute, gives the summary-only report.
		detailedReport = "true".equals(valueOf(nodeDetailedReport));
	}
	

	/**
	 *	Creates an XML file for running the GenerateAuditReport Operation.
	 */
	static public void createDeployOpFile( 	String deploymentOperationFilename, 
											String deploymentTreeLocation,
											String auditFilename,
											String auditReportFilename,
											boolean detailedReport ) throws AbortOperationException 
	{		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		// Set up the XML Header
		sb.append( getOperationXmlHeader( deploymentTreeLocation ) );

		// Start of Operation
		sb.append ("\t<"+OPERATION_NAME+">" + newLine ); 
		
				
		//	Options for the operation
		sb.append( "\t\t<AuditFile>" + XPathUtil.addCleanXMLText(auditFilename) + "</AuditFile>"			  		   + newLine );
		// The detailed attribute is always written as "true" or "false", which is what
		// parseOptions compares against.
		sb.append( "\t\t<AuditReport detailed=\"" + ( detailedReport ? "true" : "false" ) + "\">" + XPathUtil.addCleanXMLText(auditReportFilename) + "</AuditReport>"	+ newLine );
		

		// End of Operation
		sb.append ("\t</"+OPERATION_NAME+">" + newLine );
		sb.append ("</DeploymentOperation>"  + newLine );

		//	Write contents to Deployment Operation XML file
		String xmlContent = sb.toString();
		writeDeploymentOperationFile( deploymentOperationFilename, xmlContent );
	}
	
	/**
	 * Row states for the property table, used by getRowLevel2 to pick the marker and CSS class.
	 */
	public static enum PropertyState {NOCHANGE, OLD, NEW, ADDED}	
	
}
