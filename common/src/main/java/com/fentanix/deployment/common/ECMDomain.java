/*
 * Wraps a session with the content engine API. login builds the connection, which sits in a static
 * field shared by every instance. It then authenticates a Subject, pushes that Subject on a
 * UserContext and caches the local domain, and logout pops the Subject again. Instance methods
 * that read fncedom, uc or sub therefore expect login, or the Connection constructor for the
 * domain, to have run first. On that session the class lists realms, principals, object stores
 * (with storage policies and areas) and connection points, checks that objects or principals
 * exist, and batch-fetches objects taken from table rows, references or CEDataStruct values.
 * Static helpers read single properties and estimate per-class, per-property storage sizes; the
 * estimate walks class property descriptions, recurses into dependent objects and adds external
 * content file sizes.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.admin.IsolatedRegion;
import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.collection.StoragePolicySet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.EntireNetwork;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.imex.ReaderWriterBase;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.meta.PropertyDescriptionBinary;
import com.fentanix.api.meta.PropertyDescriptionObject;
import com.fentanix.api.meta.PropertyDescriptionString;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyBinary;
import com.fentanix.api.property.PropertyBinaryList;
import com.fentanix.api.property.PropertyBoolean;
import com.fentanix.api.property.PropertyBooleanList;
import com.fentanix.api.property.PropertyDateTime;
import com.fentanix.api.property.PropertyDateTimeList;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyFloat64;
import com.fentanix.api.property.PropertyFloat64List;
import com.fentanix.api.property.PropertyId;
import com.fentanix.api.property.PropertyIdList;
import com.fentanix.api.property.PropertyInteger32;
import com.fentanix.api.property.PropertyInteger32List;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.property.PropertyStringList;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.security.auth.Subject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.TableItem;

@SuppressWarnings("unused")
public class ECMDomain
{
	/**
	 * Key under which a TableItem carries its OIID string as widget data. retrieveObjectsByID and
	 * CEDataStruct read it, and a non-empty value overrides the class id taken from column 1.
	 */
	public static final String OIID_TAG = "OIID";
	/**
	 * Credentials and URI used by login and logged by testConnection; logout nulls userName and
	 * uri but keeps password.
	 */
	private String userName;
	private String password;
	private String uri;
	/**
	 * Size categories for computeObjectPropertySizes: a singleton and list pair for each data
	 * type, plus Permission, TemplatePermission, DefaultInstancePermission and Content. Those last
	 * four are assigned only to the fixed entries added after the property loop.
	 */
	public enum enumPropertyType
        {
		SingletonBinary,
		ListOfBinary,
		SingletonBoolean,
		ListOfBoolean, 
		SingletonDateTime,
		ListOfDateTime, 
		SingletonFloat64,
		ListOfFloat64,
		SingletonId,
		ListOfId, 
		SingletonInteger32,
		ListOfInteger32, 
		SingletonString,
		ListOfString,
		SingletonObject,
		ListOfObject,
		Permission,
		TemplatePermission,
		DefaultInstancePermission,
		Content
        }
	/**
	 * One of OFFLINE, ONLINE or ERROR. login returns at once while it is ONLINE, and logout does
	 * nothing unless it is ONLINE.
	 */
	private int state = OFFLINE;
	/**
	 * Chooses the naming factory in initLoginContext; the no-argument and Connection constructors
	 * leave this WEBLOGIC default in place.
	 */
	private int appServerType = WEBLOGIC;
	/**
	 * Captured by login from UserContext.get(). Every push and pop in this class goes through it,
	 * so it must be set before getDomain(true), pushDomainSubject or popDomainSubject run.
	 */
	private UserContext uc = null;
	/**
	 * Static, so all instances share one connection: the Connection constructor and each login
	 * overwrite it for every other instance, and lookups such as getPrincipals and
	 * verifyPrincipalExists use whichever value was set last.
	 */
	private static Connection connection = null;
	/**
	 * The domain that fetches go through; set by login or the Connection constructor and cleared
	 * by logout.
	 */
	private Domain fncedom = null;
	private Subject sub = null; 
	/**
	 * Holds the latest failure from initLoginContext, login or logout; nothing clears it, so it
	 * may describe an earlier call.
	 */
	private Exception LastException = null;
	/**
	 * When set, principal listing posts progress and checks for cancellation; when null, those
	 * steps are skipped entirely.
	 */
	private IProgressMonitor monitor = null;
	/**
	 * Property names for a filtered refetch of the domain in login; only read there, so
	 * setDomainProps must come before login.
	 */
	private Vector<String> domainProps = null;
	/**
	 * Object stores by id for connectObjectStore; created on first use and kept for the life of
	 * the instance, surviving logout.
	 */
	private HashMap<String, ObjectStore> objectStoreMap = null;
	/**
	 * Keys of principals already found by verifyPrincipalExists. Entries are only added, so a
	 * repeat check with the same key answers true without a server call.
	 */
	private Vector<String> verifiedPrincipalList = null;
	private static BaseLogger logger = BaseLogger.getBaseLogger(ECMDomain.class, SubSystem.FDM);

    /**
     * Returns the Subject created by the last login, or null before any login.
     */
    public Subject getSubject(){
    	return this.sub;
    }
	public static int OFFLINE = 0;
	public static int ONLINE = 1;
	public static int ERROR = 2;	
	
	public static int FILENET_P8_CEMP = 0;
	public static int IBM_ONDEMAND_CM8 = 1;
	/**
	 * Application server kinds. The constructors map the appServer string to WSI, WEBSPHERE,
	 * WEBLOGIC or JBOSS.
	 */
	public static final int WSI = 0;
	public static final int WEBSPHERE = 1;
	public static final int WEBLOGIC = 2;
	public static final int JBOSS = 3;
	public static final int IPLANET = 4;
		
	/**
	 * Leaves credentials and uri null and appServerType at its WEBLOGIC default.
	 */
	public ECMDomain()
	{
		this.userName = null;
		this.password = null;
		this.uri = null;
	}
	public ECMDomain(String appServer,
			String userName,
			String password,
			String uri)
	{
		this.userName = userName;
		this.password = password;
		this.uri = uri;
		this.monitor = null;
		// Case-insensitive match: "WebLogic", "WebSphere" and "JBoss" map to their constants. Any
		// other string, for example "wsi" or "", maps to WSI, and a null appServer throws
		// NullPointerException here.
		this.appServerType = appServer.equalsIgnoreCase("WebLogic")?WEBLOGIC:(appServer.equalsIgnoreCase("WebSphere")?WEBSPHERE:(appServer.equalsIgnoreCase("JBoss")?JBOSS:WSI));
	}
	/**
	 * Same as the four-argument form but keeps a progress monitor, which enables progress messages
	 * and cancellation while principals are listed.
	 */
	public ECMDomain(String appServer,
			String userName,
			String password,
			String uri,
			IProgressMonitor monitor)
	{
		this.userName = userName;
		this.password = password;
		this.uri = uri;
		this.monitor = monitor;
		this.appServerType = appServer.equalsIgnoreCase("WebLogic")?WEBLOGIC:(appServer.equalsIgnoreCase("WebSphere")?WEBSPHERE:(appServer.equalsIgnoreCase("JBoss")?JBOSS:WSI));
	}
	/**
	 * Adopts an existing connection instead of logging in. The static connection is replaced for
	 * all instances and the domain object is built from it, while state stays OFFLINE and uc and
	 * sub stay null.
	 */
	public ECMDomain(Connection connection)
	{
		ECMDomain.connection = connection;
		this.fncedom = Factory.Domain.getInstance(connection, null);
	}
	public Connection getConnection(){
		return connection;
	}
	/**
	 * Initialize the context required for -- SDK security --
	 * @return becomes "true" if the initialization was successful
	 */	
	private boolean initLoginContext()
	{
		// Returns false only when an exception occurs; that exception is also kept in
		// LastException.
		boolean ok = true;
		try
		{
			String naming_factory_initial = null;
			// Picks a default naming factory class from appServerType; the default branch covers
			// WSI and any value without its own case.
			switch(appServerType)
			{
			case WEBSPHERE:
				naming_factory_initial = "com.ibm.websphere.naming.WsnInitialContextFactory";
				break;
			case WEBLOGIC:
				naming_factory_initial = "weblogic.jndi.WLInitialContextFactory";
				break;
			case JBOSS:
				naming_factory_initial = "org.jnp.interfaces.NamingContextFactory";
				break;
			default:  // Web Services
				naming_factory_initial = "com.idoox.jndi.InitialContextFactoryImpl";
				break;
			}
			
			// The JVM-wide system property is set only when absent. The first instance to log in
			// therefore fixes the factory for the whole process, and later instances with another
			// server type only log the existing value.
			if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, naming_factory_initial);
				logger.warn("System property 'java.naming.factory.initial' was not specified - defaulting to: " + System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
			} else {
				logger.info("System property 'java.naming.factory.initial' = " + System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			LastException = e;
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Maps a group to a Principal: Id becomes the sid, Name the dn, ShortName the cn and
	 * DisplayName the description, with object type "1". If the monitor reports cancellation, it
	 * throws AbortOperationException before reading anything.
	 */
	private Principal createPrincipalFromGroup(Group group, String label) throws AbortOperationException
	{
		if (monitor != null && monitor.isCanceled()) {
			AbortOperationException e = new AbortOperationException(Messages.ECMDomain_5);
			throw e;
		}
		
		String cn = group.get_ShortName();
		String description = group.get_DisplayName();
		String sid = group.get_Id();
		String dn = group.get_Name();
		String objectType = "1";//Group
		
		Principal grp = new Principal(sid,dn,cn,description,objectType, label);
		
		return grp;		
	}
	/**
	 * Same mapping as createPrincipalFromGroup but with object type "0"; the cancellation check
	 * again runs before any property is read.
	 */
	private Principal createPrincipalFromUser(User user, String label) throws AbortOperationException
	{
		if (monitor != null && monitor.isCanceled()) {
			AbortOperationException e = new AbortOperationException(Messages.ECMDomain_7);
			throw e;
		}
		
		String cn = user.get_ShortName();
		String description = user.get_DisplayName();
		String sid = user.get_Id();
		String dn = user.get_Name();
		String objectType = "0";//User
		
		Principal usr = new Principal(sid,dn,cn,description,objectType, label);
		
		return usr;		
	}
	
	/**
	 * Turns every user of the set into a Principal carrying the given label, in iteration order.
	 * With a monitor, cancellation is checked before each user and progress is posted every tenth
	 * user. Without a monitor, numUsers stays 0 and nothing is posted.
	 */
	@SuppressWarnings("rawtypes")
	private Vector<Principal> createPrincipalListFromUsers(UserSet users, String label) throws AbortOperationException
	{
		int numUsers = 0;
		Vector <Principal> pList = new Vector<Principal>();
		Iterator itUsers = users.iterator();
		String msg = Messages.ECMDomain_4;
		while(itUsers.hasNext())
    { 
			// if a monitor is used (as opposed to progress window), need to check for cancel on a regular basis
    		if (monitor != null) {
    			// Counted only when a monitor exists, because the count feeds only the progress
    			// text.
    			numUsers++;
    			// don't need check after every read, check every 10 iterations
    			if ((numUsers % 10) == 0) {
    				monitor.subTask(NLS.bind(msg, Integer.toString(numUsers)));
    			}
    			// check for cancellation
    			if (monitor.isCanceled()) {
    				String abortString = Messages.ECMDomain_10;
    				AbortOperationException e = new AbortOperationException(abortString);
    				throw e;
    			}
    		}

			// The cast expects the set to yield only User objects; createPrincipalFromUser checks
			// cancellation once more.
			Principal p = createPrincipalFromUser((User)itUsers.next(),label);
			pList.add(p);
    }
	
    // Posts the final total, which the every-tenth update can miss; for example, 25 users post 10
    // and 20 in the loop and 25 only here.
    if (monitor != null) {
    	monitor.subTask(NLS.bind(msg, Integer.toString(numUsers)));
    }
	return pList;
	}
	/**
	 * Group counterpart of createPrincipalListFromUsers, with the same every-tenth progress
	 * message, per-group cancellation check and final total.
	 */
	@SuppressWarnings("rawtypes")
	private Vector <Principal> createPrincipalListFromGroups(GroupSet groups, String label) throws AbortOperationException
	{
		int numGroups = 0;
		Vector <Principal> gList = new Vector<Principal>();
		Iterator itGroups = groups.iterator();
		String msg = Messages.ECMDomain_3;
    while(itGroups.hasNext())
    { 
    	// if a monitor is used (as opposed to progress window), need to check for cancel on a regular basis
    	if (monitor != null) {
    		numGroups++;
    		// don't need check after every read, check every 10 iterations
    		if ((numGroups % 10) == 0) {
    			monitor.subTask(NLS.bind(msg, Integer.toString(numGroups)));
    		}
    		// check for cancellation
    		if (monitor.isCanceled()) {
    			String abortString = Messages.ECMDomain_13;
    			AbortOperationException e = new AbortOperationException(abortString);
    			throw e;
    		}
    	}
    	
			Principal p = createPrincipalFromGroup((Group)itGroups.next(),label);
			gList.add(p);
    }
    
    if (monitor != null) {
    	monitor.subTask(NLS.bind(msg, Integer.toString(numGroups)));
    }
	return gList; 
	}
	
	/**
	 * Builds the principal list in one of two modes. With a non-null principalFilter,
	 * selectedRealms is ignored and each entry is looked up by short name, or by sid when the
	 * short name is null or empty. Lookups that fail, or that return neither a User nor a Group,
	 * are dropped silently; found principals keep the entry's label. Otherwise every realm whose
	 * name is in selectedRealms contributes all its groups and then all its users, each with an
	 * empty label. If login returns false, an empty vector comes back.
	 */
	@SuppressWarnings("unchecked")
	public Vector <Principal> getPrincipals(Vector<String> selectedRealms, Vector<LabelEntry> principalFilter) throws AbortOperationException{

		PropertyFilter pf = new PropertyFilter();
		// Requests only the four properties the Principal mapping reads.
		pf.addIncludeProperty(0, new Long(0), new Boolean(true), "DisplayName Id Name ShortName", null);
		
		Vector <Principal> p = new Vector <Principal>();
		Vector <Principal> gl = new Vector <Principal>();
		Vector <Principal> ul = new Vector <Principal>();
		
		try
	    {
			// login pushes the Subject when the instance was not yet ONLINE; nothing here pops it,
			// so it stays pushed until logout.
			if (login()){
				// This code block processes the Search Principals tab (preference page)
				if (principalFilter != null) {
					// Retrieve each search principal filter value and find it in users/groups and add to principal list
					// the principal will be added to the principal list with the principal's looked up display name and the label would be the filter return value
					Iterator<LabelEntry> itSearchPrincipals = principalFilter.iterator();
					while (itSearchPrincipals.hasNext()) {
						LabelEntry labelEntry = itSearchPrincipals.next();
						String shortNameOfSearchPrincipal = labelEntry.shortName;
						String sidOfSearchPrincipal = labelEntry.sid;
						String label = labelEntry.label;
						// Example: an entry with shortName "" and sid "S-1" searches for "S-1".
						// With shortName "ops" it searches for "ops", whatever the sid is.
						String searchParam = (shortNameOfSearchPrincipal != null && shortNameOfSearchPrincipal.length() > 0)?shortNameOfSearchPrincipal:sidOfSearchPrincipal;
						// prefer looking up by short name, then sid (don't use dn here for preference list)
						SecurityPrincipal sp = null;
						// A failure for one entry is swallowed, so the remaining entries are still
						// processed.
						try {
							sp = Factory.SecurityPrincipal.fetchInstance(connection, searchParam, pf);
						} catch (Exception e) {
							sp = null;
						}
						if (sp != null) {
							if (sp instanceof User) {
								p.add(createPrincipalFromUser((User)sp,label));
							} else if (sp instanceof Group) {
								p.add(createPrincipalFromGroup((Group)sp,label));
							}
						}
					}
				}
				else {
					EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(connection, null);
					if (entireNetwork != null){
						RealmSet allRealms = entireNetwork.get_AllRealms();
						Iterator<Realm> it = allRealms.iterator();
						while (it.hasNext())
						{
							Realm rlm = it.next();
							// Realms match by exact name, so selectedRealms must hold names as
							// get_Name returns them. A null selectedRealms in this mode throws
							// NullPointerException, which is wrapped by the catch below.
							if(selectedRealms.contains(rlm.get_Name()))
							{
								GroupSet groups = rlm.findGroups("", PrincipalSearchType.NONE,
										PrincipalSearchAttribute.SHORT_NAME, PrincipalSearchSortType.ASCENDING,
										new Integer(0),pf);
								// gl and ul are replaced for each realm; only p accumulates across
								// realms.
								gl = createPrincipalListFromGroups(groups, "");
								p.addAll(gl);
								
								UserSet users = rlm.findUsers("", PrincipalSearchType.NONE,
										PrincipalSearchAttribute.SHORT_NAME, PrincipalSearchSortType.ASCENDING, 
										new Integer(0),pf);
								ul = createPrincipalListFromUsers(users, "");
								p.addAll(ul);
							}
						}
					}

				}
			}
	  }
		catch (AbortOperationException ex)
		{
			// throw the following with no alteration (display in marker) - this is coming from the monitor check
			// rethrow it (and don't log as an error) and it will be caught by calling routine that displays proper message 
			throw ex;
		}
		catch (Exception ex)
        {
			// Any other failure becomes an AbortOperationException carrying only the message text.
			// An AbortOperationException from login is caught by the clause above and rethrown
			// unchanged.
			throw new AbortOperationException(ex.getMessage());
        }
		return p;
	}
	/**
	 * This routine returns all realms defined to ICM.
	 * @return Vector of the realm names
	 * @throws AbortOperationException when an issue is encountered 
	 */	

	public Vector <String> getRealms() throws AbortOperationException{
		
		// Stays empty when login returns false or no network object comes back; names follow the
		// order of the server's realm set.
		Vector <String> realms = new Vector<String>();		
		if (login()){
			EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(connection, null);
			if (entireNetwork != null){
		    RealmSet allRealms = entireNetwork.get_AllRealms();
		    Iterator it = allRealms.iterator();
		    while (it.hasNext())
		    { 
		      Realm rlm = (Realm)it.next();		     
		      String name = rlm.get_Name();

		      realms.add(name);
		    }  		  	
		  }
		}
		return realms;
	}
	/**
	 * This routine logs into the ICM system.
	 * It initializes the contexts required by -- SDK security --, obtains a 
	 * connection to the ICN system, get a Subject, and instantiates the ICN domain
	 * @return true
	 * @throws AbortOperationException when an ICM specific failure occurs.
	 */	
	public boolean login() throws AbortOperationException
	{
		try
		{
			// An ONLINE instance returns true without re-authenticating or pushing another
			// Subject.
			if (state == ONLINE)
			{
				return true;
			}
			else
			{
				String sStanza;
				// If initLoginContext fails or no network object comes back, control falls through
				// to state = ERROR and false is returned instead of an exception.
				if (initLoginContext())
				{
					// Replaces the shared static connection for every instance.
					connection = Factory.Connection.getConnection(uri);
					
					// A plain substring test anywhere in the URI: a URI containing "iiop" or "t3"
					// gets the first stanza name, and any other URI, for example one over http,
					// gets the second.
					if (uri.contains("iiop") || uri.contains("t3"))
						sStanza = "FileNetP8";
					else
						sStanza = "FileNetP8WSI";				

					sub = (Subject)com.fentanix.api.util.UserContext.createSubject(connection, userName, 
							password, sStanza);
					// depending on client to call UserContext pop Subject when user logs out. 
					uc = com.fentanix.api.util.UserContext.get();
					// The Subject stays pushed after login returns. logout pops it, and calls made
					// in between run with it on top of the context.
					uc.pushSubject(sub);
					
					// the following line will obtain the domain for the logged in user.
					EntireNetwork entireNetwork = Factory.EntireNetwork.fetchInstance(connection, null);
				  if (entireNetwork != null){
					fncedom = entireNetwork.get_LocalDomain();	
					// if we have fetched the filtered properties, now fetch the domain with only those props
					if (domainProps != null) {
						fncedom = getDomainWithFilter(domainProps);
					}
					state = ONLINE;
					
					// Get the directory configurations. Passes along information about the LDAP provider
					// and the user/group name attributes.
					fncedom.get_DirectoryConfigurations();

					return true;
				  }
				}
			}
			state = ERROR;
		}
		catch (NoClassDefFoundError e)
		{		
			// report error that occurs when needed jars are not in classpath
			String message = "Class definition not found: " + e.getMessage();
			logger.error(message);
			state = ERROR;
			// An Error is not an Exception, so it is wrapped to fit LastException; the abort still
			// carries the original Error as its cause.
			Exception myException = new Exception (e);
			LastException = myException;			
			throw new AbortOperationException(message, e);
		}
		catch (Exception e)
		{			
			String message =  e.getMessage();
			logger.error(message);
			state = ERROR;
			LastException = e;
			throw new AbortOperationException(message, e);
		}			
		return false;
	}
	/**
	 * This routine will logout a logged in user of the ECM system.
	 */	
	public boolean logout()
	{
		try
		{
			// Any state other than ONLINE (OFFLINE or ERROR) counts as already logged out and
			// returns true without popping anything.
			if (state != ONLINE)
			{
				return true;
			}
			else
			{
				// Clears the domain, user name and uri. The password, the static connection and
				// the object store and principal caches are kept.
				fncedom = null;
				userName = null;
				uri = null;
				// Pops the Subject pushed by login. Any extra pushes from getDomain(true) or
				// pushDomainSubject must already be popped, or this pop removes one of those
				// instead.
				uc.popSubject();
				state = OFFLINE;
			}
			return true;
		}
		catch (Exception e)
		{  
			e.printStackTrace();
			logger.error(e.getMessage());
			LastException = e;
		}
		// Reached only when a step above throws; state then stays ONLINE although the domain and
		// names may already be cleared.
		return false;
	}
	
	/**
	 * Returns the state of the login.  State can be OFFLINE, ONLINE, ERROR.
	 * @return int - state
	 */	
	public int getState()
	{
		return state;
	}
	/**
	 * Returns the domain, based on user rights of the connected user.
	 * Null is returned if login has not occurred.
	 * @return Domain
	 */	
	public Domain getDomain(boolean pushSubject)
	{
		// With pushSubject true, the caller owns one push and must balance it with
		// popDomainSubject, as getObjectStoreInfo does in its finally block. The domain is also
		// null after logout.
		if (pushSubject) {
			uc.pushSubject(sub);
		}
		return fncedom;
	}
	/**
	 * Pushes the login Subject again, so later calls on this context run as the logged-in user;
	 * pair each call with popDomainSubject.
	 */
	public void pushDomainSubject() {
		uc.pushSubject(sub);
	}
	/**
	 * Returns the Subject removed from the top of the context, which is the latest push and not
	 * necessarily the one made by login.
	 */
	public Subject popDomainSubject() {
		return uc.popSubject();
	}

	/**
	 * Gets the last exception encountered.  Value may be cleared when a transaction
	 * is initiated or successfully completed.  Value is not actively cleared, but
	 * rather left as it was last encountered.
	 * @return Exception
	 */	
	public Exception getLastException()
	{
		return LastException;
	}
	
	/**
	 * Same value as getSubject; null until login creates the Subject.
	 */
	public Subject getSub()
	{
		return this.sub;
	}
	
	/**
	 * Checks connectivity end to end: logs in, reads every object store's id and names, then logs
	 * out in a finally block, so logout runs even when the read throws. An AbortOperationException
	 * from login propagates as is; a false return becomes an AbortOperationException with a fixed
	 * message.
	 */
	public void testConnection() throws AbortOperationException {

		
		// test the query connection
		logger.info("Logging in to system: " + uri + " as " + userName);
		
		if (login()) {
			logger.info("Successfully logged in.");
			// The collected data is discarded; only whether the read succeeds matters.
			Vector <ObjectStoreInfo> objectStores = new Vector <ObjectStoreInfo>();
		    
			logger.info("Retrieving object store names and ids to test connection.");
		    // Engine runtime exceptions here propagate unwrapped, after logout() has run.
		    try {
		    	getObjectStoreInfo(objectStores);
		    } finally {
		    	// Runs after getObjectStoreInfo's own finally has popped its push, so this logout
		    	// pops the Subject pushed by login.
		    	logout();
		    }
		    logger.info("Successful connection test.");
		    
		} else {
			// Could not connect?
			String msg = Messages.ObjectStoreList_6;
			throw new AbortOperationException(msg);
		}
		
	}
	
	/**
	 * Fills the vector with ids and names only, with no storage policies or areas and no status
	 * counting.
	 */
	public void getObjectStoreInfo(Vector <ObjectStoreInfo> objectStoreInfoSet)  {
		getObjectStoreInfo(objectStoreInfoSet, false, false, null);
	
	}
	
	/**
	 * Replaces the contents of objectStoreInfoSet with one entry per object store of the domain,
	 * in the set's order. Storage policies and areas are added only when requested. A failed read
	 * of either is logged, and the entry is still added without the failed part. With a non-null
	 * status, every store adds one success, and a store with any failed read also adds one warning
	 * and sets COMPLETED_WITH_WARNINGS.
	 */
	public void getObjectStoreInfo(Vector <ObjectStoreInfo> objectStoreInfoSet, boolean includeStoragePolicies, boolean includeStorageAreas, Status status)  {

		// Pushes the login Subject onto the thread's UserContext for this call and pops it on
		// return. A login must have happened first.
		Domain dom = getDomain(true);
		try {
		// Read before the clear, so if get_ObjectStores throws, the caller's vector keeps its old
		// contents.
		ObjectStoreSet osSet = dom.get_ObjectStores ();
		Iterator <?>it = osSet.iterator();

		objectStoreInfoSet.clear();
		
		while (it.hasNext()){

			ObjectStore os = (ObjectStore) it.next();
			Id id = os.get_ObjectStoreId ();
			String sID = id.toString ();
			String symbolicName = os.get_SymbolicName ();
			String displayName = os.get_DisplayName ();
			ObjectStoreInfo objectStoreInfo = new ObjectStoreInfo(sID, displayName, symbolicName, "");
			// track whether a storage policy or storage area could not be read for this object store
			boolean unableToReadStoragePolicyOrArea = false;
			if (includeStoragePolicies) {
				try {
					StoragePolicySet sps = os.get_StoragePolicies();
					Iterator <StoragePolicy> policyIt = sps.iterator();
					while (policyIt.hasNext()) {
						StoragePolicy sp = policyIt.next();
						String policyId = sp.get_Id().toString();
						String policyDisplayName = sp.get_DisplayName();
						StoragePolicyInfo spi = new StoragePolicyInfo(policyId, policyDisplayName);
						objectStoreInfo.addStoragePolicy(spi);
					}
				} catch (EngineRuntimeException e) {
					String msg = e.getMessage();
					// The log names the store by display name, or by symbolic name when the
					// display name is null or empty.
					String osName = (displayName != null && displayName.length() > 0) ? displayName : symbolicName;
					logger.warn(NLS.bind("Unable to retrive storage policies for object store: {0}.", osName));
					logger.warn(msg);
					unableToReadStoragePolicyOrArea = true;
				}
			}
			if (includeStorageAreas) {
				try {
					StorageAreaSet sas = os.get_StorageAreas();
					Iterator <StorageArea> areaIt = sas.iterator();
					while (areaIt.hasNext()) {
						StorageArea sa = areaIt.next();
						String areaId = sa.get_Id().toString();
						String areaDisplayName = sa.get_DisplayName();
						StorageAreaInfo sai = new StorageAreaInfo(areaId, areaDisplayName);
						objectStoreInfo.addStorageArea(sai);
					}
				} catch (EngineRuntimeException e) {
					String msg = e.getMessage();
					String osName = (displayName != null && displayName.length() > 0) ? displayName : symbolicName;
					logger.warn(NLS.bind("Unable to retrive storage areas for object store: {0}.", osName));
					logger.warn(msg);
					unableToReadStoragePolicyOrArea = true;
				}
			}
			// check to see if either a storage policy or storage area was unable to be read
			// if so, then set the passed in status to completed with warnings and increment warning count
			// (done once per object store)
			if (unableToReadStoragePolicyOrArea) {
				// Example: a store that fails both the policy and the area read still adds only
				// one warning, because the flag is checked once per store.
				if (status != null) {
					status.incrementWarningCount();
					status.setOpStatus(IEnums.OpStatus.COMPLETED_WITH_WARNINGS);
				}
			}
			if (status != null) {
				// increment success count
				status.incrementSuccessCount();
			}
			objectStoreInfoSet.add(objectStoreInfo);
		}
		// force message if at least 1 warning was encountered
		if (status != null && status.getWarningCount() > 0) {
			// getWarningCount covers the whole status, so warnings recorded earlier on the same
			// status object also trigger this message.
			String msg = "Not all of the object store information could be retrieved. If the missing information is required for future operations, correct the issues with the object store and then rerun the object store data retrieval operation.";
			logger.warn(msg);
		}
		} finally {
			// Balances the push done by getDomain(true), even when a read throws.
			popDomainSubject();
		}
	}
	
	/**
	 * Fetches the object with only DateLastModified requested and returns that date, or null when
	 * the property is not present on the fetched object.
	 */
	public static Date getDateLastModified(InstantiatingScope scope, String objectClass, String objectID)
	{
		Date dateLastModified = null;
		PropertyFilter pf = new PropertyFilter();
		// only the needed property is fetched, for performance
		pf.addIncludeProperty(0, null, Boolean.FALSE, "DateLastModified", null);  // performance
		// Fetch failures are not caught here and reach the caller.
		IndependentObject io = scope.fetchObject(objectClass, objectID, pf);
		if (io.getProperties().isPropertyPresent("DateLastModified"))
		{
			Property dlm = io.getProperties().get("DateLastModified");
			dateLastModified = dlm.getDateTimeValue();
		}
		return dateLastModified;
	}
	
	/**
	 * Same pattern for IsSystemOwned: returns false when the property is absent, otherwise its
	 * stored value; fetch failures reach the caller.
	 */
	public static boolean isSystemOwnedObject(ObjectStore objectStore, String objectClass, String objectID) {
		PropertyFilter pf = new PropertyFilter();
		// only the needed property is fetched, for performance
		pf.addIncludeProperty(0, null, Boolean.FALSE, "IsSystemOwned", null);  // performance
		IndependentObject io = objectStore.fetchObject(objectClass, objectID, pf);
		if (io.getProperties().isPropertyPresent("IsSystemOwned"))
		{
			Property isSystemOwned = io.getProperties().get("IsSystemOwned");
			return isSystemOwned.getBooleanValue();
		}
		else 
			return false;
	}

	
	/**
	 * Returns the object fetched with only the id property requested, or null when the fetch
	 * throws for any reason; the exception is logged only at debug level. Both verify methods
	 * below rely on this null.
	 */
	private static IndependentObject fetchObjectFromOSByID(InstantiatingScope scope, String objectClass, String objectID)
	{
		PropertyFilter filter = new PropertyFilter();
		filter.addIncludeProperty(0, new Long(0), new Boolean(false), "id", null);

		IndependentObject obj = null;
		try {	
			obj = scope.fetchObject(objectClass, objectID, filter);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) logger.debug("Object fetch threw an exception: \n" +
					"objectClass=" + objectClass + "\n" +
					"objectID=" + objectID + "\n" +
					"exception=" + e.getMessage());
		}
		return obj;
	}
	
	/**
	 * Holds the four identifiers retrieveObjectsByID needs for one object, detached from any table
	 * widget.
	 */
	public static class CEDataStruct {
		public String getObjectStoreId() {
			return objectStoreId;
		}
		public String getObjectId() {
			return objectId;
		}
		public String getObjectClassId() {
			return objectClassId;
		}
		public String getOiid() {
			return oiid;
		}
		String objectStoreId = null;
		String objectId = null;
		String objectClassId = null;
		String oiid = null;
		CEDataStruct(String objectStoreId, String objectId, String objectClassId, String oiid) {
			this.objectStoreId = objectStoreId;
			this.objectId = objectId;
			this.objectClassId = objectClassId;
			this.oiid = oiid;
		}
		/**
		 * Reads table column 2 as the object store id, column 3 as the object id and column 1 as
		 * the class id, plus the OIID string stored as item data. This column layout matches the
		 * TableItem branch of retrieveObjectsByID.
		 */
		public CEDataStruct(TableItem item) {
			this(item.getText(2), item.getText(3), item.getText(1), (String)item.getData(ECMDomain.OIID_TAG));
		}

			
	}
	/**
	 * Builds one batch fetch for a list of ObjectReference, TableItem or CEDataStruct entries and
	 * returns it after retrieval, or returns null for a null or empty list. Each entry's object
	 * store is resolved through the cache in connectObjectStore; an entry with a null or empty
	 * store id is addressed through the domain. Every object is added with a filter of Id,
	 * DisplayName and Name, and retrieveBatch then fetches them together.
	 */
	public RetrievingBatch retrieveObjectsByID(List<?> objectList) throws AbortOperationException {
		if (objectList == null || objectList.isEmpty()) return null;
		PropertyFilter filter = new PropertyFilter ();
		filter.addIncludeProperty(0, new Long(0), new Boolean(false), PropertyNames.ID, null);
		filter.addIncludeProperty(0, null, Boolean.FALSE, "DisplayName", null);
		filter.addIncludeProperty(0, null, Boolean.FALSE, "Name", null);
		try {
			RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance(fncedom);
			String objectStoreId = null;
			String objectId = null;
			String objectClassId = null;
			Iterator<?> iter = objectList.listIterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				// The three ids are reassigned for each entry, so nothing carries over from the
				// previous entry.
				if (obj instanceof ObjectReference) {
					ObjectReference objRef = (ObjectReference)obj;
					objectStoreId = objRef.getObjectStoreIdentity();
					objectId = objRef.getObjectIdentity();
					objectClassId = objRef.getClassIdentity();
				} else if (obj instanceof TableItem) {
					TableItem item = (TableItem)obj;
					objectStoreId = item.getText(2);
					objectId = item.getText(3);
					objectClassId = item.getText(1);
					String oiid = (String)item.getData(OIID_TAG);
					// A non-empty OIID overrides the class id read from column 1.
					if (oiid != null && oiid.length() > 0) {
						objectClassId = buildObjectClassIdFromOIID(oiid);
					}
				} else if (obj instanceof CEDataStruct) {
					CEDataStruct item = (CEDataStruct)obj;
					objectStoreId = item.getObjectStoreId();
					objectId = item.getObjectId();
					objectClassId = item.getObjectClassId();
					String oiid = item.getOiid();
					if (oiid != null && oiid.length() > 0) {
						objectClassId = buildObjectClassIdFromOIID(oiid);
					}
				} else {
					// An unsupported entry type aborts the whole batch. This exception is itself
					// caught below and wrapped in another AbortOperationException.
					throw new AbortOperationException();
				}
				
				ObjectStore objectStore = null;
				if (objectStoreId != null && !objectStoreId.isEmpty()) {
					objectStore = connectObjectStore(objectStoreId);
				}
				IndependentObject io;
				if (objectStore != null) {
					// getObject builds a local reference without a server round trip; properties
					// arrive only with retrieveBatch.
					io = objectStore.getObject(objectClassId, objectId);
				} else {
					io = fncedom.getObject(objectClassId, objectId);
				}
				batch.add(io, filter);
			}
			batch.retrieveBatch();
			return batch;
		} catch (Exception e) {
			// Wraps every failure, including an AbortOperationException from connectObjectStore,
			// with the original as its cause.
			throw new AbortOperationException(e);
		}
	}
	/**
	 * Takes the text between "classId=" and the next "&" and wraps it in braces; for example,
	 * "a=1&classId=ABCD&b=2" gives "{ABCD}". The string must contain "classId=" followed later by
	 * "&", or the indexes do not bracket the value.
	 */
	private String buildObjectClassIdFromOIID(String oiid) {
		String objectClassId = null;
		// using "OIID" control to pull out the objectClassId
		int lenStartPhrase = "classId=".length();
		int start = oiid.indexOf("classId=");
		int end = oiid.indexOf("&", start);
		objectClassId = oiid.substring(start + lenStartPhrase, end);
		objectClassId = "{" + objectClassId + "}";
		return objectClassId;
	}

	/**
	 * True whenever the fetch fails, so a lookup error other than absence also reports the object
	 * as missing.
	 */
	public static boolean verifyObjectDoesNotExist(InstantiatingScope scope, String objectClass, String objectID) {
		if (fetchObjectFromOSByID(scope, objectClass, objectID) == null) return true;
		else return false;
	}
	
	/**
	 * True only when the fetch returned an object without throwing.
	 */
	public static boolean verifyObjectExists(InstantiatingScope scope, String objectClass, String objectID) {
		if (fetchObjectFromOSByID(scope, objectClass, objectID) != null) return true;
		else return false;
	}
	
	/**
	 * Looks up a principal by dn, else by short name, else by sid, and returns false at once when
	 * all three are null or empty. After a successful lookup a key is cached: the short name when
	 * one is given, else the search value, so repeats return true without a server call. Any
	 * lookup failure returns false and caches nothing.
	 */
	public boolean verifyPrincipalExists(String dn, String shortName, String sid) {
		// search by the dn, falling back to the short name and then the sid
		String searchParam = dn;
		if (dn == null || dn.length() == 0) {
			if (shortName != null && shortName.length() > 0) {
				searchParam = shortName;
			} else if (sid != null && sid.length() > 0) {
				searchParam = sid;
			}	else {
				return false;
			}
		}
		// Example: dn "cn=ops,o=x" with shortName "ops" caches "ops". The same dn with shortName
		// null first takes the dn as key, which the fetched principal's ShortName then replaces.
		String cacheKey = (shortName != null && shortName.length() > 0) ? shortName : searchParam;
		if (verifiedPrincipalList == null) verifiedPrincipalList = new Vector <String>();
		if (verifiedPrincipalList.contains(cacheKey)) return true;
		try {
			PropertyFilter pf = new PropertyFilter();
			pf.addIncludeProperty(0, new Long(0), new Boolean(true), PropertyNames.ID + " ShortName", null);	
				SecurityPrincipal sp = Factory.SecurityPrincipal.fetchInstance(connection, searchParam, pf);
				// Only a null shortName triggers this; an empty one keeps the search value as the
				// key. This read of ShortName is why the filter includes it.
				if (shortName == null) cacheKey = sp.getProperties().getStringValue(PropertyNames.SHORT_NAME);
				verifiedPrincipalList.add(cacheKey);
				return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Returns the object store for an id and fetches it from the domain only on the first request
	 * for that id; later requests return the cached instance. Any failure, including a call made
	 * before any domain is held, becomes an AbortOperationException with the message.
	 */
	public ObjectStore connectObjectStore(String objectStoreId) throws AbortOperationException {
		// cache object store information since streams are large

		ObjectStore os = null;
		try {
			// A new map is known to be empty, so the lookup is skipped on first use.
			if(objectStoreMap == null) {
				objectStoreMap = new HashMap<String, ObjectStore>();
			} else {
				os = objectStoreMap.get(objectStoreId);
			}
			if (os == null) {
				os  = (ObjectStore)fncedom.fetchObject("ObjectStore", objectStoreId, null);
				objectStoreMap.put(objectStoreId, os);
			}

		} catch (Exception e) {
			String errMsg =  e.getMessage();
			if (logger.isDebugEnabled()) logger.debug("Object fetch threw an exception in connectObjectStore(): \n\n" +
				"objectID=" + objectStoreId + "\n" +
				"exception=" + errMsg);
			throw new AbortOperationException(errMsg);
		}
		return os;
	}
	
	 /**
	  * Replaces the vector's contents with one ConnectionPoint for each connection point of the
	  * domain. Each holds its name, an empty second field, the isolated region number, and the
	  * symbolic name of the region's object store, or null when the region has none.
	  */
	 public void getConnectionPoints(Vector <ConnectionPoint> peConnectionPointInfoSet)  {

		 		PEConnectionPointSet cpSet = fncedom.get_PEConnectionPoints ();
		 		Iterator <?>it = cpSet.iterator();

				peConnectionPointInfoSet.clear();
				
		 		while (it.hasNext()){

		 			PEConnectionPoint cp = (PEConnectionPoint) it.next();
		 			IsolatedRegion ir = cp.get_IsolatedRegion ();
		 			ObjectStore or = ir.get_ObjectStore();
		 			String osName = (or != null) ? or.get_SymbolicName() : null;
		 			peConnectionPointInfoSet.add(new ConnectionPoint(cp.get_Name(), 
				 							"", 
				 							ir.get_IsolatedRegionNumber().intValue (),
				 							osName, 
				 							null));
		 		}
	 }
	 
	 /**
	  * Fetches one connection point by name and maps it the same way as getConnectionPoints. Any
	  * failure, including a missing point, is logged and rethrown as AbortOperationException with
	  * the message only.
	  */
	 public ConnectionPoint fetchConnectionPoint(String connectionPointName) throws AbortOperationException {
		 ConnectionPoint retCP = null;
		 PEConnectionPoint cp = null;
			
			try {	
				
				cp = (PEConnectionPoint)fncedom.fetchObject("PEConnectionPoint", connectionPointName, null);
 
	 			IsolatedRegion ir = cp.get_IsolatedRegion ();
	 			ObjectStore or = ir.get_ObjectStore();
	 			String osName = (or != null) ? or.get_SymbolicName() : null;
	 			retCP = new ConnectionPoint(cp.get_Name(), 
					 							"", 
					 							ir.get_IsolatedRegionNumber().intValue (),
					 							osName, 
					 							null);
	 			return retCP;
			
			} catch (Exception e) {
				String errMsg =  e.getMessage();
				if (logger.isDebugEnabled()) logger.debug("Object fetch threw an exception in getConnectionPoint(): \n\n" +
					"objectID=" + connectionPointName + "\n" +
					"exception=" + errMsg);
				logger.error(errMsg);
				throw new AbortOperationException(errMsg);
			}
	 }
	 
	 /**
	  * Estimates the storage of each property of one object and folds it into resultsMap, keyed by
	  * class name and then by property symbolic name. A null resultsMap starts a new map, and the
	  * map is returned. Dependent objects in object lists are measured by recursive calls that
	  * merge into the same map under their own class names. On an EngineRuntimeException this
	  * object adds nothing, while entries added earlier, including by recursion, stay.
	  */
	 public static LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> computeObjectPropertySizes(EngineObject eo, InstantiatingScope is, String contentFolderPath, LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> resultsMap )
	 	{
		
		if (resultsMap == null) {
			resultsMap = new LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>>();
		}
		
		// Per-object totals; merged into the class entry only after the whole object has been
		// measured.
		LinkedHashMap <String, PropertySizeInfo> sizeInfoMap = new LinkedHashMap <String, PropertySizeInfo>();
		
		String propName = null;
		
		enumPropertyType propType = null;
		long numOccurrences = 0;
		long numBytes = 0;
		Properties props = eo.getProperties();
		try {
			ReaderWriterBase rwBase = new ReaderWriterBase();
			ClassDescription cd = rwBase.getClassDescription(is, eo);
			PropertyDescriptionList pdl = cd.get_PropertyDescriptions();
			Iterator<?> iter = pdl.iterator();
			while (iter.hasNext()) {
				// Reset for each description, so values from the previous property never carry
				// into a skipped or partly sized case.
				numOccurrences = 0;
				numBytes = 0;
				PropertyDescription pd = (PropertyDescription)iter.next();
				String symName = pd.get_SymbolicName();
				
				// Non-persistent properties are skipped, except on marking sets, where they are
				// measured.
				if (pd.get_PersistenceType() == PropertyPersistence.NOT_PERSISTENT && !(eo instanceof MarkingSet)) {
					propType = null;
				}
				else if (symName.equalsIgnoreCase("This")) {
					// this property does not need to be stored
					propType = null;					
				}
				else if (pd.get_IsSystemGenerated() || pd.get_IsReadOnly()) {
					// some require special handling since they are objects or permissions/ownership related, otherwise just use type of the pd
					// and numOccurences and cardinality to determine the propType
					Cardinality cardinality = pd.get_Cardinality();
					// In this branch lists are sized from the object's own values, other sizes
					// from the property description and its default values.
					if (cardinality == Cardinality.LIST) {
						numOccurrences = listValues(props, symName).size();
					}
					else if (cardinality == Cardinality.SINGLE) {
						numOccurrences = 1;
					}					
					// A cardinality other than LIST or SINGLE leaves numOccurrences at 0 in the
					// size formulas below.
					TypeID type = pd.get_DataType();
					switch (type.getValue()) {
					case TypeID.GUID_AS_INT:
						if (cardinality == Cardinality.LIST){
							// Example: three ids give 3 × ID_SIZE plus 3 ×
							// PROPERTY_LIST_OVERHEAD_SIZE bytes.
							propType = enumPropertyType.ListOfId;
							// need to get number of elements in list for numBytes
							numBytes = numOccurrences * PropertySizeInfo.ID_SIZE;
							numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE * numOccurrences;
						} else {
							propType = enumPropertyType.SingletonId;
							numBytes = PropertySizeInfo.ID_SIZE;
						}
						break;
					case TypeID.STRING_AS_INT:
						if (cardinality == Cardinality.LIST) {
							// Strings count 2 bytes per character plus list overhead per element;
							// for example, ["ab", null] gives 4 + NULL_SIZE + 2 ×
							// PROPERTY_LIST_OVERHEAD_SIZE.
							propType = enumPropertyType.ListOfString;
							Iterator<?> iter1 = listValues(props, symName).iterator();
							numBytes = 0;
							while (iter1.hasNext()) {
								String value = (String)iter1.next();
								if (value != null) numBytes += value.length() * 2;
								else numBytes += PropertySizeInfo.NULL_SIZE;
								numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
							}
						}
						else {
							propType = enumPropertyType.SingletonString;
							PropertyDescriptionString pdstr = (PropertyDescriptionString)pd;
							// A single string is sized from the description's default value, not
							// from the object's own value; a null default counts NULL_SIZE.
							String value = pdstr.get_PropertyDefaultString();
							if (value != null) numBytes = pdstr.get_PropertyDefaultString().length() * 2;
							else numBytes = PropertySizeInfo.NULL_SIZE;
						}
						break;
					case TypeID.OBJECT_AS_INT:
						if (cardinality == Cardinality.LIST) {
							propType = enumPropertyType.ListOfObject;
							numBytes = 0;
							Iterator<?> iter1 = listValues(props, symName).iterator();
							while (iter1.hasNext()) {
								EngineObject obj = (EngineObject)iter1.next();
								// Each element object is measured recursively into resultsMap; the
								// list property itself adds only overhead per element.
								resultsMap = computeObjectPropertySizes(obj, is, contentFolderPath, resultsMap);
								numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
							}
						}
						else if (cardinality == Cardinality.SINGLE) {
							propType = enumPropertyType.SingletonObject;
							PropertyDescriptionObject pdobj = (PropertyDescriptionObject)pd;
							// A single object reference counts 32 bytes when foreign objects are
							// allowed and 16 otherwise.
							if (pdobj.get_AllowsForeignObject()) {
								numBytes = 32;
							}
							else {
								numBytes = 16;
							}
						}
						else if(cardinality == Cardinality.ENUM) {
							// An ENUM object property is not recorded.
							propType = null;
						}
						
						break;
					case TypeID.DATE_AS_INT:
						if (cardinality == Cardinality.LIST) {
							propType = enumPropertyType.ListOfDateTime;
							numBytes = PropertySizeInfo.DATETIME_SIZE * numOccurrences;
							numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE * numOccurrences;
						}
						else {
							propType = enumPropertyType.SingletonDateTime;
							numBytes = PropertySizeInfo.DATETIME_SIZE;
						}
						break;
					case TypeID.BOOLEAN_AS_INT:
						if (cardinality == Cardinality.LIST) {							
							propType = enumPropertyType.ListOfBoolean;
							// Booleans in a list count one byte each plus overhead per element.
							numBytes = numOccurrences;
							numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE * numOccurrences;
						}
						else {
							propType = enumPropertyType.SingletonBoolean;
							numBytes = PropertySizeInfo.BOOLEAN_SIZE;
						}
						break;
					case TypeID.DOUBLE_AS_INT:
						if (cardinality == Cardinality.LIST) {
							propType = enumPropertyType.ListOfFloat64;
							numBytes = PropertySizeInfo.DOUBLE_SIZE * numOccurrences;
							numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE * numOccurrences;
						}
						else {
							propType = enumPropertyType.SingletonFloat64;
							numBytes = PropertySizeInfo.DOUBLE_SIZE;
						}
						break;
					case TypeID.LONG_AS_INT:
						if (cardinality == Cardinality.LIST) {
							propType = enumPropertyType.ListOfInteger32;
							numBytes = PropertySizeInfo.INTEGER_SIZE * numOccurrences;
							numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE * numOccurrences;
						}
						else {
							propType = enumPropertyType.SingletonInteger32;
							numBytes = PropertySizeInfo.INTEGER_SIZE;
						}
						break;
					case TypeID.BINARY_AS_INT:
						if (cardinality == Cardinality.LIST) {
							propType = enumPropertyType.ListOfBinary;
							Iterator<?> iter1 = listValues(props, symName).iterator();
							numBytes = 0;
							while (iter1.hasNext()) {
								byte[] value = (byte[])iter1.next();
								if (value != null) numBytes += value.length;
								else numBytes += PropertySizeInfo.NULL_SIZE;
								numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
							}
						}
						else {
							propType = enumPropertyType.SingletonBinary;
							PropertyDescriptionBinary pdb = (PropertyDescriptionBinary)pd;
							// As with strings, a single binary uses the length of the
							// description's default value.
							byte[] value = pdb.get_PropertyDefaultBinary();
							if (value != null) numBytes = value.length;
							else numBytes = PropertySizeInfo.NULL_SIZE;
						}						
						break;						
					default:
						propType = null;
						break;
					} // end switch
				} // end if
				else {
					// Security, ownership and content properties are skipped here. The three
					// permission properties and ContentElements get fixed entries after the loop,
					// while Owner and DefaultInstanceOwner are not recorded.
					if (symName.equalsIgnoreCase("Permissions") || symName.equalsIgnoreCase("TemplatePermissions") || symName.equalsIgnoreCase("DefaultInstancePermissions") || symName.equalsIgnoreCase("Owner") || symName.equalsIgnoreCase("DefaultInstanceOwner") || symName.equalsIgnoreCase("ContentElements")) {
						propType = null;
					}
					else {
						// In this branch, sizes come from the object's actual values, chosen by
						// the runtime property class. A description with no matching property on
						// the object is not recorded.
						if (props.isPropertyPresent(symName)) {
							Property prop = props.get(symName);
							if (prop instanceof PropertyBinary) {
								propType = enumPropertyType.SingletonBinary;
							    byte[] value = prop.getBinaryValue();
							    numOccurrences = 1;
							    if (value != null) numBytes = value.length;
								else numBytes = PropertySizeInfo.NULL_SIZE;
							}
							else if (prop instanceof PropertyBinaryList) {
								propType = enumPropertyType.ListOfBinary;
								numBytes = 0;
								BinaryList bl = prop.getBinaryListValue();
								// Binary lists count each element as an occurrence. The other list
								// types below record one occurrence per property and put the
								// element count only into the bytes.
								numOccurrences = bl.size();
								Iterator<?> iter1 = bl.iterator();                     
								while (iter1.hasNext()) {                             
									byte[] value = (byte[])iter1.next();              
									if (value != null) numBytes += value.length;     
									else numBytes += PropertySizeInfo.NULL_SIZE;                               
									numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;                                              
								}                   
							}                       
							else if (prop instanceof PropertyBoolean) {
								propType = enumPropertyType.SingletonBoolean;
								numOccurrences = 1;
								numBytes = PropertySizeInfo.BOOLEAN_SIZE;
							}
							else if (prop instanceof PropertyBooleanList) {
								propType = enumPropertyType.ListOfBoolean;
								// Example: a boolean list of 4 values records 1 occurrence and 4 +
								// 4 × PROPERTY_LIST_OVERHEAD_SIZE bytes.
								numOccurrences = 1;
								int listSize = prop.getBooleanListValue().size();
								numBytes = listSize;
								numBytes += listSize * PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}					
							else if (prop instanceof PropertyDateTime) {
								propType = enumPropertyType.SingletonDateTime;
								numOccurrences = 1;
								numBytes = PropertySizeInfo.DATETIME_SIZE;
								}
							else if (prop instanceof PropertyDateTimeList) {
								propType = enumPropertyType.ListOfDateTime;
								numOccurrences = 1;
								int listSize = prop.getDateTimeListValue().size();
								numBytes = listSize * PropertySizeInfo.DATETIME_SIZE;
								numBytes += listSize * PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}
							else if (prop instanceof PropertyFloat64) {
								propType = enumPropertyType.SingletonFloat64;
								numOccurrences = 1;
								numBytes = PropertySizeInfo.DOUBLE_SIZE;
								}
							else if (prop instanceof PropertyFloat64List) {
								propType = enumPropertyType.ListOfFloat64;
								numOccurrences = 1;
								int listSize = prop.getFloat64ListValue().size();
								numBytes = listSize * PropertySizeInfo.DOUBLE_SIZE;
								numBytes += listSize * PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}
							else if (prop instanceof PropertyId) {
								propType = enumPropertyType.SingletonId;
								numOccurrences = 1;
								numBytes = PropertySizeInfo.ID_SIZE;
								}
							else if (prop instanceof PropertyIdList) {
								propType = enumPropertyType.ListOfId;
								numOccurrences = 1;
								int listSize = prop.getIdListValue().size();
								numBytes = listSize * PropertySizeInfo.ID_SIZE;
								numBytes += listSize * PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}
							else if (prop instanceof PropertyInteger32) {
								propType = enumPropertyType.SingletonInteger32;
								numOccurrences = 1;
								numBytes = PropertySizeInfo.INTEGER_SIZE;
								}
							else if (prop instanceof PropertyInteger32List) {
								propType = enumPropertyType.ListOfInteger32;
								numOccurrences = 1;
								int listSize = prop.getInteger32ListValue().size();
								numBytes = listSize * PropertySizeInfo.INTEGER_SIZE;
								numBytes += listSize * PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}
							else if (prop instanceof PropertyString) {
								propType = enumPropertyType.SingletonString;
								numOccurrences = 1;    
								String value = prop.getStringValue();                
								if (value != null) numBytes = value.length() * 2;
								else numBytes = PropertySizeInfo.NULL_SIZE;
								}
							else if (prop instanceof PropertyStringList) {
								propType = enumPropertyType.ListOfString;
								StringList strList = prop.getStringListValue();
								numOccurrences = 1;
								numBytes = 0;
								Iterator<?> iter1 = strList.iterator();
								while (iter1.hasNext()) {
									String str = (String)iter1.next();
									if (str != null) numBytes += str.length() * 2;
									else numBytes += PropertySizeInfo.NULL_SIZE;
									numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}
							}
							else if (prop instanceof PropertyEngineObject) {
								propType = enumPropertyType.SingletonObject;
								numOccurrences = 1;
								// compute number of bytes depending on whether or not "foreign object" is set
								PropertyDescriptionObject pdobj = (PropertyDescriptionObject)pd;
								if(pdobj.get_AllowsForeignObject()) {
									numBytes = 32;
								}
								else {
									numBytes = 16;
								}
							}
							else if (prop instanceof PropertyDependentObjectList) {
								propType = enumPropertyType.ListOfObject;
								numOccurrences = 1;
								numBytes = 0;
								DependentObjectList dol = prop.getDependentObjectListValue();
								// A null list counts nothing; otherwise each dependent object is
								// measured recursively, as in the system-generated branch.
								for (int lp = 0; dol != null && lp < dol.size(); lp++) {
									EngineObject deo = (EngineObject)dol.get(lp);
				                    resultsMap = computeObjectPropertySizes(deo, is, contentFolderPath, resultsMap);
				                    numBytes += PropertySizeInfo.PROPERTY_LIST_OVERHEAD_SIZE;
								}			
							}	
							else { // unknown type just leave as null
								propType = null;
							}
						}
						else { // propType is not present and so won't need to store the info
							propType = null; // for example, DateCheckedIn has entry in property description list for class 'Document', but not in property list
						}
					}  // end else for headerField or security
				} // end else for is system generated
				
				// Properties left unrecorded keep propType null and skip this block.
				if (propType != null) {
					// store the result in the property type map given the property name
					propName = pd.get_SymbolicName();
					// An existing entry with the same symbolic name accumulates occurrences and
					// bytes instead of being replaced.
					PropertySizeInfo propSizeInfo = sizeInfoMap.get(propName);
					if (propSizeInfo == null) {
						propSizeInfo = new PropertySizeInfo(propName, propType);
					}
					propSizeInfo.incrementNumberOfOccurrences(numOccurrences);
					propSizeInfo.incrementNumberOfBytes(numBytes);
					sizeInfoMap.put(propName, propSizeInfo);
				}
			} 
			
			// check for security
			if (props.isPropertyPresent("Permissions")){
				// Each permission property present becomes an entry of 1 occurrence and a fixed 16
				// bytes, whatever its list size, and replaces any entry of that name.
				propType = enumPropertyType.Permission;
				PropertySizeInfo propSizeInfo = new PropertySizeInfo("Permissions", propType);
				propSizeInfo.incrementNumberOfOccurrences(1);  
				propSizeInfo.incrementNumberOfBytes(16);
				sizeInfoMap.put("Permissions", propSizeInfo);
			}
			if (props.isPropertyPresent("TemplatePermissions")){
				propType = enumPropertyType.TemplatePermission;
				PropertySizeInfo propSizeInfo = new PropertySizeInfo("TemplatePermissions", propType);
				propSizeInfo.incrementNumberOfOccurrences(1);  
				propSizeInfo.incrementNumberOfBytes(16);
				sizeInfoMap.put("TemplatePermissions", propSizeInfo);
			}
			if (props.isPropertyPresent("DefaultInstancePermissions")){
				propType = enumPropertyType.DefaultInstancePermission;
				PropertySizeInfo propSizeInfo = new PropertySizeInfo("DefaultInstancePermissions", propType);
				propSizeInfo.incrementNumberOfOccurrences(1);  
				propSizeInfo.incrementNumberOfBytes(16);
				sizeInfoMap.put("DefaultInstancePermissions", propSizeInfo);
			}
			
			// this will count number of content objects, and number of external file bytes used in export of object (for reporting in console)
			if(props.isPropertyPresent("ContentElements")) {
				// Example: a transfer whose Content value is "f1.bin" adds the size of the file
				// contentFolderPath/f1.bin, and a reference with a 10-character location adds 20
				// bytes. Other element types add nothing.
				long numBytes2 = 0;
				DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
				for(int i = 0; i < dol.size(); i++) {
					Object content = dol.get(i);
					// if content is a transfer, add the size of the exported file named by its Content property
					// if content is reference, just add size of length of string (at 2 bytes/char)
					if(content instanceof ContentTransfer) {
						ContentTransfer ct = (ContentTransfer)content;
						if (ct.getProperties().isPropertyPresent("Content")){
							String externalRef = ct.getProperties().getStringValue("Content");
							externalRef = contentFolderPath + File.separator + externalRef;
							numBytes2 += Util.getFileSize(externalRef);
						}
					}
					else if (content instanceof ContentReference) {
						ContentReference cr = (ContentReference)content;
						String cl = cr.get_ContentLocation();
						if (cl != null) numBytes2 += cl.length() * 2;
					}
				}
				propType = enumPropertyType.Content;
			// If such an entry did exist, the put below replaces it rather than adding to it.
			if (sizeInfoMap.containsKey("ContentElements")) // this should NOT ever exist - otherwise will be additive - if mulitple content items
				{
					logger.debug("propSizeInfo should NOT exist!");
				}
				PropertySizeInfo propSizeInfo = new PropertySizeInfo("ContentElements", propType);
				propSizeInfo.incrementNumberOfOccurrences(1);  
				propSizeInfo.incrementNumberOfBytes(numBytes2);
				sizeInfoMap.put("ContentElements", propSizeInfo);
			}
		} // end try
		catch (EngineRuntimeException ex) {
				// Logged only as a warning; a recursive caller continues with its next property,
				// using the map it gets back.
				logger.warn("An exception was encountered while computing the estimated size for an object.\n" +
						"This does not cause the operation to be aborted.\n" + 
						"However, the object estimated size will be reported as 0.\n" +
						"Object Class:  " + eo.getClassName() + ((is instanceof ObjectStore) ? "\n" + "Object Store Id:  " + ((ObjectStore)is).get_Id() : "") + "\nException:  " + ex.getMessage());
				// Results gathered for earlier objects and by recursive calls are kept; this
				// object adds nothing to the map.
				return resultsMap;
		}
		String className = eo.getClassName();
		// Objects of the same class share one entry. A second object of class X is merged into X's
		// existing map by ValidationHashMap.mergePropertySizeMaps, and the merge result replaces
		// the entry.
		LinkedHashMap existingMap = resultsMap.get(className);
		if (existingMap != null) {
			existingMap = ValidationHashMap.mergePropertySizeMaps(existingMap, sizeInfoMap); 
			resultsMap.put(className, existingMap);
		}
		else resultsMap.put(className, sizeInfoMap);

	 	return resultsMap;
		
	}// end computeObjectPropertySize

	// The values of the object's own list property; empty when the property is absent or null.
	private static List<?> listValues(Properties props, String symName) {
		// Only the list property classes checked here yield values. Any other property class, or a
		// null list value, gives the empty list, so callers count 0 elements.
		List<?> values = null;
		if (props.isPropertyPresent(symName)) {
			Property prop = props.get(symName);
			if (prop instanceof PropertyIdList) values = prop.getIdListValue();
			else if (prop instanceof PropertyBooleanList) values = prop.getBooleanListValue();
			else if (prop instanceof PropertyDateTimeList) values = prop.getDateTimeListValue();
			else if (prop instanceof PropertyFloat64List) values = prop.getFloat64ListValue();
			else if (prop instanceof PropertyInteger32List) values = prop.getInteger32ListValue();
			else if (prop instanceof PropertyStringList) values = prop.getStringListValue();
			else if (prop instanceof PropertyBinaryList) values = prop.getBinaryListValue();
			else if (prop instanceof PropertyDependentObjectList) values = prop.getDependentObjectListValue();
		}
		return values != null ? values : Arrays.asList();
	}
	
	 // Returns the next line to output for a specified CE object.
	// Not all properties shown (this can be determined/added later).
	static String getCEObjectInfoLine (String prefix, IndependentObject io)
	{
		// Example: prefix "  " for an object of class Doc with id {1} and Name "a" gives "
		// class='Doc', id='{1}', name='a'"; a null object gives "  [null]".
		StringBuffer sb = new StringBuffer (prefix);
		
		if (io == null) {
			sb.append ("[null]");
		} else {
			// Obtain the object reference.
			String objId =
				io.getObjectReference ().getObjectIdentity ();
			
			// Show the class and object id, always.
			sb.append ("class='");
			sb.append (io.getClassName ());
			sb.append ("', id='");
			sb.append (objId);
			sb.append ("'");
			
			// If the name property is present and it is different from the
			// object id, also show it.
			Properties properties = io.getProperties ();
			
			if (properties.isPropertyPresent ("Name")) {
				String objName = properties.getStringValue ("Name");
				
				// The name is omitted when it is null or exactly equal to the id.
				if (objName != null && objId.compareTo (objName) != 0) {
					sb.append (", name='");
					sb.append (objName);
					sb.append ("'");
				}
			}
		}
		
		return sb.toString ();
	}

	
	/**
	 * Example: superclasses [A, B] for an object of class C give [A, B, C], in the order
	 * getSuperClasses returns; a null or empty superclass array gives just [C].
	 */
	public static Vector<String> getClassList(IndependentObject io) {
		// returns a vector of the superclasses followed by the object's own class
		String classIdentity = io.getObjectReference ().getClassIdentity ();
		String [] superClasses = io.getSuperClasses();
		Vector <String> classList = new Vector<String>();

		if (superClasses != null && superClasses.length > 0) {
			classList.addAll(Arrays.asList(superClasses));
		}
		classList.add(classIdentity);
	
		return classList;
	}
	/**
	 * This routine returns a domain based on a vector of filter entries.
	 * A domain is returned by Filenet already, but is missing some attributes.
	 * @param filters - list of property names to be included in domain.
	 * @return Domain, or null if domain could not be fetched.
	 */
	private Domain getDomainWithFilter(Vector <String>filters) {
		// Refetches the current domain by name, including every property type plus each named
		// property. Returns null only when no domain is held yet; fetch failures propagate, and in
		// login they become an AbortOperationException.
		Domain dom = null;
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeType(0, null, Boolean.FALSE, FilteredPropertyType.ANY, null);
		Iterator<String> it = filters.iterator();
		while (it.hasNext()) {
			String prop = it.next().toString();
			pf.addIncludeProperty(0, null, Boolean.FALSE, prop, null);
		}
		
		if (fncedom != null)
		{
			String domName = fncedom.get_Name();
	  	dom = Factory.Domain.fetchInstance(connection, domName, pf);
		}
		return dom;
	}
	/**
	 * Takes effect at the next login that is not short-circuited by an ONLINE state; the vector
	 * itself is kept, not copied.
	 */
	public void setDomainProps(Vector<String> props) {
		this.domainProps = props;
	}
}
