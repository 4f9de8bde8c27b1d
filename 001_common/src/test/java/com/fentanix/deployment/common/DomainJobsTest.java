package com.fentanix.deployment.common;

import static com.fentanix.deployment.common.ExecutorJobsTest.ok;
import static com.fentanix.deployment.common.ExecutorJobsTest.read;
import static com.fentanix.deployment.common.ExecutorJobsTest.write;
import static com.fentanix.deployment.common.ExecutorJobsTest.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	private static Framework osgi;
	private static File src, dst, domains, dataSet;

	/**
	 * The product runs inside OSGi, where the preferences the export reads have their configuration area: start the
	 * framework and the preferences bundle's activator on it.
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
		write(new File(domains, "src-9080.xml"), "<Domain name='SrcDom'>"
				+ "<Realm name='o=north'><User name='admin' password='pw' distinguishedName='cn=admin,o=north' id='S-1-1'/>"
				+ "<Group name='staff' distinguishedName='cn=staff,o=north' id='S-1-2'/></Realm>"
				+ "<Realm name='o=south'><User name='carol' password='pw' id='S-2-1'/></Realm>"
				+ "<Object class='IsolatedRegion' id='{DD000000-0000-0000-0000-000000000001}'><Property name='IsolatedRegionNumber' type='Integer32'>1</Property>"
				+ "<Property name='ObjectStore' type='Object' class='ObjectStore' ref='" + OS + "'/></Object>"
				+ "<ConnectionPoint name='CP1' isolatedRegion='1'/>"
				+ "<ObjectStore id='" + OS + "'><Property name='SymbolicName' type='String'>Sales</Property>"
				+ "<Property name='DisplayName' type='String'>Sales Store</Property>"
				+ "<Object class='StoragePolicy' id='{5B000000-0000-0000-0000-000000000001}'><Property name='DisplayName' type='String'>Fast</Property></Object>"
				+ "<Object class='StorageArea' id='{5A000000-0000-0000-0000-000000000001}'><Property name='DisplayName' type='String'>Disk1</Property></Object>"
				+ "<Object class='Folder' id='" + FOLDER + "'><Property name='FolderName' type='String'>Contracts</Property></Object>"
				+ "<Object class='Document' id='" + DOC + "'><Property name='DocumentTitle' type='String'>Offer</Property>"
				+ "<Property name='Owner' type='String'>admin</Property>"
				+ "<Property name='ContentElements' type='DependentObjectList'><Object class='ContentTransfer'>"
				+ "<Property name='RetrievalName' type='String'>offer.txt</Property><Property name='Content' type='Binary'>aGVsbG8=</Property></Object></Property></Object>"
				+ "</ObjectStore></Domain>");
		write(new File(domains, "dst-9080.xml"), "<Domain name='DstDom'>"
				+ "<Realm name='o=prod'><User name='admin' password='pw' id='P-1-1'/></Realm>"
				+ "<ObjectStore id='" + DEST_OS + "'><Property name='SymbolicName' type='String'>SalesProd</Property>"
				+ "<Property name='DisplayName' type='String'>Sales Store</Property></ObjectStore></Domain>");
		src = jobs.env("Src");
		dst = jobs.env("Dst");
	}

	@AfterClass
	public static void dropDomains() throws Exception
	{
		osgi.stop();
		System.clearProperty("CE_STANDIN_DIR");
	}

	/** J27: the manifest's folder and document land in the data set, the document's content beside them; catalog and object list name both. */
	@Test
	public void exportDeployDataSet() throws Exception
	{
		File set = exported();
		File objects = new File(set, "deployDataSet1.xml");
		assertEquals("Contracts", xpath(objects, "//Object[@id='" + FOLDER + "']/Property[@name='FolderName']"));
		String content = xpath(objects, "//Object[@id='" + DOC + "']//Object[@class='ContentTransfer']/Property[@name='Content']");
		assertEquals("hello", read(new File(set, "Content/" + content)));
		assertEquals("2", xpath(new File(set, "Catalog.xml"), "//NumberOfObjectsExported"));
		assertEquals("deployDataSet1.xml", xpath(new File(set, "Catalog.xml"), "//DatasetFile"));
		File list = new File(set, "ObjectList.xml");
		assertEquals("Contracts", xpath(list, "//Object[Id='" + FOLDER + "']/Name"));
		assertEquals("Offer", xpath(list, "//Object[Id='" + DOC + "']/Name"));
	}

	/** J20: object stores with their storage policies and areas, the principals of the chosen realm, the connection points. */
	@Test
	public void retrieveFromDomain() throws Exception
	{
		ok(jobs.run("<RetrieveObjectStoreInfoFromDomain mode=\"overwrite\" includeStoragePolicies=\"true\" includeStorageAreas=\"true\">"
				+ "<Environment>Src</Environment></RetrieveObjectStoreInfoFromDomain>"
				+ "<RetrievePrincipalInfoFromDomain mode=\"overwrite\"><Environment>Src</Environment><LDAPDataSource><Filter type=\"None\"/>"
				+ "<Realms><Realm>o=north</Realm></Realms></LDAPDataSource></RetrievePrincipalInfoFromDomain>"
				+ "<RetrieveConnectionPointInfoFromDomain mode=\"overwrite\"><Environment>Src</Environment></RetrieveConnectionPointInfoFromDomain>", "pw"));
		File stores = new File(src, "HalfMap_ObjectStore.xml");
		assertEquals("Sales", xpath(stores, "//Item[ID='" + OS + "']/SymbolicName"));
		assertEquals("Fast", xpath(stores, "//Item[ID='" + OS + "']//StoragePolicyItem/DisplayName"));
		assertEquals("Disk1", xpath(stores, "//Item[ID='" + OS + "']//StorageAreaItem/DisplayName"));
		File principals = new File(src, "HalfMap_Principal.xml");
		assertEquals("admin staff", xpath(principals, "concat(//Item[1]/ShortName, ' ', //Item[2]/ShortName)"));
		assertEquals("2", xpath(principals, "count(//Item)"));
		assertEquals("Sales 1", xpath(new File(src, "HalfMap_ConnectionPoint.xml"), "concat(//Item[Name='CP1']/ObjectStore, ' ', //Item[Name='CP1']/IsolatedRegion)"));
	}

	/** The source's folder and document exported once into a data set. */
	private static synchronized File exported() throws Exception
	{
		if (dataSet == null)
		{
			File manifest = new File(src, "Assets/ExportManifests/Release.xml");
			write(manifest, "<SavedManifest primaryObjectStore='" + OS + "'><Folders><Folder objectStore='" + OS + "'><Name>Contracts</Name><Id>"
					+ FOLDER + "</Id></Folder></Folders><Documents><Document objectStore='" + OS + "'><Name>Offer</Name><Id>" + DOC
					+ "</Id></Document></Documents></SavedManifest>");
			dataSet = new File(src, "Assets/Release");
			ok(jobs.run("<ExportDeployDataSet deleteDestinationFilesOnError=\"true\"><Environment>Src</Environment><ExportManifest>" + manifest
					+ "</ExportManifest><DeployDataSet>" + dataSet + "</DeployDataSet></ExportDeployDataSet>", "pw"));
		}
		return dataSet;
	}
}
