/*
 * Exports process engine configuration from a VWSession to an XML file, and filters configuration
 * XML before importing it, guided by an optional import/export options file. The static export
 * method builds an Export for the session and writes the configuration to a temp file named after
 * the destination. It then runs an XSL transform that stamps the source connection point, isolated
 * region and object store into the destination file, and deletes the temp file. Export and Import
 * each accept the options file in their constructor and read it when they run, and each logs off
 * its session in releaseResources. Static helpers also copy numbered PEImportExportOptions blocks
 * out of a saved manifest into separate files.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import filenet.vw.api.IVWtoXML;
import filenet.vw.api.VWApplicationSpaceDefinition;
import filenet.vw.api.VWClassFactory;
import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSystemConfiguration;
import filenet.vw.api.VWTableDefinition;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWXMLConfiguration;
import filenet.vw.base.VWImportExportOptions;
import filenet.vw.base.VWXMLWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

public class PEConfiguration 
{
	/**
	 * Passed as the last argument on every VWClassFactory call in this class, by both Export and
	 * Import.
	 */
	private static int IT_NUM = 234;
	
	/**
	 * Holds a session and an options file name that is kept only if the file existed when the
	 * object was built; otherwise m_exportOptionsFileName stays null and everything is exported.
	 */
	public static class Export
    {
		VWSession m_vwSession;
		String    m_exportOptionsFileName = null;
		
		public Export(VWSession session, String exportOptionsFileName) throws Exception
		{	
			this.m_vwSession = session;
			
			// treat a blank options file name as no options file
			if(exportOptionsFileName != null && exportOptionsFileName.trim().length() == 0)
				exportOptionsFileName = null;

			// A name pointing to a missing file is dropped after a message, so the later export
			// falls back to the defaults in getObjectsForExport instead of failing on the read.
			if (exportOptionsFileName != null && (new File(exportOptionsFileName)).exists())
			{
				m_exportOptionsFileName = exportOptionsFileName;
				System.out.println(NLS.bind(Messages.PEConfiguration_PSTR_CHECKINGOPTIONFILE, m_exportOptionsFileName));
			}
			else
			{
				System.out.println((exportOptionsFileName == null) ? Messages.PEConfiguration_STR_NOOPTIONSFILE : 
					NLS.bind(Messages.PEConfiguration_PSTR_OPTIONFILEDOESNOTEXIST, exportOptionsFileName));
			}
		}

		public VWSession getVWSession() {
			return m_vwSession;
		}
		
		/**
		 * Uses the same object selection as exportSystemToFile, but collects the XML in memory and
		 * returns it as a string.
		 */
		public String exportSystem() throws Exception
		{
			StringBuffer buf = new StringBuffer();
			VWXMLConfiguration.exportConfiguration(this.getObjectsForExport(), buf);
			return buf.toString(); 			
		}
		
		/**
		 * Narrows one kind of table definition to the names listed in the options file. With no
		 * items, or with the single wildcard "*", it prints msg and leaves every item's flag as it
		 * was. Otherwise it first clears the flag on every item, so anything not named is left
		 * out. It then sets the flag on each item whose name matches exactly and case-sensitively.
		 * A listed name with no match is ignored, and a null or empty name list leaves every item
		 * deselected.
		 */
		private void checkExportability(String[] names, VWTableDefinition[] items, String msg) throws VWException
		{
			int n = names == null ? 0 : names.length;
			int nTableItems = items == null ? 0 : items.length;
			
			if (nTableItems == 0 || (n == 1 && names[0] != null && names[0].equals("*")))
			{
				System.out.println(msg);
				return;
			}
			
			// clear all isSelectedForExport flag
			for (int i=0; i<nTableItems; i++)
				VWClassFactory.setIsSelectedForExport(items[i], false, IT_NUM);			
			
			for (int i=0; i<n; i++)
				for (int j=0; j<nTableItems; j++)
					if (items[j].getName().equals(names[i]))
					{
						VWClassFactory.setIsSelectedForExport(items[j], true, IT_NUM);
						System.out.println(NLS.bind(Messages.PEConfiguration_PSTR_EXPORTING, names[i]));
					}
		}
		
		/**
		 * Uses the same selection logic as checkExportability, but through the application-space
		 * flag setter; an empty item array returns here without printing anything.
		 */
		private void checkExportability4AppSpaces(String[] names, VWApplicationSpaceDefinition[] items) throws VWException
		{
			int n = names == null ? 0 : names.length;
			int nTableItems = items == null ? 0 : items.length;
			
			if (nTableItems == 0)
				return;

			if (n == 1 && names[0] != null && names[0].equals("*"))
			{
				System.out.println(Messages.PEConfiguration_STR_EXPORTING_ALL_APPSPACESS);
				return;
			}
			
			// clear all isSelectedForExport flag
			for (int i=0; i<nTableItems; i++)
				VWClassFactory.VWApplicationSpaceDefinition_setIsSelectedForExport(items[i], false, IT_NUM);			
			
			for (int i=0; i<n; i++)
				for (int j=0; j<nTableItems; j++)
					if (items[j].getName().equals(names[i]))
					{
						VWClassFactory.VWApplicationSpaceDefinition_setIsSelectedForExport(items[j], true, IT_NUM);
						System.out.println(NLS.bind(Messages.PEConfiguration_PSTR_EXPORTING, names[i]));
					}
		}
		
		/**
		 * Builds the ordered list passed to the XML export: system administration, then each user
		 * record, then the system configuration last. Without an options file all three flags stay
		 * true and no per-item filtering is done. The checkExportability calls set flags on
		 * definitions fetched from vwSystemConfiguration, so they must run on the same instance
		 * that is added to the list below.
		 */
		private IVWtoXML[] getObjectsForExport() throws Exception
        {
			boolean bIncludeSysAdmin = true;
			boolean bIncludeUserInfo = true;
			boolean bIncludeRegionProperties = true;
			VWSystemConfiguration vwSystemConfiguration = this.m_vwSession.fetchSystemConfiguration();
			
			if (this.m_exportOptionsFileName != null)
			{
				VWImportExportOptions vwExportOption = VWImportExportOptions.Read(this.m_exportOptionsFileName);
	            bIncludeSysAdmin = vwExportOption.getIncludeSystemAdministration();
	            bIncludeUserInfo = vwExportOption.getIncludeUserInfo();
	            bIncludeRegionProperties = vwExportOption.getIncludeRegionProperties();
	            
	            // Filter on items to export (0 = queues, 2 = logs, 1 = rosters, 3 = application spaces)
	            this.checkExportability(vwExportOption.getIncludeNames(0), vwSystemConfiguration.getQueueDefinitions(), Messages.PEConfiguration_STR_EXPORTING_ALL_QUEUES);
	            this.checkExportability(vwExportOption.getIncludeNames(2), vwSystemConfiguration.getLogDefinitions(), Messages.PEConfiguration_STR_EXPORTING_ALL_LOGS);
	            this.checkExportability(vwExportOption.getIncludeNames(1), vwSystemConfiguration.getRosterDefinitions(), Messages.PEConfiguration_STR_EXPORTING_ALL_ROSTERS);
	            this.checkExportability4AppSpaces(vwExportOption.getIncludeNames(3), vwSystemConfiguration.getApplicationSpaceDefinitions());
			}
			
			Vector<IVWtoXML> objList = new Vector<IVWtoXML>();
						
			if (bIncludeSysAdmin)
			{
				objList.add(this.m_vwSession.fetchSystemAdministration());
				System.out.println(Messages.PEConfiguration_STR_EXPORTSYSADMIN);
			}
			
			if (bIncludeUserInfo)
			{
				// Fetches user records with the arguments 200 and false; a null result is treated
				// as no users.
				VWUserInfo[] userInfoList = this.m_vwSession.fetchUserRecords(200, false);
				int nItems = userInfoList == null ? 0 : userInfoList.length; 

				for (int i=0; i<nItems; i++)
				{
					objList.add(userInfoList[i]);
					System.out.println(NLS.bind(Messages.PEConfiguration_PSTR_EXPORTING_USER, userInfoList[i].getName())); 
				}
			}
			
			// Region properties are not added as their own object; inclusion is carried on the
			// system configuration's export flag, set just below.
			if (bIncludeRegionProperties)
			{
				System.out.println(Messages.PEConfiguration_STR_EXPORTREGPROP);
			}
            // Add the VWRegionProperties object to region properties setting
			VWClassFactory.VWSystemConfiguration_setIsSelectedForExport(vwSystemConfiguration, bIncludeRegionProperties, IT_NUM);
			// The system configuration is added whether or not region properties are included;
			// only its export flag differs.
			objList.add(vwSystemConfiguration);

			return objList.toArray(new IVWtoXML[0]);
        }
		
		/**
		 * A null file name makes this a no-op: nothing is fetched or written.
		 */
		public void exportSystemToFile(String fileName) throws Exception
		{
			if (fileName != null)
				VWXMLConfiguration.exportConfigurationToFile(this.getObjectsForExport(), fileName);
		}
		
		/**
		 * Logs off the session given to the constructor; any logoff exception is ignored, which
		 * lets callers run this in a finally block without replacing the original error.
		 */
		public void releaseResources()
		{
			if (this.m_vwSession != null)
			{
				try
				{
					this.m_vwSession.logoff();
				} catch (Exception ex) { }
			}
		}
    }
	
	/**
	 * Filters a configuration XML document held in m_vwXMLWrapper according to the options file,
	 * then imports it into the session. importOptions starts at 1 (overwrite), and selectImport
	 * may OR in 0x10 to skip user info.
	 */
	public static class Import
	{
		VWSession      m_vwSession;
		String         m_importOptionsFileName = null;
		int            importOptions = 1;
		VWXMLWrapper   m_vwXMLWrapper = null;
		
		public Import(VWSession session, String importOptionsFileName) throws Exception
		{	
			this.m_vwSession = session;
			
			// treat a blank options file name as no options file
			if(importOptionsFileName != null && importOptionsFileName.trim().length() == 0)
				importOptionsFileName = null;

			if (importOptionsFileName != null && (new File(importOptionsFileName)).exists())
			{
				m_importOptionsFileName = importOptionsFileName;
				System.out.println(NLS.bind(Messages.PEConfiguration_PSTR_CHECKINGOPTIONFILE, importOptionsFileName));
			}
			else
			{
				System.out.println((importOptionsFileName == null) ? Messages.PEConfiguration_STR_NOOPTIONSFILE : 
					NLS.bind(Messages.PEConfiguration_PSTR_OPTIONFILEDOESNOTEXIST, importOptionsFileName));
			}
		}
		
		/**
		 * Assigns the whole mode value, so any bit selectImport has OR-ed in is dropped; the
		 * progress log labels any value other than 1 as merge.
		 */
		public void setOverwrite()
		{
			importOptions = 1;
		}
		
		public void setMerge()
		{
			importOptions = 2;
		}
		
		public VWSession getVWSession() {
			return m_vwSession;
		}
		
		public void releaseResources()
		{
			if (this.m_vwSession != null)
			{
				try
				{
					this.m_vwSession.logoff();
				} catch (Exception ex) { }
			}
		}
		
		/**
		 * Uses an exact, case-sensitive match; a null list gives false, so checkForInclusion then
		 * removes every node of that type.
		 */
		private boolean nameIsInList(String s, String[] list)
		{
			int nItems = list == null ? 0 : list.length;
			for (int i=0; i<nItems; i++)
			{
				if(s.equals(list[i]))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Prunes one kind of definition from the XML before import. The wildcard "*" keeps
		 * everything; otherwise it finds the type's array node and removes each child whose Name
		 * attribute is not listed. Example: names {"A"} with items A and B removes only B. A
		 * missing array node leaves the document untouched. The children are collected into an
		 * array first, so removing them inside the loop skips none.
		 */
		private void checkForInclusion(VWImportExportOptions options, Node systemConfigurationNode, int type)
		{
            String[] includeNames = options.getIncludeNames(type);
            int nNames = includeNames == null ? 0 : includeNames.length;
        	if (nNames == 1 && includeNames[0] != null && includeNames[0].equals("*"))
        		return;
			Node itemList = VWXMLWrapper.getNodeNamed(systemConfigurationNode, 
					options.getArrayOfNodeNameInSystemConfiguration(type));
			if (itemList != null)
			{
				Node[] nodes = VWXMLWrapper.getNodesNamed(itemList, options.getNodeNameInSystemConfiguration(type));
				int nItems = nodes == null ? 0 : nodes.length;
				
				for (int i=0; i<nItems; i++)
				{
					String name = VWXMLWrapper.getNodeAttribute(nodes[i], "Name");
					if(!nameIsInList(name, includeNames))
						itemList.removeChild(nodes[i]);
				}
			}
		}
		
		/**
		 * Filters the loaded document in place, imports it and returns a text log. With an options
		 * file, the log starts with the mode. User info is either logged or excluded through the
		 * 0x10 bit, and the SystemAdministration subtree is removed when excluded. Definition
		 * types 0 to 3 are then pruned in turn. Without an options file the whole document is
		 * imported as is.
		 */
		private String selectImport() throws Exception
		{
			StringBuffer progressLog = new StringBuffer();
			
			Node rootNode = this.m_vwXMLWrapper.getRootNode();
			// Existence is checked again here instead of relying on the constructor's check.
			if (m_importOptionsFileName != null && (new File(m_importOptionsFileName)).exists())
			{
				System.out.println(NLS.bind(Messages.PEConfiguration_VWSTR_CHECKINGIMPORTFILE, new Object[] {m_importOptionsFileName}));
				VWImportExportOptions options = VWImportExportOptions.Read(m_importOptionsFileName);
				
				progressLog.append(NLS.bind(Messages.PEConfiguration_STR_IMPORTOPTIONS, importOptions == 1 ? Messages.PEConfiguration_STR_IMPORT_OVERWRITE : Messages.PEConfiguration_STR_IMPORT_MERGE));

				// if user wants to ignore user info when performing import
				if (!options.getIncludeUserInfo())
					importOptions |= 0x10;
				else
					progressLog.append(Messages.PEConfiguration_STR_IMPORTING_USER);
				
				// if user wants to ignore system administration settings
				if (!options.getIncludeSystemAdministration())
				{
					// Drop out the SystemAdministration subtree
					Node sysAdminNode = VWXMLWrapper.getNodeNamed(rootNode, "SystemAdministration");
					if (sysAdminNode != null)
						rootNode.removeChild(sysAdminNode);
				}
				else
					progressLog.append(Messages.PEConfiguration_STR_IMPORTING_SYSTEM_ADMIN);
				
				Node systemConfigurationNode = VWXMLWrapper.getNodeNamed(rootNode, "SystemConfiguration");
				if (systemConfigurationNode != null)
				{
					this.checkForInclusion(options, systemConfigurationNode, 0);
	                this.checkForInclusion(options, systemConfigurationNode, 1);
	                this.checkForInclusion(options, systemConfigurationNode, 2);
	                this.checkForInclusion(options, systemConfigurationNode, 3);
				}
			}
			else
				System.out.println(Messages.PEConfiguration_STR_FULLIMPORT);
			
			VWClassFactory.VWXMLConfiguration_importConfiguration(this.m_vwSession, this.m_vwXMLWrapper.getDocument(), importOptions, progressLog, IT_NUM);
			// Appended only if the import call above returns without throwing.
			progressLog.append(Messages.PEConfiguration_STR_IMPORT_SUCCEEDED);
				
			return progressLog.toString();
		}

	}
	
	/**
	 * Prints msg followed by server name, isolated region and connection point; any failure
	 * reading these is ignored, so the caller carries on.
	 */
	private static void printVWSessionInfo(String msg, VWSession ses)
	{
		try
		{
			System.out.println(msg + ses.getServerName() + ", " + ses.getIsolatedRegion() + ", " + ses.getConnectionPointName() + ".");
		} catch (Exception ex) { }		
	}

	/**
	 * Builds an XSLT that copies the index-th PEImportExportOptions element under
	 * SavedManifest/Workflows. XPath positions start at 1, so index 1 selects the first; index 2
	 * yields the predicate [2].
	 */
	static public String getXSLTforIndexedPEImportExportOptions(int index)
	{
		String sIndex = Integer.toString(index);
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">");
		sb.append("<xsl:output method=\"xml\" indent=\"yes\"/>");
		sb.append("<xsl:template match=\"/\">");
		sb.append("<xsl:copy-of select=\"SavedManifest/Workflows/PEImportExportOptions[");
		sb.append(sIndex);
		sb.append("]\"/>");
		sb.append("</xsl:template>");
		sb.append("</xsl:stylesheet>");
		String xslt = sb.toString();		
		return xslt;			
	}
	
	/**
	 * Writes each PEImportExportOptions block of the package file to its own numbered file,
	 * starting at index 1. It stops at the first index whose XSLT result does not contain the
	 * element, and a missing source file writes nothing. Each result is written as UTF-8, and an
	 * IOException aborts the operation.
	 */
	static public void extractPEImportExportOptions(String sourceFileName, String baseDestFileName) throws AbortOperationException 
	{
		// Extract any PEImportExportOptions files found in the package file
		File sourceFile = new File(sourceFileName);
		if (sourceFile.exists())
		{
			boolean keepProcessing = true;
			int index = 0;
			do 
			{
				index++;
				String indexedFileName = Util.getIndexedFileName(baseDestFileName, index);
				String xslt = getXSLTforIndexedPEImportExportOptions(index);
				String xmlResult = XSLTUtil.extractXMLUsingXSLString(sourceFileName, xslt);
				// A result with the tag name at position 0 counts as not found and ends the loop.
				if (xmlResult != null && xmlResult.indexOf("PEImportExportOptions") > 0)
				{
					
					// Add the namespace to the PEImportExportOptions
					int posPEImportExportTag = xmlResult.indexOf("<PEImportExportOptions");
					int lenPEImportExportTag = "<PEImportExportOptions".length();
					StringBuffer sb = new StringBuffer();
					// Splits the text right after the tag name, so "<PEImportExportOptions>"
					// becomes "<PEImportExportOptions xmlns=... >", with the namespace as the
					// element's first attribute.
					sb.append(xmlResult.substring(0, posPEImportExportTag+lenPEImportExportTag));
					sb.append(" ");
					sb.append("xmlns=\"http://fentanix.com/vw/api/configuration/importexport/schema/1.0\"");
					sb.append(" ");
					sb.append(xmlResult.substring(posPEImportExportTag + lenPEImportExportTag));
					xmlResult = sb.toString();
					
					// Write to the destination file name
					Writer writer = null;
					try 
					{
					    writer = new BufferedWriter(new OutputStreamWriter(
					          new FileOutputStream(indexedFileName), "utf-8"));
					    writer.write(xmlResult);
					} 
					catch (IOException ex) 
					{
						throw new AbortOperationException(ex);
					}   
					finally 
					{
					   try 
					   {
						   writer.close();
					   } 
					   catch (Exception ex) {}
					}						
				}
				else
				{
					keepProcessing = false;
				}
			}
			while (keepProcessing);						
		}									
	}
	
	/**
	 * Runs the bundled stylesheet over the exported file, passing the connection point, isolated
	 * region and object store as sourceCP, sourceIR and sourceOS; a null object store is passed as
	 * an empty string. It does nothing if the source file does not exist, and deletes that file
	 * afterwards only when asked.
	 */
	static private void addSourceCPAttribute(String sourceFileName, String destFileName, String connectionPointName, String isolatedRegionName, String objectStoreName, boolean deleteSourceFileAfterConvert) throws AbortOperationException 
	{
		File sourceFile = new File(sourceFileName);
		if (sourceFile.exists())
		{
			String schemaPackage = "com.fentanix.deployment.common";
			String xslPath = "res/PEExportConfigFileTransform.xsl";
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("sourceCP", connectionPointName);
			paramMap.put("sourceIR", isolatedRegionName);
			paramMap.put("sourceOS", objectStoreName != null ? objectStoreName : "");
			Util.transformXMLFileUsingXSLFile(sourceFileName, destFileName, schemaPackage, xslPath, paramMap);
			
			if (deleteSourceFileAfterConvert)
				sourceFile.delete();
		}
	}

	static public void export(String sourceCP, VWSession session, String destFileName, String exportOptionsFile) throws AbortOperationException 
	{
		Export exporter = null;
		
		String destFileJustName = Util.getNameOfFile(destFileName);
		String firstPartOfDestFileName = Util.getFilenameWithoutExtension(destFileJustName);
		// The extension is whatever follows the base name, so the temp file keeps the
		// destination's suffix.
		String extension = destFileJustName.substring(firstPartOfDestFileName.length());
		
		File tempFile = Util.createTempFile(firstPartOfDestFileName, extension);
		String tempFileName = tempFile.getAbsolutePath();
		
		// Region and object store are read from the session before the exporter logs it off in
		// finally.
		int ir = session.getIsolatedRegion();
		String sourceIR = Integer.toString(ir);
		String sourceOS = session.getObjectStoreSymbolicName();
		
		try
		{
			exporter = new Export(session, exportOptionsFile);
			if (exporter != null)
			{
				printVWSessionInfo(Messages.PEConfiguration_STR_SOURCESYSTEM, exporter.getVWSession());
				System.out.println(NLS.bind(Messages.PEConfiguration_VWSTR_EXPORTING_TOFILE, new Object[] {tempFileName} ));
				
				exporter.exportSystemToFile(tempFileName);
				
				addSourceCPAttribute(tempFileName, destFileName, sourceCP, sourceIR, sourceOS, true);
			}
		}
		catch (Exception ex)
		{
			// Failures in creating the exporter, writing the export or running the transform are
			// wrapped here, and the session is logged off in either case.
			throw new AbortOperationException(ex);
		}
		finally
		{
			if (exporter != null)
				exporter.releaseResources();
		}	
	}
}
