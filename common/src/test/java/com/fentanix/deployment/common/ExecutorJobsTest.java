package com.fentanix.deployment.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentanix.deployment.common.operations.base.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs the jobs the way the batch mode does: an operation XML file handed to the Executor, on a
 * deployment tree made in a temporary folder.
 */
public class ExecutorJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File tree;

	@Before
	public void makeTree() throws Exception
	{
		tree = tmp.newFolder("tree");
		assertTrue(new DeploymentTree(tree.getPath()).createDeploymentTreeStructure());
	}

	/** The upgrade fills an old tree; before it, the batch pre-check refuses to run anything on that tree. */
	@Test
	public void upgradeDeploymentTree() throws Exception
	{
		File dev = oldEnv("Dev", "CPdev"), test = oldEnv("Test", "CPtest");
		String service = halfMap(dev, "Service", "<Item label=\"mail\" type=\"PEUserInfo\"><Name>ops</Name><EmailAddress>ops@dev</EmailAddress></Item>");
		File pair = pair("DevToTest", "Dev", "Test");
		assertTrue(new File(tree, "DeploymentTree.xml").delete());
		assertTrue(new File(tree, "OptionSets/DeploymentOptions.xsd").delete());
		assertTrue(new File(tree, "Scripts").delete());

		assertNull(run("<MapData type=\"Service\"><Pair>DevToTest</Pair></MapData>"));
		assertFalse(new File(pair, "DataMap_Service.xml").exists());

		ok(run("<UpgradeDeploymentTree/>"));
		assertEquals("5.2.1", xpath(new File(tree, "DeploymentTree.xml"), "/DeploymentTree/@version"));
		assertTrue(new File(tree, "OptionSets/DeploymentOptions.xsd").isFile());
		assertTrue(new File(tree, "Scripts").isDirectory());
		assertTrue(new File(test, "HalfMap_Principal.xml").isFile());
		assertTrue(new File(test, "HalfMap_Service.xml").isFile());
		assertEquals(service, read(new File(dev, "HalfMap_Service.xml")));
		assertEquals("CPdev", xpath(new File(dev, "HalfMap_ConnectionPoint.xml"), "//Item[@label='default']/Name"));
		File cpMap = new File(pair, "DataMap_ConnectionPoint.xml");
		assertEquals("CPdev", xpath(cpMap, "//MapItem/Source/Name"));
		assertEquals("CPtest", xpath(cpMap, "//MapItem/Destination/Name"));
	}

	/**
	 * A samples folder that already holds files is refused and left as it was. (A filling run
	 * schema-checks each sample through Platform.getBundle, so it needs the running product.)
	 */
	@Test
	public void createSamplesRefusesNonEmptyFolder() throws Exception
	{
		File samples = new File(tmp.getRoot(), "Samples");
		write(new File(samples, "mine.xml"), "<mine/>");
		assertEquals(IEnums.OpStatus.FAILED, run("<CreateSamples directory=\"" + samples + "\"/>").getOpStatus());
		assertArrayEquals(new String[] { "mine.xml" }, samples.list());
		assertEquals("<mine/>", read(new File(samples, "mine.xml")));
	}

	/** For every map type the data map pairs items by label, ahead of a destination item that has the source's name. */
	@Test
	public void mapDataMatchesByLabelForEachType() throws Exception
	{
		File dev = env("Dev"), test = env("Test");
		File pair = pair("DevToTest", "Dev", "Test");
		for (String type : new String[] { "ObjectStore", "Principal", "Service", "ConnectionPoint" })
		{
			halfMap(dev, type, item(type, "A", "s1"));
			halfMap(test, type, item(type, "A", "d1") + item(type, "B", "s1"));
			ok(run("<MapData type=\"" + type + "\"><Pair>DevToTest</Pair></MapData>"));
			String name = type.equals("Principal") ? "ShortName" : "Name";
			assertEquals(type, "d1", xpath(new File(pair, "DataMap_" + type + ".xml"), "//MapItem[Source/" + name + "='s1']/Destination/" + name));
		}
	}

	/** Two source object stores with one destination label are reported as an error, not silently mapped. */
	@Test
	public void mapDataReportsManyToOne() throws Exception
	{
		halfMap(env("Dev"), "ObjectStore", item("ObjectStore", "A", "s1") + item("ObjectStore", "A", "s2"));
		halfMap(env("Test"), "ObjectStore", item("ObjectStore", "A", "d1"));
		pair("DevToTest", "Dev", "Test");
		Status status = run("<MapData type=\"ObjectStore\"><Pair>DevToTest</Pair></MapData>");
		assertEquals(IEnums.OpStatus.COMPLETED_WITH_ERRORS, status.getOpStatus());
		assertTrue(status.getOpMessage(), status.getOpMessage().contains("d1"));
	}

	/** A destination principal matched by label is reported when another source principal has its short name. */
	@Test
	public void mapDataReportsPrincipalMatchedByLabelAndShortName() throws Exception
	{
		halfMap(env("Dev"), "Principal", item("Principal", "A", "s1") + item("Principal", "", "d1"));
		halfMap(env("Test"), "Principal", item("Principal", "A", "d1"));
		pair("DevToTest", "Dev", "Test");
		Status status = run("<MapData type=\"Principal\"><Pair>DevToTest</Pair></MapData>");
		assertEquals(IEnums.OpStatus.COMPLETED_WITH_ERRORS, status.getOpStatus());
		assertTrue(status.getOpMessage(), status.getOpMessage().contains("d1"));
	}

	/** A service half map that can't be read stops the service map; the data map made before stays as it was. */
	@Test
	public void mapDataKeepsServiceMapWhenHalfMapUnreadable() throws Exception
	{
		File dev = env("Dev");
		halfMap(dev, "Service", item("Service", "A", "s1"));
		halfMap(env("Test"), "Service", item("Service", "A", "d1"));
		File map = new File(pair("DevToTest", "Dev", "Test"), "DataMap_Service.xml");
		ok(run("<MapData type=\"Service\"><Pair>DevToTest</Pair></MapData>"));
		String before = read(map);
		write(new File(dev, "HalfMap_Service.xml"), "<HalfMap type=\"Service\" version=\"1\"><List>" + item("Service", "A", "s1"));
		assertEquals(IEnums.OpStatus.FAILED, run("<MapData type=\"Service\"><Pair>DevToTest</Pair></MapData>").getOpStatus());
		assertEquals(before, read(map));
	}

	/** Merge joins both half maps with shared entries once; overwrite copies the source half map. */
	@Test
	public void retrieveInfoFromEnvironmentMergesThenOverwrites() throws Exception
	{
		String source = halfMap(env("Dev"), "Principal", item("Principal", "", "p1") + item("Principal", "", "p2"));
		File test = env("Test");
		halfMap(test, "Principal", item("Principal", "", "p2") + item("Principal", "", "p3"));
		String op = "<RetrieveInfoFromEnvironment mode=\"%s\" type=\"Principal\"><SourceEnvironment>Dev</SourceEnvironment>"
				+ "<DestinationEnvironment>Test</DestinationEnvironment></RetrieveInfoFromEnvironment>";

		ok(run(String.format(op, "merge")));
		File merged = new File(test, "HalfMap_Principal.xml");
		for (String name : new String[] { "p1", "p2", "p3" })
			assertEquals(name, "1", xpath(merged, "count(//Item[ShortName='" + name + "'])"));

		ok(run(String.format(op, "overwrite")));
		assertEquals(source, read(merged));
	}

	/** A data set is zipped with the half maps at the root and expanded into a new environment. */
	@Test
	public void createThenExpandDeployPackage() throws Exception
	{
		File dev = env("Dev");
		halfMap(dev, "ObjectStore", item("ObjectStore", "Sales", "SalesDocs"));
		File set = new File(dev, "Assets/Set1");
		write(new File(set, "deployDataSet1.xml"), "<DeployDataSet/>");
		write(new File(set, "Content/doc1.bin"), "content");
		File zip = new File(tmp.getRoot(), "Set1.zip");
		File expanded = new File(tree, "Environments/Prod/Assets/Set1");

		ok(run(createPackage(set, zip) + "<ExpandDeployPackage createEnvironment=\"true\" halfMapMode=\"overwrite\">"
				+ "<Environment>Prod</Environment><DeployDataSet>" + expanded + "</DeployDataSet>"
				+ "<DeployPackage>" + zip + "</DeployPackage></ExpandDeployPackage>"));
		try (ZipFile z = new ZipFile(zip))
		{
			assertNotNull(z.getEntry("HalfMap_ObjectStore.xml"));
			assertNotNull(z.getEntry("Content/doc1.bin"));
		}
		assertEquals("content", read(new File(expanded, "Content/doc1.bin")));
		assertTrue(new File(expanded, "deployDataSet1.xml").isFile());
		assertFalse(new File(expanded, "HalfMap_ObjectStore.xml").exists());
		File prod = new File(tree, "Environments/Prod");
		assertTrue(new File(prod, "EnvironmentConfig.xml").isFile());
		assertEquals("SalesDocs", xpath(new File(prod, "HalfMap_ObjectStore.xml"), "//Item[@label='Sales']/Name"));
	}

	/** An existing package is kept unless overwrite is asked, and the failure stops the operations after it. */
	@Test
	public void existingPackageIsRefusedAndStopsTheRun() throws Exception
	{
		File set = new File(env("Dev"), "Assets/Set1");
		write(new File(set, "deployDataSet1.xml"), "<DeployDataSet/>");
		File zip = new File(tmp.getRoot(), "Set1.zip");
		write(zip, "old package");
		File samples = new File(tmp.getRoot(), "Samples");

		Status status = run(createPackage(set, zip) + "<CreateSamples directory=\"" + samples + "\"/>");
		assertEquals(IEnums.OpStatus.FAILED, status.getOpStatus());
		assertEquals("old package", read(zip));
		assertFalse(samples.exists());

		ok(run(createPackage(set, zip).replace("overwritePackage=\"false\"", "overwritePackage=\"true\"")));
		try (ZipFile z = new ZipFile(zip))
		{
			assertNotNull(z.getEntry("deployDataSet1.xml"));
		}
		assertFalse(new File(zip + ".$SV").exists());
	}

	/** An entry that climbs out of the data set folder aborts the expansion and leaves no data set behind. */
	@Test
	public void expandRefusesEntriesOutsideTheDataSet() throws Exception
	{
		env("Dev");
		File zip = new File(tmp.getRoot(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String name : new String[] { "deployDataSet1.xml", "../../evil.txt" })
			{
				out.putNextEntry(new ZipEntry(name));
				out.write("x".getBytes(StandardCharsets.UTF_8));
			}
		}
		File set = new File(tree, "Environments/Dev/Assets/Set1");
		Status status = run("<ExpandDeployPackage createEnvironment=\"false\" halfMapMode=\"leaveAsIs\"><Environment>Dev</Environment>"
				+ "<DeployDataSet>" + set + "</DeployDataSet><DeployPackage>" + zip + "</DeployPackage></ExpandDeployPackage>");
		assertEquals(IEnums.OpStatus.FAILED, status.getOpStatus());
		assertFalse(new File(tree, "Environments/Dev/evil.txt").exists());
		assertFalse(set.exists());
	}

	/** The AES cipher: a new environment's stored password is written encrypted and reads back; an existing environment is refused. */
	@Test
	public void createEnvironmentStoresPasswordEncrypted() throws Exception
	{
		String op = createEnvironment("Dev").replace("storePassword=\"false\"", "storePassword=\"true\"");
		ok(run(op, "S3cret!pw"));
		File config = new File(tree, "Environments/Dev/EnvironmentConfig.xml");
		assertFalse(read(config).contains("S3cret!pw"));
		EnvironmentXmlConfig reloaded = new EnvironmentXmlConfig(config.getPath());
		reloaded.load();
		assertEquals("http://dev:9080/wsi", reloaded.getURL());
		assertEquals("S3cret!pw", reloaded.getPassword());

		assertEquals(IEnums.OpStatus.FAILED, run(op, "other").getOpStatus());
		reloaded.load();
		assertEquals("S3cret!pw", reloaded.getPassword());
	}

	/** Two environments created by one operation file each get their own name and connection. */
	@Test
	public void createTwoEnvironmentsInOneRun() throws Exception
	{
		ok(run(createEnvironment("Dev") + createEnvironment("Prod")));
		EnvironmentXmlConfig prod = new EnvironmentXmlConfig(new File(tree, "Environments/Prod/EnvironmentConfig.xml").getPath());
		prod.load();
		assertEquals("http://prod:9080/wsi", prod.getURL());
	}

	/** An operation whose connection lacks its path fails and saves no environment. */
	@Test
	public void createEnvironmentWithoutPathFails() throws Exception
	{
		assertEquals(IEnums.OpStatus.FAILED, run(createEnvironment("Dev").replace("<Path>wsi</Path>", "")).getOpStatus());
		assertFalse(new File(tree, "Environments/Dev").exists());
	}

	/** Merge mode on a package made without half maps only warns of them, keeping the data set and the half maps. */
	@Test
	public void expandMergesPackageWithoutHalfMaps() throws Exception
	{
		String map = halfMap(env("Dev"), "ObjectStore", item("ObjectStore", "Sales", "SalesDocs"));
		File set = new File(tree, "Environments/Dev/Assets/Set1"), expanded = new File(tree, "Environments/Dev/Assets/Set2");
		write(new File(set, "deployDataSet1.xml"), "<DeployDataSet/>");
		File zip = new File(tmp.getRoot(), "Set1.zip");
		ok(run(createPackage(set, zip).replace("includeHalfMaps=\"true\"", "includeHalfMaps=\"false\"")
				+ "<ExpandDeployPackage createEnvironment=\"false\" halfMapMode=\"merge\"><Environment>Dev</Environment><DeployDataSet>"
				+ expanded + "</DeployDataSet><DeployPackage>" + zip + "</DeployPackage></ExpandDeployPackage>"));
		assertTrue(new File(expanded, "deployDataSet1.xml").isFile());
		assertEquals(map, read(new File(tree, "Environments/Dev/HalfMap_ObjectStore.xml")));
	}

	/** A store named by id (with a storage policy) and by name is written once, with its policy. */
	@Test
	public void objectStoreNamedTwiceInDataSetKeepsItsPolicy() throws Exception
	{
		File set = new File(env("Dev"), "Assets/Set1");
		domain("Dev");
		dataSet(set, "<Object class=\"Document\" id=\"{D1000000-0000-0000-0000-000000000001}\"><Property name=\"StoragePolicy\" type=\"Object\" "
				+ "class=\"StoragePolicy\" ref=\"" + POLICY + "\" store=\"" + STORE + "\"/></Object><Object class=\"Document\" "
				+ "id=\"{D1000000-0000-0000-0000-000000000002}\"><Property name=\"EntryTemplateObjectStoreName\" type=\"String\">OS1</Property></Object>");
		ok(run("<RetrieveObjectStoreInfoFromDeployDataSet mode=\"overwrite\" includeStoragePolicies=\"true\" includeStorageAreas=\"false\">"
				+ "<Environment>Dev</Environment><DeployDataSet>" + set + "</DeployDataSet></RetrieveObjectStoreInfoFromDeployDataSet>", "pw"));
		File map = new File(tree, "Environments/Dev/HalfMap_ObjectStore.xml");
		assertEquals("1", xpath(map, "count(//Item)"));
		assertEquals(POLICY, xpath(map, "//Item/StoragePolicyList/StoragePolicyItem/ID"));
	}

	/** A connection point named by a workflow definition takes its isolated region from the process-engine file. */
	@Test
	public void connectionPointOfWorkflowDefinitionGetsRegion() throws Exception
	{
		File set = new File(env("Dev"), "Assets/Set1");
		write(new File(set, "Content/wf1.xml"), "<WorkflowDefinition name=\"Main\"/>");
		dataSet(set, "<Object class=\"WorkflowDefinition\" id=\"{E1000000-0000-0000-0000-000000000001}\"><Property name=\"VWVersion\" type=\"String\">"
				+ "~~3&#9;CP1&#9;1&#9;1</Property><Property name=\"ContentElements\" type=\"DependentObjectList\"><Object class=\"ContentTransfer\">"
				+ "<Property name=\"Content\" type=\"String\">wf1.xml</Property></Object></Property></Object>");
		write(new File(set, "deployDataSetPE1.xml"), "<eProcessConfiguration sourceCP=\"CP1\" sourceIR=\"7\" sourceOS=\"OS1\"/>");
		ok(run("<RetrieveConnectionPointInfoFromDeployDataSet mode=\"overwrite\"><Environment>Dev</Environment><DeployDataSet>" + set
				+ "</DeployDataSet></RetrieveConnectionPointInfoFromDeployDataSet>"));
		assertEquals("7", xpath(new File(tree, "Environments/Dev/HalfMap_ConnectionPoint.xml"), "//Item[Name='CP1']/IsolatedRegion"));
	}

	/** A process-config XML that can't be read fails each retrieval and leaves the half map as it was. */
	@Test
	public void retrieveFromUnreadablePEExportXMLFails() throws Exception
	{
		File dev = env("Dev"), missing = new File(tmp.getRoot(), "nosuch.xml");
		for (String type : new String[] { "Principal", "Service", "ConnectionPoint" })
		{
			String map = halfMap(dev, type, item(type, "A", "s1"));
			String file = type.equals("Service") ? "<PEExportXML><ExportDescriptorFileName>" + missing + "</ExportDescriptorFileName></PEExportXML>"
					: "<PEConfigXMLFileName>" + missing + "</PEConfigXMLFileName>";
			String op = "Retrieve" + type + "InfoFromPEExportXML";
			Status status = run("<" + op + " mode=\"overwrite\"><Environment>Dev</Environment>" + file + "</" + op + ">");
			assertEquals(type, IEnums.OpStatus.FAILED, status.getOpStatus());
			assertEquals(type, map, read(new File(dev, "HalfMap_" + type + ".xml")));
		}
	}

	/** The analysis report lists each object of the process-config XML with its status, not the XML itself. */
	@Test
	public void analyzePEExportXMLReportsEachObject() throws Exception
	{
		env("Dev");
		domain("Dev");
		File pe = new File(tmp.getRoot(), "pe.xml"), report = new File(tmp.getRoot(), "report.xml");
		write(pe, "<SystemConfiguration><ArrayOfQueueDefinition><QueueDefinition Name=\"Q1\"><ReadSecurity><Value>alice</Value></ReadSecurity>"
				+ "</QueueDefinition></ArrayOfQueueDefinition></SystemConfiguration>");
		ok(run("<AnalyzePEExportXML><Environment>Dev</Environment><DeployDataSet>" + pe + "</DeployDataSet><ReportFileName>" + report
				+ "</ReportFileName></AnalyzePEExportXML>", "pw"));
		String text = read(report);
		assertTrue(text.contains("<Object name=\"Q1\">") && text.contains("<ValidationStatus>Passed</ValidationStatus>"));
		assertFalse(text.contains("<QueueDefinition"));
	}

	/** With update-if-newer, a document as new in the destination as in the data set is skipped with a warning, not failed. */
	@Test
	public void analyzeWarnsOfDocumentNotNewerThanDestination() throws Exception
	{
		File set = new File(env("Dev"), "Assets/Set1"), dir = tmp.newFolder(), report = new File(tmp.getRoot(), "report.xml");
		String doc = "<Object class=\"Document\" id=\"{D1000000-0000-0000-0000-000000000001}\" store=\"" + STORE + "\"><Property name=\"DocumentTitle\" "
				+ "type=\"String\">Offer</Property><Property name=\"DateLastModified\" type=\"DateTime\">2026-01-01T10:00:00Z</Property></Object>";
		write(new File(dir, "dev-9080.xml"), "<Domain name=\"D\"><Realm name=\"o=t\"><User name=\"admin\" password=\"pw\"/></Realm><ObjectStore id=\""
				+ STORE + "\"><Property name=\"SymbolicName\" type=\"String\">OS1</Property>" + doc.replace(" store=\"" + STORE + "\"", "") + "</ObjectStore></Domain>");
		System.setProperty("CE_STANDIN_DIR", dir.getPath());
		dataSet(set, doc);
		write(new File(set, "ObjectList.xml"), "<ExportObjectList version=\"1\"><Object><Name>Offer</Name><ClassName>Document</ClassName>"
				+ "<Id>{D1000000-0000-0000-0000-000000000001}</Id><ObjectStoreId>" + STORE + "</ObjectStoreId></Object></ExportObjectList>");
		ok(run("<AnalyzeDeployDataSet><Environment>Dev</Environment><DeployDataSet>" + set + "</DeployDataSet><ReportFileName>" + report
				+ "</ReportFileName><GenerateDetailedReport value=\"true\"/><DisplayReportWhenDone value=\"false\"/></AnalyzeDeployDataSet>", "pw"));
		write(report, read(report).replaceFirst("(?s)<!DOCTYPE.*?]>", ""));
		assertEquals("Skip Warning", xpath(report, "concat(//Object[Name='Offer']/ImportType, ' ', //Object[Name='Offer']/ValidationStatus)"));
	}

	// ---- helpers -------------------------------------------------------------------------

	/** Writes the operations into an operation file for the tree, runs it as the batch mode does and returns the last status. */
	Status run(String operations, String... passwords) throws IOException
	{
		File op = operationFile(new File(tmp.newFolder(), "DeploymentOperation.xml"), operations);
		Executor executor = new Executor();
		executor.execute(op.getPath(), null, null, null, null, null, passwords);
		return executor.getStatusOfLastOperation();
	}

	/** Writes the operations into the operation file op for the tree. */
	File operationFile(File op, String operations) throws IOException
	{
		write(op, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeploymentOperation version=\"5.2.1\" deploymentTreeLocation=\""
				+ tree + "\">" + operations + "</DeploymentOperation>");
		return op;
	}

	static Status ok(Status status)
	{
		assertNotNull(status);
		assertEquals(status.getOpMessage(), IEnums.OpStatus.COMPLETED_SUCCESSFULLY, status.getOpStatus());
		return status;
	}

	static String createEnvironment(String name)
	{
		return "<CreateEnvironment testConnection=\"false\" storePassword=\"false\"><Name>" + name + "</Name><Connection><Type>http</Type>"
				+ "<ApplicationServer>WebSphere</ApplicationServer><Server>" + name.toLowerCase() + "</Server><Port>9080</Port>"
				+ "<Path>wsi</Path><UserName>admin</UserName></Connection></CreateEnvironment>";
	}

	File env(String name) throws IOException
	{
		ok(run(createEnvironment(name), "pw"));
		return new File(tree, "Environments/" + name);
	}

	/** An environment as an older release left it: no map summaries, only the object store half map. */
	private File oldEnv(String name, String connectionPoint) throws IOException
	{
		File dir = new File(tree, "Environments/" + name);
		write(new File(dir, "EnvironmentConfig.xml"), "<EnvironmentConfig><Description/><Connection target=\"P8\" use=\"yes\"><Type>http</Type>"
				+ "<ApplicationServer/><Server>s</Server><Port/><Path>wsi</Path><Url>http://s/wsi</Url><UserName>u</UserName>"
				+ "<Password format=\"AES256\" persist=\"no\"/><PEConnectionPoint>" + connectionPoint + "</PEConnectionPoint></Connection></EnvironmentConfig>");
		halfMap(dir, "ObjectStore", "");
		return dir;
	}

	/** A pair made the way the new-pair wizard makes it, from the bundled PairConfig.xml template. */
	File pair(String name, String source, String destination) throws Exception
	{
		StringBuilder template = new StringBuilder();
		Util.resourceToString2(this, "/res/PairConfig.xml", template);
		Document doc = XPathUtil.createXMLDocumentFromString(template.toString());
		XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name").setTextContent(source);
		XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name").setTextContent(destination);
		File dir = new File(tree, "Pairs/" + name);
		assertTrue(dir.mkdirs());
		XPathUtil.writeXMLDocumentToFile(doc, new File(dir, "PairConfig.xml").getPath(), true);
		return dir;
	}

	static String halfMap(File env, String type, String items) throws IOException
	{
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HalfMap type=\"" + type + "\" version=\"1\"><List>" + items + "</List></HalfMap>\n";
		write(new File(env, "HalfMap_" + type + ".xml"), content);
		return content;
	}

	/** One half-map item of the given type, in the form the half-map readers take. */
	static String item(String type, String label, String name)
	{
		String body;
		if (type.equals("ObjectStore"))
			body = "<ID></ID><Name>" + name + "</Name><SymbolicName>" + name + "</SymbolicName>";
		else if (type.equals("Principal"))
			body = "<SID>SID-" + name + "</SID><ShortName>" + name + "</ShortName><DisplayName>" + name
					+ "</DisplayName><PrincipalType>0</PrincipalType><Name>cn=" + name + "</Name>";
		else if (type.equals("Service"))
			body = "<Name>" + name + "</Name><EmailAddress>" + name + "@example.com</EmailAddress>";
		else
			body = "<Name>" + name + "</Name><ObjectStore>OS</ObjectStore><IsolatedRegion>1</IsolatedRegion>";
		return "<Item label=\"" + label + "\"" + (type.equals("Service") ? " type=\"PEUserInfo\"" : "") + ">" + body + "</Item>";
	}

	private static String createPackage(File set, File zip)
	{
		return "<CreateDeployPackage overwritePackage=\"false\" includeHalfMaps=\"true\"><Environment>Dev</Environment>"
				+ "<DeployDataSet>" + set + "</DeployDataSet><DeployPackage>" + zip + "</DeployPackage></CreateDeployPackage>";
	}

	static String xpath(File file, String expression) throws Exception
	{
		Document doc = XPathUtil.createXMLDocumentFromString(read(file));
		return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	static void write(File file, String content) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static final String STORE = "{A1000000-0000-0000-0000-000000000001}", POLICY = "{5B000000-0000-0000-0000-000000000001}";

	/** Writes the stand-in domain file of the server an environment made by createEnvironment connects to. */
	private void domain(String environment) throws IOException
	{
		File dir = tmp.newFolder();
		write(new File(dir, environment.toLowerCase() + "-9080.xml"), "<Domain name=\"D\"><Realm name=\"o=t\"><User name=\"admin\" password=\"pw\"/>"
				+ "<User name=\"alice\"/></Realm><ObjectStore id=\"" + STORE + "\"><Property name=\"SymbolicName\" type=\"String\">OS1</Property>"
				+ "<Property name=\"DisplayName\" type=\"String\">Store 1</Property><Object class=\"StoragePolicy\" id=\"" + POLICY + "\">"
				+ "<Property name=\"DisplayName\" type=\"String\">Policy1</Property></Object></ObjectStore></Domain>");
		System.setProperty("CE_STANDIN_DIR", dir.getPath());
	}

	/** A data set file holding the given objects in the domain file's form. */
	private static void dataSet(File set, String objects) throws IOException
	{
		write(new File(set, "deployDataSet1.xml"), "<ExportedObjects>" + objects + "</ExportedObjects>");
	}
}
