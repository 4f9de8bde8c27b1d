package com.fentanix.deployment.common;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * The ScriptManager class acts as a ScriptEngine proxy to execute the
 * pre and post save/import scripts.
 * <br>
 *
 */
public class ScriptManager
{
	/**
	 * Each constant's name is also the JavaScript function a script of that type must define. That
	 * function is invoked with the target object and the parameter map.
	 */
	public enum ScriptOpType
	{
		preImport, preSave, postSave, postImport
	}

	// Single script engine manager and engine, reused for all scripts.
	private ScriptEngineManager scriptEngineManager = null;
	/**
	 * Created on first execution and then shared by every script, so definitions made by one
	 * script stay in scope for the next.
	 */
	private ScriptEngine scriptEngine = null;

	// Script parameter map passed to every script function.
	private HashMap<String, String> map;

	// Loaded scripts, by type
	private ArrayList<CachedScript> listPreImport = new ArrayList<CachedScript>();
	private ArrayList<CachedScript> listPostImport = new ArrayList<CachedScript>();
	private ArrayList<CachedScript> listPreSave = new ArrayList<CachedScript>();
	private ArrayList<CachedScript> listPostSave = new ArrayList<CachedScript>();

	public ScriptManager()
	{
		map = new HashMap<String, String>();
		this.scriptEngineManager = new ScriptEngineManager();
	}

	/**
	 * A null list counts as success, and an empty list also succeeds. Scripts are appended, so
	 * loading the same type twice runs both sets.
	 */
	public boolean loadObjectScripts(
		ArrayList<String> listScripts, ScriptOpType opType )
	{
		boolean success = false;

		// If there are no scripts, consider it a success
		if ( listScripts == null )
		{
			success = true;
			return success;
		}

		switch ( opType )
		{
		case preImport:
			success = loadScriptsToStreams( listScripts, listPreImport );
			break;

		case preSave:
			success = loadScriptsToStreams( listScripts, listPreSave );
			break;

		case postSave:
			success = loadScriptsToStreams( listScripts, listPostSave );
			break;

		case postImport:
			success = loadScriptsToStreams( listScripts, listPostImport );
			break;
		}

		return success;
	}

	private boolean loadScriptsToStreams(
		ArrayList<String> listScriptLocations,
		ArrayList<CachedScript> listCachedScripts )
	{
		boolean success = true;
		String msg;

		Iterator<String> listIter = listScriptLocations.iterator();
		while ( listIter.hasNext() )
		{
			String scriptLocation = listIter.next();
			Reader in = null;
			FileInputStream fis = null;
			try
			{
				File fileScript = new File( scriptLocation );
				String encoding = Util.getCharacterEncoding( fileScript );

				fis = new FileInputStream( scriptLocation );
				InputStreamReader isr = new InputStreamReader( fis, encoding );
				// For an empty file ready() is false, so the script is skipped without marking a
				// failure.
				if ( isr.ready() )
				{
					StringBuffer buffer = new StringBuffer();
					in = new BufferedReader( isr );
					int ch;
					while ( ( ch = in.read() ) > -1 )
					{
						buffer.append( (char) ch );
					}

					CachedScript cachedScript = new CachedScript( scriptLocation,
							buffer.toString() );
					listCachedScripts.add( cachedScript );
				}
			}
			catch ( FileNotFoundException e )
			{
				// A failing file does not stop the rest from loading. The method returns false if
				// any one failed.
				success = false;
				msg = e.getMessage();
				System.out.println( msg );
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				success = false;
				msg = e.getMessage();
				System.out.println( msg );
				e.printStackTrace();
			}
			catch ( Exception e )
			{
				success = false;
				msg = e.getMessage();
				System.out.println( msg );
				e.printStackTrace();
			}
			finally
			{
				if ( in != null )
				{
					try
					{
						in.close();
					}
					catch ( Exception e )
					{
					}
				}
				if ( fis != null )
				{
					try
					{
						fis.close();
					}
					catch ( Exception e )
					{
					}
				}
			}
		}
		return success;
	}

	public boolean execPreImportScripts( Domain cempDomain )
	{
		// No scripts to execute; consider it a success
		if ( listPreImport.isEmpty() )
			return true;

		return execScripts(
			listPreImport, cempDomain, ScriptOpType.preImport );
	}

	public boolean execPostImportScripts( Domain cempDomain )
	{
		// No scripts to execute; consider it a success
		if ( listPostImport.isEmpty() )
			return true;

		return execScripts(
			listPostImport, cempDomain, ScriptOpType.postImport );
	}

	public boolean execPreSaveScripts( IndependentObject io )
	{
		// No scripts to execute; consider it a success
		if ( listPreSave.isEmpty() )
			return true;

		return execScripts( listPreSave, io, ScriptOpType.preSave );
	}

	public boolean execPostSaveScripts( IndependentObject io )
	{
		// No scripts to execute; consider it a success
		if ( listPostSave.isEmpty() )
			return true;

		return execScripts( listPostSave, io, ScriptOpType.postSave );
	}

	private boolean execScripts(
		ArrayList<CachedScript> listCachedScripts, Object param,
		ScriptOpType scriptType )
	{
		String scriptMethod = scriptType.name();
		String msg;

		boolean success = true;

		Iterator<CachedScript> iter = listCachedScripts.iterator();
		// Execution stops at the first script that returns a false value or throws, and later
		// scripts in the list are not run.
		while ( success && iter.hasNext() )
		{
			CachedScript script = iter.next();

			try
			{
				if ( scriptEngine == null )
				{
					String engineExtension = "js";
					scriptEngine = scriptEngineManager.getEngineByExtension( engineExtension );
					// A missing engine also fails this check. The exception is caught below, so
					// the call returns false rather than propagating.
					if ( !( scriptEngine instanceof Invocable ) )
					{
						msg = "Encountered uninvocable script engine for extension " + engineExtension + "; cannot continue";
						throw new AbortOperationException( msg );
					}
				}

				// Make sure the required JavaScript function is undefined
				// prior to defining it.
				deleteJSFunction( scriptEngine, scriptType );
				scriptEngine.eval( script.content );
				Invocable invocable = (Invocable) scriptEngine;
				Object retval = invocable.invokeFunction(
					scriptMethod, param, map );

				// Some scripts return no value or a non-boolean value.
				// We will interpret any negative evaluation as 'false'
				success = evaluateScriptReturnValue( retval );
			}
			catch ( EngineRuntimeException e )
			{
				success = false;
				msg = "Error executing script: " + script.location + Util.newLine;
				msg += e.getMessage();
				System.out.println( msg );
				e.printStackTrace();
			}
			catch ( Exception e )
			{
				success = false;
				msg = "Error executing script: " + script.location + Util.newLine;
				msg += e.getMessage();
				System.out.println( msg );
				e.printStackTrace();
			}
			catch ( Throwable t )
			{
				success = false;
				msg = "Error executing script: " + script.location + Util.newLine;
				System.out.println( msg );
				t.printStackTrace();
			}
		}
		return success;
	}

	// Resets the script function of the given type to null in the engine.
	private void deleteJSFunction(
		ScriptEngine scriptEngine, ScriptOpType scriptType )
		throws Exception
	{
		String deleteStatement = scriptType.name() + " = null;\n";

		scriptEngine.eval( deleteStatement );
	}


	/**
	 * Evaluate the returned value from a script function
	 * 
	 * @param retval
	 * @return
	 */
	private boolean evaluateScriptReturnValue( Object retval )
	{
		// If no return value was returned, we will interpret this as false
		if ( retval == null )
		{
			return false;
		}

		// Some JavaScript engines will return a Double for a returned boolean
		if ( retval instanceof java.lang.Double )
		{
			Double d = (Double) retval;
			// Positive numbers are true, while zero, negatives and NaN are false.
			if ( d.doubleValue() > 0 )
			{
				return true;
			}
			return false;
		}

		// Some JavaScript engines will return a String for a returned boolean
		if ( retval instanceof String )
		{
			String s = (String) retval;
			// Only "true", in any letter case, becomes true, and any other text is false.
			retval = new Boolean( s );
		}

		// For all other return values, we will expect a Boolean object
		if ( retval instanceof Boolean )
		{
			Boolean b = (Boolean) retval;
			return b.booleanValue();
		}

		// Any other value is interpreted as false
		return false;
	}

	private class CachedScript
	{
		public String location;
		public String content;

		public CachedScript( String location, String content )
		{
			this.location = location;
			this.content = content;
		}
	}
}
