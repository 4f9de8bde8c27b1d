package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentLogger;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvert;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Module support for processing of ICM pages (CmAcmPage objects).<br>
 * <br>
 * The page content is a zip archive whose *.html entries contain widgets with data-dojo-props
 * like:
 * 
 * <pre>
 * data-dojo-props='name:"...",widgetProperties:{printSectionId:"..."},widgetPropertiesToRemap:{printSectionId:"string"}'
 * </pre>
 * 
 * Every property marked as "string" in widgetPropertiesToRemap is taken as a property whose value
 * (found in widgetProperties) must be mapped across environments.
 * 
 * <br>
 * When creating a half map, these values are registered under the "ICMPages" service with the key
 * pageid.attachpoint.name.propname. When converting, the values are replaced by the mapped values
 * found through the registry.
 */
public class ICMPageModule extends ModuleBase_ObjectStore
{
	/*
	 * Class used for instance data
	 */
	class InstanceData
	{
		/**
		 * Default ctr
		 * 
		 * @param op
		 */
		InstanceData(IDeploymentOp op)
		{
			this.op = op;
		}

		/**
		 * Defaults stay when the object lacks the matching property. currentPageId stays null,
		 * which appears as "null" in descriptions and registry keys.
		 */
		protected String currentObjectName = ""; //$NON-NLS-1$
		protected String currentObjectID = ""; //$NON-NLS-1$
		protected int currentMajorVersion = 0;
		protected int currentMinorVersion = 0;
		protected String currentPageId;
		protected IDeploymentOp op = null;

		// Cached result of toString, used to provide useful info in logs and errors.
		private String desc = null;

		/**
		 * The description is built once and cached, so it reflects the fields as they were at the
		 * first call. Call it only after prepareForProcessing has filled them in.
		 */
		public String toString()
		{
			if (desc == null)
			{
				// The format is id.name.pageid. For example, ID "{A1}", name "Home" and page id
				// "P1" give "{A1}.Home.P1".
				desc = new StringBuilder().append(currentObjectID).append(".").append(currentObjectName) //$NON-NLS-1$
						.append(".").append(currentPageId).toString(); //$NON-NLS-1$
			}
			return desc;
		}
	}

	/**
	 * Apply conversion. This uses the supplied registry to map content values present in some
	 * elements.
	 * 
	 * @param op
	 *            -- operation object passed in.
	 * @throws MappingException
	 */
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException,
			AbortOperationException
	{
		InstanceData instanceData = null;

		// We need to store one each of these for each object touched.
		instanceData = new InstanceData(op);
		// The op keeps this object, and prepareForProcessing also places it in the thread-local
		// that processContentTransfer reads.
		op.setInstanceData(instanceData);

		// This must run before processContentElements. The engine calls back into
		// processContentTransfer on this thread, and that method finds its data only through the
		// thread-local.
		prepareForProcessing(op.getDeploymentDataIPO(), instanceData, op.getLogger());

		// here we process content elements
		op.processContentElements(this);
	}

	/**
	 * Create a half map. This usage actually takes in all the contained
	 * widgetPropertiesToRemap/widgetProperties pairs and sets them up in the registry.
	 * 
	 * @param op
	 *            -- operation object passed in.
	 * @throws MappingException
	 */
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException,
			AbortOperationException
	{
		InstanceData instanceData = null;

		// Only SERVICE half maps register page values; any other map type leaves the page
		// untouched.
		if (op.getMapType() == DeploymentConstants.MapType.SERVICE)
		{
			// We need to store one each of these for each object touched.
			instanceData = new InstanceData(op);
			op.setInstanceData(instanceData);

			prepareForProcessing(op.getDeploymentDataIPO(), instanceData, op.getLogger());

			// here we process content elements
			op.processContentElements(this);
		}
	}

	/**
	 * Validate this import operation.
	 * 
	 * @param op
	 *            -- operation object passed in.
	 * @throws ValidationException
	 */
	public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException,
			AbortOperationException
	{
	}

	/**
	 * Return this objects internal name.
	 * 
	 * @return the name.
	 */
	public String getDescriptiveName()
	{
		return "ICMPage"; //$NON-NLS-1$
	}

	/**
	 * Return the legal object types that this plugin can process.
	 * 
	 * @return the names as strings.
	 */
	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		Vector<String> names = new Vector<String>();

		// Only CmAcmPage objects are handed to this module.
		names.add("CmAcmPage"); //$NON-NLS-1$

		return names;
	}

	/**
	 * Return object names to export/analyze.
	 * 
	 * @return
	 */
	public Vector<String> getObjectNamesForExportAndAnalysis()
	{
		return getObjectNamesForRetrievalAndConversion();
	}

	/*
	 * Internal method for a common prepare step before processing is done. All calls that deal with
	 * the actual data funnel through this method, albeit -after- the engine calls processXXX.
	 */
	private void prepareForProcessing(IDeploymentDataIPO op, InstanceData instanceData,
			IDeploymentLogger logger) throws MappingException, AbortOperationException
	{
		// Instance data is good across all threads, tInstanceData is for this thread.
		tInstanceData.set(instanceData);

		IndependentlyPersistableObject ipo = op.getIndependentlyPersistableObject();

		instanceData.currentObjectID = ipo.getObjectReference().getObjectIdentity();

		Properties props = ipo.getProperties();

		if (props != null)
		{
			// Each property is read only when present, so a missing one keeps the InstanceData
			// default.
			if (props.isPropertyPresent("CmAcmReferenceName")) //$NON-NLS-1$
			{
				// The page id becomes the first segment of every registry key built for this page.
				instanceData.currentPageId = props.getStringValue("CmAcmReferenceName"); //$NON-NLS-1$
			}
			if (props.isPropertyPresent("Name")) //$NON-NLS-1$
			{
				instanceData.currentObjectName = props.getStringValue("Name"); //$NON-NLS-1$
			}
			if (props.isPropertyPresent("MajorVersionNumber")) //$NON-NLS-1$
			{
				instanceData.currentMajorVersion = props.getInteger32Value("MajorVersionNumber"); //$NON-NLS-1$
			}
			if (props.isPropertyPresent("MinorVersionNumber")) //$NON-NLS-1$
			{
				instanceData.currentMinorVersion = props.getInteger32Value("MinorVersionNumber"); //$NON-NLS-1$
			}
		}
	}

	// Note that tInstanceData is really for the ConvertIPO and CreateHalfMapIPO
	// objects, but the instance data set there should be the same object.
	private static ThreadLocal<InstanceData> tInstanceData = new ThreadLocal<InstanceData>();

	public void processContentTransfer(IContentTransferData contentXfr) throws MappingException,
			AbortOperationException
	{
		// prepareForProcessing sets this on the same thread, because the engine passes no instance
		// data to this callback.
		InstanceData instanceData = tInstanceData.get();

		// Reached when no convert or half-map preparation ran on this thread.
		if (instanceData == null)
			throw new AbortOperationException("NO OPERATION???"); //$NON-NLS-1$

		IDeploymentOp op = instanceData.op;
		DeploymentConstants.OperationType opType = op.getOperationType();

		// If not one of the ones we care about, leave.
		if (opType != DeploymentConstants.OperationType.CREATE_HALFMAP
				&& opType != DeploymentConstants.OperationType.CONVERT_DATA)
		{
			// Other operation types leave the content stream unread.
			return;
		}

		InputStream inStream = null;

		try
		{
			inStream = contentXfr.getContentInputStream();

			if (opType == DeploymentConstants.OperationType.CREATE_HALFMAP)
			{
				createHalfmap(inStream, instanceData);
			}
			else if (opType == DeploymentConstants.OperationType.CONVERT_DATA)
			{
				OutputStream outStream = null;

				try
				{
					outStream = contentXfr.getContentOutputStream();
					// Without an output stream nothing is converted.
					if (outStream != null)
						convertPages(inStream, outStream, instanceData);
				}
				finally
				{
					if (outStream != null)
					{
						try
						{
							// Close failures are ignored so they cannot replace an exception
							// already in flight.
							outStream.close();
						}
						catch (Exception e)
						{
							/* ignore */
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Every failure leaves here wrapped in a new AbortOperationException, including an
			// AbortOperationException raised inside.
			throw new AbortOperationException(e);
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (Exception e)
				{
					/* ignore */
				}
			}
		}
	}

	/*
	 * We are going to read the incoming zipped stream and parse out the entries as we go for each
	 * html page therein. Each widget whose data-dojo-props contain widgetPropertiesToRemap yields
	 * its remappable properties. We place these in the passed map with the keys:
	 * pageid.attachpoint.name.propname and register them under the ICMPages service. This enables
	 * later differencing, using pagename and attach point as a 'fuzzy key' to find pairs that are
	 * technically the 'same' between two provided environments.
	 */
	private void createHalfmap(InputStream inStream, InstanceData data) throws IOException,
			AbortOperationException
	{
		data.op.getLogger().info(
				Messages.ICMPageModule_0,
				new String[]
				{ data.currentObjectID, data.currentObjectName, data.currentPageId });

		// put some info in here regarding what's happening.
		Map<String, String> m = extractEntries(inStream, data);

		// A page with no remappable widget properties registers nothing.
		if (m != null && m.size() > 0)
		{
			IDeploymentOpCreateHalfMap hmOp = (IDeploymentOpCreateHalfMap) data.op;
			IRegistry reg = hmOp.getRegistry();

			for (String k : m.keySet())
			{
				HashMap<String, String> properties = new HashMap<String, String>();

				// Registry entry info
				String registryKey = k;
				// This holds the page's current value for the property, which
				// conversion later compares against the mapped value.
				String registryValue = m.get(k);
				properties.put("Name", registryKey); //$NON-NLS-1$
				properties.put("Value", registryValue); //$NON-NLS-1$

				// This adds one ICMPages service entry per key, with Name as the composed key and
				// Value as the current value. Conversion looks it up by the same Name.
				reg.registerService("ICMPages", properties); //$NON-NLS-1$

				data.op.getLogger().info("{0}={1}", new String[]
				{ registryKey, registryValue });
			}
		}
	}

	/*
	 * Get name entries for this object, package them up as key => value. We must extract only the
	 * desired entries, corresponding to "string" in the "widgetPropertiesToRemap" stuff. We will
	 * place these, by computed name, into the returned map.
	 * 
	 * Once the registry -half-map- stuff is all set up with this data, later table access is then
	 * via the registry as any other table request, given the computed key.
	 */
	private Map<String, String> extractEntries(InputStream iStream, InstanceData data)
			throws IOException
	{
		// Holder for what comes out.
		Map<String, String> entriesToMap = new HashMap<String, String>();

		// Not closed here; processContentTransfer closes the underlying stream.
		ZipInputStream sourceFile = new ZipInputStream(iStream);
		ZipEntry entry = null;

		// Fetch and iterate over contents in zip.
		while ((entry = sourceFile.getNextEntry()) != null)
		{
			// Ignore directories
			if (entry.isDirectory())
				continue;

			// We only care about *.html stuff
			String entryName = entry.getName();

			// The suffix check is case-sensitive, so ".HTML" or ".htm" entries are skipped.
			if (!entryName.endsWith(".html")) //$NON-NLS-1$
				continue;

			// Instance of the parser for this specific page
			PageParser pp = new PageParser(sourceFile, data);

			// Let the parser do his thing, then grab whatever comes out.
			Map<String, String> m = pp.doParsing();

			// Keys are unique only per page id, attach point, widget name and property, so a later
			// page with the same combination overwrites the earlier value.
			if (m != null && m.size() > 0)
				entriesToMap.putAll(m);
		}

		return entriesToMap;
	}

	/**
	 * Copies the zipped content to the output, remapping the html pages on the way.
	 * 
	 * @param iStream
	 * @param oStream
	 * @param iData
	 * @throws Exception
	 */
	private void convertPages(InputStream iStream, OutputStream oStream, InstanceData iData)
			throws Exception
	{
		iData.op.getLogger().info(
				Messages.ICMPageModule_0,
				new String[]
				{ iData.currentObjectID, iData.currentObjectName, iData.currentPageId });

		ZipInputStream inZipStream = new ZipInputStream(iStream);
		ZipOutputStream outZipStream = new ZipOutputStream(oStream);
		ZipEntry entry = null;
		byte[] buf = new byte[2048];
		int count = 0;

		// move contents of zip to new zip (copy)
		while ((entry = inZipStream.getNextEntry()) != null)
		{
			// Only the name is carried over. Size and CRC are recomputed on write, which remapped
			// pages need because their length changes.
			ZipEntry entryOut = new ZipEntry(entry.getName());
			outZipStream.putNextEntry(entryOut);

			// Directory?
			if (entry.isDirectory())
			{
				// just read remaining bytes and write to output
				while ((count = inZipStream.read(buf, 0, 2048)) != -1)
				{
					outZipStream.write(buf, 0, count);
				}
			}
			else
			{
				// we only open html files..
				String entryName = entry.getName();
				// Non-html entries are copied byte for byte up to the end of the current entry.
				if (!entryName.endsWith(".html")) //$NON-NLS-1$
				{
					// just read remaining bytes and write to output
					while ((count = inZipStream.read(buf, 0, 2048)) != -1)
					{
						outZipStream.write(buf, 0, count);
					}
				}
				else
				{
					// Log this guy
					iData.op.getLogger().info("{0}:{1}", new String[]
					{ iData.toString(), entry.getName() });

					// Instance of the parser for this specific page
					PageParser pp = new PageParser(inZipStream, iData);

					// Let the parser do his thing, then use whatever comes out.
					String newPage = pp.doMapping();
					// A null result leaves the entry empty in the output.
					if (newPage != null)
						outZipStream.write(newPage.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$
				}
			}
			// Each entry must be closed before the next putNextEntry.
			outZipStream.closeEntry();
		}

		outZipStream.flush();
		// Closing writes the zip central directory; without it the archive is unreadable. This
		// also closes oStream.
		outZipStream.close();
	}

	/*
	 * Parser for a page, more or less plucks out content from one page in the zip it is handed. We
	 * use 'canned' strings to decide where to look for instances of cases where there are named
	 * properties of interest in the page. Those props then end up in the map, under special keys
	 * that help identify them and later re-use the call to the registry to map them between
	 * environments.
	 * 
	 * The doParsing method parses the page for stuff of interest used by this module.
	 * 
	 * The doMapping method remaps the page content with values found through the registry, which
	 * affects the -object content- of the objects processed.
	 */
	class PageParser
	{
		// These strings are used in parsing our page. This is a bit 'specific' at the moment,
		// based on a -specific- page element, and not intended to parse all page stuff.
		private static final String DATA_DOJO_PROPS = "data-dojo-props"; //$NON-NLS-1$
		private static final String DATA_DOJO_ATTACH_POINT = "data-dojo-attach-point"; //$NON-NLS-1$
		private static final String STRING = "string"; //$NON-NLS-1$
		private static final String NAME = "name"; //$NON-NLS-1$
		private static final String WIDGET_PROPERTIES = "widgetProperties"; //$NON-NLS-1$
		/**
		 * WIDGET_PROPERTIES is a prefix of this string, so a search for WIDGET_PROPERTIES can land
		 * on the remap member.
		 */
		private static final String WIDGET_PROPERTIES_TO_REMAP = "widgetPropertiesToRemap"; //$NON-NLS-1$

		// Separator used in composing the keys of props that are actually embedded inside other
		// objects in the overall page content: pageid.attachpoint.name.propname
		protected static final String DELIM = "."; //$NON-NLS-1$

		// Escaped "://" as written by JSONObject.toString; turned back into "://" when the remapped
		// widgetProperties are written into the page.
		protected static final String ESCAPED_SCHEME_SEPARATOR = ":\\/\\/"; //$NON-NLS-1$

		/*
		 * Search backward from index for data-dojo-attach-point='xxx-xxx-xxx' & return xxx-xxx-xxx
		 */
		private String getAttachPoint(String s, int index)
		{
			// Search backword for attach-point
			int i = s.lastIndexOf(DATA_DOJO_ATTACH_POINT, index);
			// The nearest attach point before index is used, even if it belongs to an earlier
			// element. When there is none, the result is null and shows as "null" in the key.
			if (i == -1)
				return null;

			// Now we have the point where this field exists, but we need the = sign and the actual
			// value inside the quotes.
			int eqX = s.indexOf("=", i); //$NON-NLS-1$

			// Come up with nothing?
			if (eqX == -1 || eqX >= index)
				return null;

			// Only single-quoted values are recognised, and the value must end before index.
			i = s.indexOf("'", eqX); //$NON-NLS-1$

			if (i == -1 || i >= index)
				return null;

			eqX = s.indexOf("'", i + 1); //$NON-NLS-1$

			if (eqX == -1 || eqX >= index)
				return null;

			// For example, data-dojo-attach-point='caseInfo' data-dojo-props=... yields
			// "caseInfo".
			return s.substring(i + 1, eqX);
		}

		/*
		 * Private method to handle the 'unpacking' of the strings in the JSon. Takes in the text
		 * from the data-dojo-props and puts each remappable widget property into the map as
		 * pageid.attachpoint.name.propname => value. Returns the parsed props if any property is to
		 * be remapped, otherwise null.
		 */
		private JSONObject parseDojoProps(String sDojoProp, Map<String, String> m,
				String attachPoint)
		{
			// This is set as soon as a "string" remap entry is seen. A failure later in the loop
			// therefore still returns dojoProps, with the entries added so far.
			boolean remapped = false;
			JSONObject dojoProps = null;
			Scanner scner = null;

			try
			{
				// Nothing there?
				if (sDojoProp == null)
					return null;

				// The first '=' is the one following data-dojo-props.
				int eqIndex = sDojoProp.indexOf('=');

				if (eqIndex == -1)
					return null;

				String propsBody = sDojoProp.substring(eqIndex + 1).trim();
				// Two characters or fewer is at most the enclosing quotes, with nothing to parse.
				if (propsBody == null || propsBody.trim().length() <= 2)
					return null;

				// get rid of the outermost quotes
				propsBody = "{" + propsBody.substring(1, propsBody.length() - 1) + "}"; //$NON-NLS-1$ //$NON-NLS-2$

				// The text ends at the first "}" after widgetPropertiesToRemap. That member must
				// come last and hold no nested braces, because anything after the cut is not seen.
				// A malformed or non-object body throws and is logged below.
				dojoProps = (JSONObject) JSON.parse(propsBody);

				// If there are widgetPropertiesToRemap, we adjust them
				if (dojoProps.containsKey(WIDGET_PROPERTIES_TO_REMAP))
				{
					JSONObject widgetPropertiesToMap = (JSONObject) dojoProps
							.get(WIDGET_PROPERTIES_TO_REMAP);
					// widgetProperties must precede widgetPropertiesToRemap to fall inside the
					// parsed text.
					JSONObject widgetProperties = (JSONObject) dojoProps.get(WIDGET_PROPERTIES);
					String name = "default"; //$NON-NLS-1$

					// Name prop in data props, if present. This is ALSO part of the key when it is
					// present
					try
					{
						// "default" survives only if this lookup throws, for instance when name is
						// not a String.
						name = (String) dojoProps.get(NAME);
					}
					catch (Exception ignore)
					{
					}

					// We have work to do only if this condition holds
					if (widgetPropertiesToMap.containsValue(STRING))
					{
						remapped = true;

						Set kSet = widgetPropertiesToMap.keySet();
						Iterator iter = kSet.iterator();

						while (iter.hasNext())
						{
							Object k = iter.next();
							Object v = widgetPropertiesToMap.get(k);
							// For example, page id "P1", attach point "caseInfo", name "Print" and
							// property printSectionId give the key
							// "P1.caseInfo.Print.printSectionId".
							if (v.equals(STRING))
							{
								// Need a unique name for this puppy, based on pageid, attachpoint,
								// name and property key.
								String propName = new StringBuilder()
										.append(iData.currentPageId).append(DELIM)
										.append(attachPoint).append(DELIM).append(name).append(DELIM)
										.append(k).toString();

								// Will find this value in widgetProperties.
								String propValue = (String) widgetProperties.get(k);

								// The value is whatever widgetProperties holds for that key.
								m.put(propName, propValue);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Errors are logged rather than thrown, so one bad widget does not stop the rest
				// of the page.
				iData.op.getLogger().error(Messages.ICMPageModule_2,
						new String[]
						{ iData.toString(), e.getMessage() });
			}
			finally
			{
				try
				{
					if (scner != null)
						scner.close();
				}
				catch (Exception ignore)
				{
				}
			}

			// Hand off our potentially changed stuff.
			return remapped ? dojoProps : null;
		}

		/*
		 * Reads the whole stream once into fileContents, decoded with the given charset.
		 */
		private String readFile(InputStream in, Charset charset) throws IOException
		{
			// The stream is read only once; later calls return the cached text. On a
			// ZipInputStream, end of stream comes at the end of the current entry, so only that
			// entry is consumed.
			if (fileContents == null)
			{
				ByteArrayOutputStream bStream = new ByteArrayOutputStream(1024);
				byte[] buffer = new byte[1024];
				int bytesRead = 0;

				while ((bytesRead = in.read(buffer)) > 0)
					bStream.write(buffer, 0, bytesRead);

				fileContents = new String(bStream.toByteArray(), charset);
			}

			return fileContents;
		}

		// page parsing section.
		private Map<String, String> parsePage(String fileContents) throws IOException
		{
			Map<String, String> m = new HashMap<String, String>();

			if (fileContents != null)
				parseString(fileContents, m);

			return m;
		}

		// page remapping section
		private String mapPage(String s) throws JSONException, MappingException,
				AbortOperationException
		{
			if (s == null)
				return s;

			int i;
			int beg = 0;
			int propEndX;

			// This cast holds only for convert operations, and doMapping is reached only from
			// convertPages.
			IDataMapProcessor dmp = ((IDeploymentOpConvert) iData.op).getDataMapProcessor();
			StringBuilder res = new StringBuilder();

			while ((i = s.indexOf(WIDGET_PROPERTIES_TO_REMAP, beg)) != -1)
			{
				// ensure we have the latest start of the data props
				int propBegX = s.lastIndexOf(DATA_DOJO_PROPS, i);
				// Breaking leaves beg unchanged, so the tail append copies the rest of the page as
				// is.
				if (propBegX == -1)
					break;

				String attachPoint = getAttachPoint(s, propBegX);

				// The "'" appended below is only for parsing. The page's own closing quote lies
				// after propEndX and is copied with the next chunk.
				propEndX = s.indexOf("}", i); //$NON-NLS-1$
				if (propEndX == -1)
					break;

				// add on stuff up to our props start
				res.append(s.substring(beg, propBegX));
				boolean changeit = false;

				// Get the data props, using the attachpointer to build key name
				String sDojoProp = new StringBuilder().append(s.substring(propBegX, propEndX + 1))
						.append("'").toString();

				Map<String, String> m = new HashMap<String, String>();

				// m receives every remappable key with its current page value, which the registry
				// result is compared against.
				JSONObject dojoProps = parseDojoProps(sDojoProp, m, attachPoint);
				JSONObject widgetProperties = null;

				// After parsing for the old pairs, if we have any we know we will be stuffing in a
				// new one, and
				// presumably within the widgetProperties tag.
				if (dojoProps != null)
				{
					widgetProperties = (JSONObject) dojoProps.get(WIDGET_PROPERTIES);

					Set<String> keys = m.keySet();
					int realPropX = -1;
					String realProp;

					for (String k : keys)
					{
						// The property name is the text after the last dot of
						// pageid.attachpoint.name.propname.
						realPropX = k.lastIndexOf(DELIM);
						if (realPropX == -1)
							continue;

						// Move past dot
						++realPropX;

						// from key to value
						String newValue = dmp.getReplacementValueIndirect("Service:ICMPages", //$NON-NLS-1$
								"Name", k, "Value"); //$NON-NLS-1$ //$NON-NLS-2$

						// If there's a new value, and it doesnt match the old value, we remap.
						if (newValue != null && !newValue.equals(m.get(k)))
						{
							// extract the property name, which is the text after the '.'
							realProp = k.substring(realPropX);
							iData.op.getLogger().info(
									Messages.ICMPageModule_3,
									new String[]
									{ iData.toString(), realProp, newValue });

							// and change that guy, as we intended.
							widgetProperties.put(realProp, newValue);
							changeit = true;
						}
					}
				}

				// If we remapped anything, then we have an adjusted jsonobject that we replace the
				// widgetProperties portion
				// of the text with
				if (changeit)
				{
					// New widgetprops
					String sWP = widgetProperties.toString().replace(ESCAPED_SCHEME_SEPARATOR, "://"); //$NON-NLS-1$

					// This is the first widgetProperties after data-dojo-props. If
					// widgetProperties is missing or follows the remap member, the search finds
					// widgetPropertiesToRemap instead.
					int wPropStart = s.indexOf(WIDGET_PROPERTIES, propBegX);
					// The original widgetProperties object must have no nested braces, since it is
					// taken to end at the first "}".
					int wPropEnd = s.indexOf("}", wPropStart); //$NON-NLS-1$

					res.append(s.substring(propBegX, wPropStart)).append(WIDGET_PROPERTIES)
							.append(":").append(sWP).append(s.substring(wPropEnd + 1, propEndX + 1)); //$NON-NLS-1$
				}
				else
				{
					// Widgets with no changed values are copied verbatim.
					res.append(s.substring(propBegX, propEndX + 1));
				}

				// move up the page for remapped section
				beg = propEndX + 1;
			}

			// add on the tail section
			res.append(s.substring(beg));

			return res.toString();
		}

		/**
		 * Find the set of properties of interest in a string and add/replace those properties in the
		 * supplied map.
		 * 
		 * @param s
		 * @param m
		 */
		protected void parseString(String s, Map<String, String> m)
		{
			if (s == null)
				return;

			int i;
			int beg = 0;
			int propEndX;

			// Look for lines of interest
			while ((i = s.indexOf(WIDGET_PROPERTIES_TO_REMAP, beg)) != -1)
			{
				// we must have something of the form: data-dojo-props='...'

				// field of interest is prefaced to the left by data-dojo-props
				int propBegX = s.lastIndexOf(DATA_DOJO_PROPS, i);

				// apparently, rule isn't found
				if (propBegX == -1)
					break;

				String attachPoint = getAttachPoint(s, propBegX);

				// As in mapPage, the props text is cut at the first "}" after the remap member.
				propEndX = s.indexOf("}", i); //$NON-NLS-1$

				// apparently, rule isn't found
				if (propEndX == -1)
					break;

				// have our props here, as a string

				String sDojoProp = new StringBuilder().append(s.substring(propBegX, propEndX + 1))
						.append("'").toString();
				// have the {...} object in the first string now (plus junk). now parse out this
				// puppy
				parseDojoProps(sDojoProp, m, attachPoint);

				// Move forward a bit.
				beg = propEndX + 1;
			}
		}

		private Map<String, String> theMap = null;
		private String fileContents;
		private String newFileContents;
		private InstanceData iData;

		/**
		 * The whole current entry is read here, so the parser must be built before the zip stream
		 * moves to the next entry.
		 */
		protected PageParser(InputStream in, InstanceData iData) throws IOException
		{
			readFile(in, Charset.forName("UTF-8")); //$NON-NLS-1$
			this.iData = iData;
		}

		protected Map<String, String> doParsing() throws IOException
		{
			// Parsing runs once per parser, and repeated calls return the same map.
			if (theMap == null)
				theMap = parsePage(fileContents);

			return theMap;
		}

		protected String doMapping() throws IOException, JSONException, MappingException,
				AbortOperationException
		{
			// Mapping runs once per parser, and repeated calls return the same text.
			if (newFileContents == null)
				newFileContents = mapPage(fileContents);

			return newFileContents;
		}

		protected String getFileContents()
		{
			return fileContents;
		}

		protected Map<String, String> getMap()
		{
			return theMap;
		}
	}
}
