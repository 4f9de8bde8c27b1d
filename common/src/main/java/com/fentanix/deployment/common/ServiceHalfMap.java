/*
 * Holds the service half map of an environment as a ServiceHashMap, loaded from and saved to the
 * environment's data file. Loading clears the current data, parses the file with
 * ServiceHalfMapSAXHandler into services grouped by type, and replaces serviceData only on
 * success. Editors work on a copy made by createWorkingCopyOfServiceData and copy it back with
 * useWorkingCopyOfServiceData, so serviceData changes only when that call is made. Saving writes
 * serviceData, not the working copy.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class ServiceHalfMap extends HalfMap 
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(ServiceLoader.class,SubSystem.FDM);
	/**
	 * serviceData is the committed data that saveEnvData writes.
	 */
	private ServiceHashMap serviceData = new ServiceHashMap();
	/**
	 * workingCopyOfServiceData is an editable copy that stays apart from serviceData until copied
	 * back.
	 */
	private ServiceHashMap workingCopyOfServiceData;
	
	public ServiceHalfMap(Environment parent) 
	{
		super(parent, "Label_ServiceData", "halfmap_icon");
	}

	public boolean supportsAction(String actionId)
	{
		return false;
	}

	@Override
	public int getTypeNumber() 
	{
		return 2;
	}

	@Override
	public void addEnvData(String... field) 
	{
	}

	public void clearServiceData() 
	{
		serviceData = new ServiceHashMap();
	}

	public ServiceHashMap createWorkingCopyOfServiceData() 
	{
		// A new copy replaces any earlier working copy, and editing it leaves serviceData alone.
		workingCopyOfServiceData = newCopy(serviceData);
		return workingCopyOfServiceData;
	}
	
	public void useWorkingCopyOfServiceData() 
	{
		serviceData = newCopy(workingCopyOfServiceData);			
	}

	public void useWorkingCopyOfServiceData(ServiceHashMap newWorkingCopyOfServiceData) 
	{
		workingCopyOfServiceData = newWorkingCopyOfServiceData;
		// The given map becomes the working copy as passed, while serviceData gets its own copy of
		// it.
		serviceData = newCopy(workingCopyOfServiceData);
	}
	
	private ServiceHashMap newCopy(ServiceHashMap o) 
	{
		return new ServiceHashMap(o);
	}
	

	@Override
	public void loadEnvData()  throws AbortOperationException
	{
		// Clearing comes first, so a failed load leaves serviceData empty instead of holding the
		// old contents.
		clearServiceData();
		Util.checkFileExists(dataFileName,"",Messages.EnvironmentDataBase_0);
		HashMap<String,TreeSet<Service>> typeMap = new HashMap<String,TreeSet<Service>>();

		try
		{
			ServiceHalfMapSAXHandler saxHandler = new ServiceHalfMapSAXHandler(typeMap);

			SimpleXMLParser.createReaderAndParseXML(saxHandler,dataFileName);
		}
		catch (SAXException e) 
		{
			logger.error(Util.staticStackToString(e));
			// On any parse or read failure the load is aborted and the half map is not marked
			// loaded. A missing file aborts earlier, in checkFileExists.
			throw new AbortOperationException(dataFileName + ": " + e.getMessage());
		}
		catch (FileNotFoundException e) 
		{
			logger.error(Util.staticStackToString(e));
			throw new AbortOperationException(dataFileName + ": " + e.getMessage());
		}
		catch (IOException e) 
		{
			logger.error(Util.staticStackToString(e));
			throw new AbortOperationException(dataFileName + ": " + e.getMessage());
		}	
		// The grouped services replace serviceData only after the whole parse succeeds.
		serviceData = new ServiceHashMap(typeMap);
		isLoaded = true;
		lastModified = readFileLastModifiedTime();
	}

	@Override
	public void saveEnvData() throws AbortOperationException 
	{
		// The write is refused when the output file is not usable, and the stored modification
		// time is then left as it was.
		if (!Util.isOutputFileUsable(dataFileName)) 
		{
			throw new AbortOperationException(NLS.bind(Messages.EnvironmentDataBase_2, dataFileName));
		}
		DeploymentOpCreateHalfMap.writeHalfMapFile(serviceData, dataFileName, "overwrite");
		// The time is read back after writing so the half map records the file version it just
		// wrote.
		lastModified = readFileLastModifiedTime();
		updateParentEnvironment();
	}

	@Override
	public ArrayList<ArrayList<String>> getEnvData() 
	{
		return null;
	}

	public ServiceHashMap getServiceData() 
	{
		return serviceData;
	}
}
