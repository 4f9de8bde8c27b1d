package com.fentanix.deployment.common;

import static com.fentanix.deployment.common.ExecutorJobsTest.ok;
import static com.fentanix.deployment.common.ExecutorJobsTest.read;
import static com.fentanix.deployment.common.ExecutorJobsTest.write;
import static com.fentanix.deployment.common.ExecutorJobsTest.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.util.UserContext;
import com.fentanix.deployment.common.operations.base.Status;

import java.io.File;
import java.util.Collections;
import java.util.ServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;

/**
 * The jobs that need a content-engine domain, run through the Executor as the batch mode runs them, on one tree
 * with a source and a destination domain file in a temporary CE_STANDIN_DIR. The chain export, convert, analyze,
 * import and audit report builds on one data set; each step runs once, when a test first needs it.
 */
public class DomainJobsTest
{
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final ExecutorJobsTest jobs = new ExecutorJobsTest();
	private static final String OS = "{A1000000-0000-0000-0000-000000000001}", DEST_OS = "{B1000000-0000-0000-0000-000000000001}";
	private static final String FOLDER = "{F1000000-0000-0000-0000-000000000001}", DOC = "{D1000000-0000-0000-0000-000000000001}";
	/** A publish template and a preferences document, whose classes the source store defines as Document subclasses. */
	private static final String TEMPLATE = "{D2000000-0000-0000-0000-000000000001}", PREFS = "{D3000000-0000-0000-0000-000000000001}";
	private static final String ARCHIVE = "{A2000000-0000-0000-0000-000000000001}", SITE = "{5E000000-0000-0000-0000-000000000001}";
	/** Properties of both domains: their schema revision and their site. */
	private static final String DOMAIN = "<Property name='@osSchemaRevision' type='String'>24.1</Property><Object class='Site' id='" + SITE
			+ "'><Property name='DisplayName' type='String'>Main</Property><Property name='Name' type='String'>Main</Property></Object>";
	private static final String POLICY = "{5B000000-0000-0000-0000-000000000001}", DEST_POLICY = "{6B000000-0000-0000-0000-000000000001}";
	private static final String PE_EXPORT = "<eProcessConfiguration sourceCP='CP1' sourceOS='Sales' sourceIR='1'><ArrayOfUserInfo>"
			+ "<UserInfo UserName='admin' EmailAddress='admin@src'/></ArrayOfUserInfo><SystemConfiguration><ArrayOfQueueDefinition><QueueDefinition Name='Q1'>"
			+ "<ReadSecurity><Value>staff</Value></ReadSecurity></QueueDefinition></ArrayOfQueueDefinition></SystemConfiguration></eProcessConfiguration>";
	/** Half-map expressions: the two principals of the source's realm o=north; store and region of the connection point. */
	private static final String ADMIN_AND_STAFF = "//Item[ShortName='admin' or ShortName='staff']",
			CP1 = "concat(//Item[Name='CP1']/ObjectStore, ' ', //Item[Name='CP1']/IsolatedRegion)";
	private static final String ENTRY_TEMPLATE_STORE = "<Property name='EntryTemplateObjectStoreName' type='String'>Sales Store</Property>";
	private static Framework osgi;
	private static File src, dst, domains, dataSet, converted, audit;

	/**
	 * The tree with the environments Src and Dst and their domain files. The product runs inside OSGi, where the
	 * preferences the export reads have their configuration area: the framework and the preferences bundle's
	 * activator are started first.
	 */
	@BeforeClass
	public static void makeDomains() throws Exception
	{
		File area = tmp.newFolder("osgi");
		osgi = ServiceLoader.load(FrameworkFactory.class).iterator().next()
				.newFramework(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, area.getPath()));
		osgi.start();
		new org.eclipse.core.internal.preferences.Activator().start(osgi.getBundleContext());
		jobs.tmp = tmp;
		jobs.makeTree();
		domains = tmp.newFolder("domains");
		System.setProperty("CE_STANDIN_DIR", domains.getPath());
		write(new File(domains, "src-9080.xml"), "<Domain name='SrcDom'>" + DOMAIN
				+ "<Realm name='o=north'><User name='admin' password='pw' distinguishedName='cn=admin,o=north' id='S-1-1'/>"
				+ "<Group name='staff' distinguishedName='cn=staff,o=north' id='S-1-2'/></Realm>"
				+ "<Realm name='o=south'><User name='carol' password='pw' id='S-2-1'/></Realm>"
				+ "<Object class='IsolatedRegion' id='{DD000000-0000-0000-0000-000000000001}'><Property name='IsolatedRegionNumber' type='Integer32'>1</Property>"
				+ "<Property name='ObjectStore' type='Object' class='ObjectStore' ref='" + OS + "'/></Object>"
				+ "<ConnectionPoint name='CP1' isolatedRegion='1'/>"
				+ "<ObjectStore id='" + OS + "'><Property name='SymbolicName' type='String'>Sales</Property>"
				+ "<Property name='DisplayName' type='String'>Sales Store</Property>"
				+ "<Object class='StoragePolicy' id='" + POLICY + "'><Property name='DisplayName' type='String'>Fast</Property></Object>"
				+ "<Object class='StorageArea' id='{5A000000-0000-0000-0000-000000000001}'><Property name='DisplayName' type='String'>Disk1</Property></Object>"
				+ "<Object class='Folder' id='" + FOLDER + "'><Property name='FolderName' type='String'>Contracts</Property>"
				+ "<Property name='Parent' type='Object' class='Folder' ref='{F0000000-0000-0000-0000-000000000001}' store='" + OS + "'/></Object>"
				+ "<Object class='Folder' id='{F0000000-0000-0000-0000-000000000001}'><Property name='FolderName' type='String'>Legal</Property></Object>"
				+ "<Object class='ClassDefinition' id='{C2000000-0000-0000-0000-000000000001}'><Property name='SymbolicName' type='String'>Document</Property></Object>"
				+ subclassOfDocument("PublishTemplate", "{C3000000-0000-0000-0000-000000000001}")
				+ subclassOfDocument("PreferencesDocument", "{C4000000-0000-0000-0000-000000000001}")
				+ "<Object class='PublishTemplate' id='" + TEMPLATE + "'><Property name='DocumentTitle' type='String'>Publish</Property>" + ENTRY_TEMPLATE_STORE + "</Object>"
				+ "<Object class='PreferencesDocument' id='" + PREFS + "'><Property name='DocumentTitle' type='String'>User Preferences for S-1-1 on Main</Property>"
				+ ENTRY_TEMPLATE_STORE + "</Object>"
				+ "<Object class='Document' id='" + DOC + "'><Property name='DocumentTitle' type='String'>Offer</Property>" + ENTRY_TEMPLATE_STORE
				+ "<Property name='StoragePolicy' type='Object' class='StoragePolicy' ref='" + POLICY + "' store='" + OS + "'/>"
				+ "<Property name='Owner' type='Object'><Object class='User'>" + principal("admin", "cn=admin,o=north", "S-1-1") + "</Object></Property>"
				+ "<Property name='Permissions' type='DependentObjectList'><Object class='AccessPermission'><Property name='GranteeName' type='Object'>"
				+ "<Object class='Group'>" + principal("staff", "cn=staff,o=north", "S-1-2") + "</Object></Property>"
				+ "<Property name='AccessMask' type='Integer32'>1</Property><Property name='AccessType' type='Integer32'>1</Property></Object></Property>"
				+ "<Property name='ContentElements' type='DependentObjectList'><Object class='ContentTransfer'>"
				+ "<Property name='RetrievalName' type='String'>offer.txt</Property><Property name='Content' type='Binary'>aGVsbG8=</Property></Object></Property></Object>"
				+ "</ObjectStore><Object class='CmDatabaseConnection' id='{DB000000-0000-0000-0000-000000000001}'>"
				+ "<Property name='DisplayName' type='String'>ArchiveDB</Property>"
				+ "<Property name='JNDIDataSource' type='String'>jdbc/a</Property><Property name='JNDIXADataSource' type='String'>jdbc/axa</Property>"
				+ "<Property name='Site' type='Object' class='Site' ref='" + SITE + "'/></Object><ObjectStore id='" + ARCHIVE + "'>"
				+ "<Property name='SymbolicName' type='String'>Archive</Property><Property name='DisplayName' type='String'>Archive</Property>"
				+ "<Property name='Site' type='Object' class='Site' ref='" + SITE + "'/><Property name='DatabaseConnection' type='Object' "
				+ "class='CmDatabaseConnection' ref='{DB000000-0000-0000-0000-000000000001}'/></ObjectStore></Domain>");
		write(new File(domains, "dst-9080.xml"), "<Domain name='DstDom'>" + DOMAIN
				+ "<Realm name='o=prod'><User name='admin' password='pw' id='P-1-1'/><Group name='ops' id='P-1-2'/></Realm>"
				+ "<ObjectStore id='" + DEST_OS + "'><Property name='SymbolicName' type='String'>SalesProd</Property>"
				+ "<Property name='DisplayName' type='String'>Sales Store Prod</Property><Object class='StoragePolicy' id='" + DEST_POLICY + "'>"
				+ "<Property name='DisplayName' type='String'>FastProd</Property></Object></ObjectStore></Domain>");
		src = jobs.env("Src");
		dst = jobs.env("Dst");
	}

	@AfterClass
	public static void dropDomains() throws Exception
	{
		osgi.stop();
		System.clearProperty("CE_STANDIN_DIR");
	}

	/** The manifest's folder and document land in the data set, the document's content beside them; catalog and object list name both. */
	@Test
	public void exportDeployDataSet() throws Exception
	{
		File set = exported();
		File objects = new File(set, "deployDataSet1.xml");
		assertEquals("Contracts", xpath(objects, "//Object[@id='" + FOLDER + "']/Property[@name='FolderName']"));
		String content = xpath(objects, "//Object[@id='" + DOC + "']//Object[@class='ContentTransfer']/Property[@name='Content']");
		assertEquals("hello", read(new File(set, "Content/" + content)));
		assertEquals("4", xpath(new File(set, "Catalog.xml"), "//NumberOfObjectsExported"));
		assertEquals("deployDataSet1.xml", xpath(new File(set, "Catalog.xml"), "//DatasetFile"));
		File list = new File(set, "ObjectList.xml");
		assertEquals("Contracts", xpath(list, "//Object[Id='" + FOLDER + "']/Name"));
		assertEquals("Offer", xpath(list, "//Object[Id='" + DOC + "']/Name"));
	}

	/** Object stores with their storage policies and areas, the principals of the chosen realm, the connection points. */
	@Test
	public void retrieveFromDomain() throws Exception
	{
		ok(jobs.run("<RetrieveObjectStoreInfoFromDomain mode=\"overwrite\" includeStoragePolicies=\"true\" includeStorageAreas=\"true\">"
				+ "<Environment>Src</Environment></RetrieveObjectStoreInfoFromDomain>"
				+ "<RetrievePrincipalInfoFromDomain mode=\"overwrite\"><Environment>Src</Environment><LDAPDataSource><Filter type=\"None\"/>"
				+ "<Realms><Realm>o=north</Realm></Realms></LDAPDataSource></RetrievePrincipalInfoFromDomain>"
				+ "<RetrieveConnectionPointInfoFromDomain mode=\"overwrite\"><Environment>Src</Environment></RetrieveConnectionPointInfoFromDomain>", "pw"));
		assertEquals("Sales Fast Disk1", srcMap("ObjectStore", "concat(//Item[ID='" + OS + "']/SymbolicName, ' ', //Item[ID='" + OS
				+ "']//StoragePolicyItem/DisplayName, ' ', //Item[ID='" + OS + "']//StorageAreaItem/DisplayName)"));
		assertEquals("2 2", srcMap("Principal", "concat(count(" + ADMIN_AND_STAFF + "), ' ', count(//Item))"));
		assertEquals("Sales 1", srcMap("ConnectionPoint", CP1));
	}

	/** The principals a label file names take its labels; a line that starts with #, with or without a space after it, is a comment. */
	@Test
	public void retrievePrincipalsNamedInLabelFile() throws Exception
	{
		write(new File(domains, "labeled-9080.xml"), read(new File(domains, "src-9080.xml")));
		File env = jobs.env("Labeled"), labels = new File(tmp.getRoot(), "labels.txt");
		write(labels, "#admin, Commented\n# carol\nstaff, Staff label\n");
		LabelFileLoader loader = new LabelFileLoader(labels.getPath());
		loader.load();
		assertEquals(1, loader.getLabelEntries().size());
		ok(jobs.run("<RetrievePrincipalInfoFromDomain mode=\"overwrite\"><Environment>Labeled</Environment><LDAPDataSource><Filter type=\"LabelFile\">"
				+ labels + "</Filter><Realms><Realm>o=north</Realm></Realms></LDAPDataSource></RetrievePrincipalInfoFromDomain>", "pw"));
		assertEquals("1 Staff label", xpath(new File(env, "HalfMap_Principal.xml"), "concat(count(//Item), ' ', //Item[ShortName='staff']/@label)"));
	}

	/** Object store, principals, services and connection point of an exported data set (with a process-config export beside it). */
	@Test
	public void retrieveFromDeployDataSet() throws Exception
	{
		File set = new File(src, "Assets/WithPE");
		write(new File(set, "deployDataSet1.xml"), read(new File(exported(), "deployDataSet1.xml")));
		write(new File(set, "deployDataSetPE1.xml"), PE_EXPORT);
		String op = "<Retrieve%sInfoFromDeployDataSet mode=\"overwrite\"%s><Environment>Src</Environment><DeployDataSet>" + set
				+ "</DeployDataSet></Retrieve%1$sInfoFromDeployDataSet>";
		ok(jobs.run(String.format(op, "ObjectStore", " includeStoragePolicies=\"true\" includeStorageAreas=\"true\"")
				+ String.format(op, "Principal", "") + String.format(op, "Service", "") + String.format(op, "ConnectionPoint", ""), "pw"));
		assertEquals("Sales Fast", srcMap("ObjectStore", "concat(//Item[ID='" + OS + "']/SymbolicName, ' ', //StoragePolicyItem/DisplayName)"));
		assertEquals("2", srcMap("Principal", "count(" + ADMIN_AND_STAFF + ")"));
		assertEquals("admin@src", srcMap("Service", "//Item[Name='admin']/EmailAddress"));
		assertEquals("Sales 1", srcMap("ConnectionPoint", CP1));
	}

	/** A calling program retrieves a data set's principals on its own connection; one named by SID alone (a folder's owner) is looked up and kept. */
	@Test
	public void executeRetrievePrincipalsKnownBySidOnly() throws Exception
	{
		File set = new File(src, "Assets/SidOnly");
		write(new File(set, "deployDataSet1.xml"), read(new File(exported(), "deployDataSet1.xml")).replace("Contracts</Property>",
				"Contracts</Property><Property name='Owner' type='String'>S-2-1</Property>"));
		Connection connection = Factory.Connection.getConnection("http://src:9080/wsi");
		UserContext.get().pushSubject(UserContext.createSubject(connection, "admin", "pw", null));
		RetrieveOptions options = new RetrieveOptions();
		options.setPrincipalMapType();
		options.setDeployDataSet(set.getPath());
		File map = new File(tmp.newFolder(), "HalfMap_Principal.xml");
		options.setMapFile(map.getPath());
		boolean done = new Executor().executeRetrieveHalfMapDataFromCEDeployDataSet(connection, options);
		UserContext.get().popSubject();
		assertTrue(done);
		assertEquals("2 carol", xpath(map, "concat(count(" + ADMIN_AND_STAFF + "), ' ', //Item[SID='S-2-1']/ShortName)"));
	}

	/**
	 * Store, storage policy, owner and grantee of the data set replaced as the pair's data maps say; the entry template
	 * store name of the document, the publish template and the preferences document mapped once each.
	 */
	@Test
	public void convertDeployDataSet() throws Exception
	{
		File objects = new File(converted(), "deployDataSet1.xml");
		assertEquals(DEST_OS + " " + DEST_POLICY + " P-1-1 ops", xpath(objects, "concat(//Object[@id='" + DOC + "']/@store, ' ', "
				+ "//Property[@name='StoragePolicy']/@ref, ' ', //Property[@name='Owner']//Property[@name='Id'], ' ', "
				+ "//Property[@name='GranteeName']//Property[@name='ShortName'])"));
		assertEquals(DEST_OS, xpath(new File(converted(), "ObjectList.xml"), "//Object[Id='" + FOLDER + "']/ObjectStoreId"));
		assertEquals("3", xpath(objects, "count(//Property[@name='EntryTemplateObjectStoreName'][.='Sales Store Prod'])"));
	}

	/** Against the destination, the document passes and the folder fails for its parent, which is neither there nor in the data set. */
	@Test
	public void analyzeDeployDataSet() throws Exception
	{
		File report = withoutDtd(analyzed());
		assertEquals("Failed 1", xpath(report, "concat(//ImportValidationStatus/Status, ' ', //NumberOfFailures)"));
		assertEquals("Failed", xpath(report, "//Object[ID='" + FOLDER + "']/ValidationStatus"));
		assertTrue(xpath(report, "//Object[ID='" + FOLDER + "']/ErrorMessage").contains("{F0000000-0000-0000-0000-000000000001}"));
		assertEquals("Passed", xpath(withoutDtd(new File(converted(), "Analysis/Passed Assets Report 0001.xml")), "//Object[ID='" + DOC + "']/ValidationStatus"));
	}

	/** With an option set that audits, the document arrives in the destination domain file and the audit file is written. */
	@Test
	public void importDeployDataSet() throws Exception
	{
		assertTrue(imported().isFile());
		File domain = new File(domains, "dst-9080.xml");
		String doc = "//ObjectStore[@id='" + DEST_OS + "']/Object[@id='" + DOC + "']";
		assertEquals("aGVsbG8= P-1-1", xpath(domain, "concat(" + doc + "//Property[@name='Content'], ' ', "
				+ doc + "/Property[@name='Owner']//Property[@name='Id'])"));
	}

	/** The audit file of the import becomes an HTML report naming the imported document. */
	@Test
	public void generateAuditReport() throws Exception
	{
		File report = new File(tmp.getRoot(), "AuditReport.html");
		ok(jobs.run("<GenerateAuditReport><AuditFile>" + imported() + "</AuditFile><AuditReport detailed=\"true\">" + report
				+ "</AuditReport></GenerateAuditReport>"));
		String html = read(report);
		assertTrue(html.contains("<B>Objects created: </B>4<br>"));
		assertTrue(html.contains("Offer : Document : " + DOC + " : " + DEST_OS));
	}

	/** The audit of a data set in a folder whose name holds an ampersand is still read back into the report. */
	@Test
	public void auditOfDataSetInFolderNamedWithAmpersand() throws Exception
	{
		write(new File(domains, "rd-9080.xml"), read(new File(domains, "dst-9080.xml")));
		File set = new File(jobs.env("RD"), "Assets/R&D");
		Util.copyDirectory(converted(), set);
		auditedOptionSet();
		String path = set.getPath().replace("&", "&amp;");
		ok(jobs.run("<ImportDeployDataSet><Environment>RD</Environment><OptionSetPath>Audited</OptionSetPath><DeployDataSet>" + path
				+ "</DeployDataSet></ImportDeployDataSet>", "pw"));
		File report = new File(tmp.getRoot(), "AuditReportRD.html");
		ok(jobs.run("<GenerateAuditReport><AuditFile>" + path + File.separator + "Import.xau</AuditFile><AuditReport detailed=\"true\">" + report
				+ "</AuditReport></GenerateAuditReport>"));
		assertTrue(read(report).contains("Offer : Document : " + DOC + " : " + DEST_OS));
	}

	/** Validating only leaves the store in the source domain; the reassignment moves it into the destination domain. */
	@Test
	public void reassignObjectStore() throws Exception
	{
		String op = "<ReassignObjectStore action=\"%s\" removeReassignedAssetsFromSource=\"false\" includeRelatedIsolatedRegionsAndEventExportStores=\"false\">"
				+ "<SourceEnvironment><Name>Src</Name></SourceEnvironment><DestinationEnvironment><Name>Dst</Name></DestinationEnvironment>"
				+ "<SourceObjectStores><ObjectStore>Archive</ObjectStore></SourceObjectStores></ReassignObjectStore>";
		File domain = new File(domains, "dst-9080.xml");
		Status validated = ok(jobs.run(String.format(op, 2), "pw", "pw"));
		assertTrue(validated.getOpMessage(), validated.getOpMessage().endsWith("errors: 0."));
		assertEquals("0", xpath(domain, "count(//ObjectStore[@id='" + ARCHIVE + "'])"));
		ok(jobs.run(String.format(op, 1), "pw", "pw"));
		assertEquals("Archive ArchiveDB", xpath(domain, "concat(//ObjectStore[@id='" + ARCHIVE + "']/Property[@name='SymbolicName'], ' ', "
				+ "//Object[@class='CmDatabaseConnection']/Property[@name='DisplayName'])"));
	}

	/** Validating and reassigning in one run fails when the destination already has a store of that name, and creates nothing. */
	@Test
	public void reassignObjectStoreStopsOnFailedValidation() throws Exception
	{
		File domain = new File(domains, "taken-9080.xml");
		write(domain, "<Domain name='TakenDom'>" + DOMAIN + "<Realm name='o=prod'><User name='admin' password='pw' id='P-1-1'/></Realm>"
				+ "<ObjectStore id='{B2000000-0000-0000-0000-000000000001}'><Property name='SymbolicName' type='String'>Archive</Property></ObjectStore></Domain>");
		jobs.env("Taken");
		Status status = jobs.run("<ReassignObjectStore action=\"0\" removeReassignedAssetsFromSource=\"false\" includeRelatedIsolatedRegionsAndEventExportStores=\"false\">"
				+ "<SourceEnvironment><Name>Src</Name></SourceEnvironment><DestinationEnvironment><Name>Taken</Name></DestinationEnvironment>"
				+ "<SourceObjectStores><ObjectStore>Archive</ObjectStore></SourceObjectStores></ReassignObjectStore>", "pw", "pw");
		assertEquals(status.getOpMessage(), IEnums.OpStatus.FAILED, status.getOpStatus());
		assertEquals("0", xpath(domain, "count(//ObjectStore[@id='" + ARCHIVE + "'])"));
	}

	/** Principals, services and the connection point of a process-config export XML. */
	@Test
	public void retrieveFromPEExportXML() throws Exception
	{
		File xml = peExport();
		String op = "<Retrieve%sInfoFromPEExportXML mode=\"overwrite\"><Environment>Src</Environment>%s</Retrieve%1$sInfoFromPEExportXML>";
		String file = "<PEConfigXMLFileName>" + xml + "</PEConfigXMLFileName>";
		ok(jobs.run(String.format(op, "Principal", file) + String.format(op, "ConnectionPoint", file)
				+ String.format(op, "Service", "<PEExportXML><ExportDescriptorFileName>" + xml + "</ExportDescriptorFileName></PEExportXML>")));
		assertEquals("2", srcMap("Principal", "count(" + ADMIN_AND_STAFF + ")"));
		assertEquals("admin@src", srcMap("Service", "//Item[Name='admin']/EmailAddress"));
		assertEquals("Sales 1", srcMap("ConnectionPoint", CP1));
	}

	/** The principals, services and connection point of a process-config export XML replaced as the pair's data maps say. */
	@Test
	public void convertPEExportXML() throws Exception
	{
		pairMaps();
		File xml = peExport(), out = tmp.newFolder();
		ok(jobs.run("<ConvertPEExportXML><Pair>SrcToDst</Pair><PEExportXML><ExportDescriptorFileName>" + xml + "</ExportDescriptorFileName></PEExportXML>"
				+ "<PEConvertDestination><DestinationDirectory>" + out + "</DestinationDirectory></PEConvertDestination></ConvertPEExportXML>"));
		File converted = new File(out, "pe.converted.xml");
		assertEquals("CP2 SalesProd 2 admin@prod ops", xpath(converted, "concat(/*/@sourceCP, ' ', /*/@sourceOS, ' ', /*/@sourceIR, ' ', "
				+ "//UserInfo[@UserName='admin']/@EmailAddress, ' ', //QueueDefinition[@Name='Q1']/ReadSecurity/Value)"));
	}

	/** Analysed against the destination, the queue whose reader is missing there fails. */
	@Test
	public void analyzePEExportXML() throws Exception
	{
		File report = new File(tmp.getRoot(), "PEAnalysis.xml");
		jobs.run("<AnalyzePEExportXML><Environment>Dst</Environment><DeployDataSet>" + peExport() + "</DeployDataSet><ReportFileName>" + report
				+ "</ReportFileName></AnalyzePEExportXML>", "pw");
		File text = withoutDtd(report);
		assertEquals("Failed", xpath(text, "//Object[Name='Q1']/ValidationStatus"));
		assertTrue(xpath(text, "//Object[Name='Q1']/ErrorMessage").contains("participant staff does not exist"));
	}

	/** A calling program analyses the converted data set on its own connection to the destination. */
	@Test
	public void executeAnalyzeOnCallersConnection() throws Exception
	{
		Connection connection = Factory.Connection.getConnection("http://dst:9080/wsi");
		UserContext.get().pushSubject(UserContext.createSubject(connection, "admin", "pw", null));
		ImportOptionSet options = new ImportOptionSet();
		options.setEnvironment("Dst");
		options.setDeployDataSet(converted().getPath());
		File report = new File(tmp.newFolder(), "Caller.xml");
		options.setReportFileName(report.getPath());
		boolean done = new Executor().executeAnalyze(connection, null, options);
		UserContext.get().popSubject();
		assertTrue(done);
		assertEquals("Failed", xpath(withoutDtd(report), "//Object[ID='" + FOLDER + "']/ValidationStatus"));
	}

	/** A calling program converts a process-config document in place (its root element) with the data map processor of its pair. */
	@Test
	public void executeConvertCEContent() throws Exception
	{
		pairMaps();
		DataMapProcessor maps = new PairConfig(new File(jobs.tree, "Pairs/SrcToDst/PairConfig.xml").getPath()).loadDataMaps(null, null, null, false);
		Document doc = XPathUtil.createXMLDocumentFromString(PE_EXPORT);
		assertTrue(new Executor().executeConvertCEContent(maps, doc));
		assertEquals("CP2", doc.getDocumentElement().getAttribute("sourceCP"));
	}

	/** The source's folder and document exported once into a data set. */
	private static File exported() throws Exception
	{
		if (dataSet == null)
		{
			File manifest = new File(src, "Assets/ExportManifests/Release.xml");
			write(manifest, "<SavedManifest primaryObjectStore='Sales'><Folders><Folder objectStore='" + OS + "'><Name>Contracts</Name><Id>"
					+ FOLDER + "</Id></Folder></Folders><Documents>" + manifestDocument("Offer", DOC) + manifestDocument("Publish", TEMPLATE)
					+ manifestDocument("Preferences", PREFS) + "</Documents></SavedManifest>");
			dataSet = new File(src, "Assets/Release");
			ok(jobs.run("<ExportDeployDataSet deleteDestinationFilesOnError=\"true\"><Environment>Src</Environment><ExportManifest>" + manifest
					+ "</ExportManifest><DeployDataSet>" + dataSet + "</DeployDataSet></ExportDeployDataSet>", "pw"));
		}
		return dataSet;
	}

	/** The exported data set converted once for the destination through the pair SrcToDst. */
	private static File converted() throws Exception
	{
		if (converted == null)
		{
			pairMaps();
			converted = new File(dst, "Assets/Release");
			ok(jobs.run("<ConvertDeployDataSet deleteDestinationFilesOnError=\"true\" useStoragePolicyMap=\"true\" useStorageAreaMap=\"false\">"
					+ "<Pair>SrcToDst</Pair><SourceDeployDataSet>" + exported() + "</SourceDeployDataSet><ConvertedDeployDataSet>" + converted
					+ "</ConvertedDeployDataSet></ConvertDeployDataSet>"));
		}
		return converted;
	}

	/** The converted data set analyzed once against the destination; the report. */
	private static File analyzed() throws Exception
	{
		File report = new File(converted(), "Analysis.xml");
		if (!report.exists())
		{
			jobs.run("<AnalyzeDeployDataSet><Environment>Dst</Environment><DeployDataSet>" + converted() + "</DeployDataSet><ReportFileName>" + report
					+ "</ReportFileName><GenerateDetailedReport value=\"true\"/><FailureLimit value=\"0\"/><DisplayReportWhenDone value=\"false\"/>"
					+ "</AnalyzeDeployDataSet>", "pw");
		}
		return report;
	}

	/** The pair SrcToDst with its four data maps (and the storage policy map in use), made once. */
	private static void pairMaps() throws Exception
	{
		if (!new File(jobs.tree, "Pairs/SrcToDst").exists())
		{
			File pair = jobs.pair("SrcToDst", "Src", "Dst");
			File config = new File(pair, "PairConfig.xml");
			write(config, read(config).replace("\"StoragePolicy\" use=\"no\"", "\"StoragePolicy\" use=\"yes\""));
			dataMap(pair, "ObjectStore", "<ID>" + OS + "</ID><Name>Sales Store</Name><SymbolicName>Sales</SymbolicName>", "<ID>" + DEST_OS
					+ "</ID><Name>Sales Store Prod</Name><SymbolicName>SalesProd</SymbolicName>", "<StoragePolicyList><StoragePolicyItem><Source label=''><ID>" + POLICY
					+ "</ID><DisplayName>Fast</DisplayName></Source><Destination label=''><ID>" + DEST_POLICY
					+ "</ID><DisplayName>FastProd</DisplayName></Destination></StoragePolicyItem></StoragePolicyList>");
			dataMap(pair, "Principal", principalItem("S-1-1", "admin", 0), principalItem("P-1-1", "admin", 0), "");
			dataMap(pair, "Principal", principalItem("S-1-2", "staff", 1), principalItem("P-1-2", "ops", 1), "");
			dataMap(pair, "Service", "<Name>admin</Name><EmailAddress>admin@src</EmailAddress>", "<Name>admin</Name><EmailAddress>admin@prod</EmailAddress>", "");
			dataMap(pair, "ConnectionPoint", "<Name>CP1</Name><ObjectStore>Sales</ObjectStore><IsolatedRegion>1</IsolatedRegion>",
					"<Name>CP2</Name><ObjectStore>SalesProd</ObjectStore><IsolatedRegion>2</IsolatedRegion>", "");
		}
	}

	/** The analyzed data set imported once into the destination with the option set Audited; the audit file. */
	private static File imported() throws Exception
	{
		if (audit == null)
		{
			analyzed();
			auditedOptionSet();
			ok(jobs.run("<ImportDeployDataSet><Environment>Dst</Environment><OptionSetPath>Audited</OptionSetPath><DeployDataSet>" + converted()
					+ "</DeployDataSet></ImportDeployDataSet>", "pw"));
			audit = new File(converted(), "Import.xau");
		}
		return audit;
	}

	/** The option set Audited, which imports with an audit into the report file Import. */
	private static void auditedOptionSet() throws Exception
	{
		write(new File(jobs.tree, "OptionSets/Audited.xml"), "<DeploymentOptions version='5.2.1'><ImportOptions><CreateOption>CreateAlways</CreateOption>"
				+ "<UpdateOption>UpdateAlways</UpdateOption><AuditOption>ImportWithAudit</AuditOption><ImportSecurity value='true'/>"
				+ "<ImportOwner value='true'/><ImportObjectId value='true'/><ReportFileName>Import</ReportFileName></ImportOptions></DeploymentOptions>");
	}

	/** The value of an XPath expression in the source environment's half map of that type. */
	private static String srcMap(String type, String expression) throws Exception
	{
		return xpath(new File(src, "HalfMap_" + type + ".xml"), expression);
	}

	/** The process-config export XML in a file of its own. */
	private static File peExport() throws Exception
	{
		File xml = new File(tmp.newFolder(), "pe.xml");
		write(xml, PE_EXPORT);
		return xml;
	}

	/** A copy of a report without its internal DTD, which the program's XML reader refuses. */
	private static File withoutDtd(File report) throws Exception
	{
		File copy = tmp.newFile();
		write(copy, read(report).replaceFirst("(?s)<!DOCTYPE.*?]>", ""));
		return copy;
	}

	/** Adds a map item to the pair's data map of that type (a new map holds only the item). */
	private static void dataMap(File pair, String type, String source, String destination, String more) throws Exception
	{
		File map = new File(pair, "DataMap_" + type + ".xml");
		String items = map.isFile() ? read(map).replaceAll("(?s).*<List>(.*)</List>.*", "$1") : "";
		write(map, "<DataMap version='1' type='" + type + "'><List>" + items + "<MapItem" + (type.equals("Service") ? " type='PEUserInfo'" : "")
				+ "><Source label=''>" + source + "</Source><Destination label=''>" + destination + "</Destination>" + more + "</MapItem></List></DataMap>");
	}

	private static String principalItem(String sid, String shortName, int type)
	{
		return "<SID>" + sid + "</SID><ShortName>" + shortName + "</ShortName><DisplayName>" + shortName + "</DisplayName><PrincipalType>" + type
				+ "</PrincipalType><Name>cn=" + shortName + "</Name>";
	}

	private static String subclassOfDocument(String name, String id)
	{
		return "<Object class='ClassDefinition' id='" + id + "'><Property name='SymbolicName' type='String'>" + name + "</Property><Property "
				+ "name='SuperclassDefinition' type='Object' class='ClassDefinition' ref='{C2000000-0000-0000-0000-000000000001}'/></Object>";
	}

	private static String manifestDocument(String name, String id)
	{
		return "<Document objectStore='" + OS + "'><Name>" + name + "</Name><Id>" + id + "</Id></Document>";
	}

	private static String principal(String shortName, String name, String id)
	{
		return "<Property name='ShortName' type='String'>" + shortName + "</Property><Property name='Name' type='String'>" + name
				+ "</Property><Property name='DisplayName' type='String'>" + shortName + "</Property><Property name='Id' type='String'>" + id + "</Property>";
	}
}
