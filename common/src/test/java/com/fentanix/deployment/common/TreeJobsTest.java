package com.fentanix.deployment.common;

import static com.fentanix.deployment.common.ExecutorJobsTest.read;
import static com.fentanix.deployment.common.ExecutorJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fentanix.deployment.common.ImportOptionSet.StoragePolicyChoice;
import com.fentanix.deployment.common.ImportOptionSet.UpdateOption;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs on the deployment tree itself: the batch run of a whole tree folder, and the tree model that the
 * GUI's new, paste, rename and delete actions and the option-set dialog work through (the dialogs need a display).
 */
public class TreeJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ExecutorJobsTest jobs = new ExecutorJobsTest();
	private File tree;

	@Before
	public void makeTree() throws Exception
	{
		jobs.tmp = tmp;
		jobs.makeTree();
		tree = jobs.tree;
	}

	/** `-o TREEDIR` runs a copy of the newest Temp/Run.* operation file in a fresh Run folder, with its log there. */
	@Test
	public void batchRerunsNewestOperationFileOfTree() throws Exception
	{
		runFile("Run.2020.01.01.00.00.00", "Old");
		File newest = runFile("Run.2020.01.02.00.00.00", "New");
		new Executor().execute(tree.getPath(), null, null, null, "", "", "pw");
		assertTrue(new File(tree, "Environments/New/EnvironmentConfig.xml").isFile());
		assertFalse(new File(tree, "Environments/Old").exists());
		File[] fresh = new File(tree, "Temp").listFiles(f -> !f.getName().startsWith("Run.2020") && new File(f, "DeploymentOperation.xml").isFile());
		assertEquals(1, fresh.length);
		assertEquals(read(newest), read(new File(fresh[0], "DeploymentOperation.xml")));
		assertTrue(new File(fresh[0], "deployment.log").isFile());
		assertFalse(new File(newest.getParentFile(), "deployment.log").exists());
	}

	/** The batch pre-check refuses a tree that lacks a required folder, so no operation runs. */
	@Test
	public void batchRefusesTreeMissingAFolder() throws Exception
	{
		assertTrue(new File(tree, "Modules").delete());
		Executor executor = new Executor();
		executor.execute(runFile("Run.2020.01.01.00.00.00", "Dev").getPath(), null, null, null, "", "", "pw");
		assertNull(executor.getStatusOfLastOperation());
		assertFalse(new File(tree, "Environments/Dev").exists());
	}

	/**
	 * A new tree holds the version file and option schema; loading it lists the environment folders by name,
	 * ignoring case, with missing half maps put back from the templates, then the pairs, and tells the listeners.
	 */
	@Test
	public void createdTreeLoadsEnvironmentsAndPairs() throws Exception
	{
		assertEquals("5.2.1", TreeVersion.getTreeVersionNumber(tree.getPath()));
		assertTrue(new File(tree, "OptionSets/DeploymentOptions.xsd").isFile());
		assertTrue(new File(tree, "Environments/Beta").mkdir());
		assertTrue(new File(tree, "Environments/alpha").mkdir());
		write(new File(tree, "Environments/notes.txt"), "not an environment");
		jobs.pair("P1", "alpha", "Beta");
		DeploymentTree model = new DeploymentTree(tree.getPath());
		List<DeploymentTree> changed = new ArrayList<DeploymentTree>();
		model.addDeploymentTreeListener(changed::add);
		model.loadTree();
		assertEquals(Arrays.asList(model), changed);
		assertEquals("[alpha, Beta]", names(model.getEnvironmentList().getChildren()));
		assertTrue(new File(tree, "Environments/alpha/HalfMap_ConnectionPoint.xml").isFile());
		SourceDestPair pair = model.getPair("P1");
		pair.refreshData();
		assertEquals("Beta", pair.getDestinationEnvName());
	}

	/**
	 * An environment, pair or manifest made or renamed on disk joins its list in name order,
	 * ignoring case (the wizards and the rename action around these calls need a display).
	 */
	@Test
	public void newAndRenamedItemsKeepNameOrder() throws Exception
	{
		for (String name : new String[] { "a.xml", "c.xml" })
			write(new File(tree, "Environments/alpha/Assets/ExportManifests/" + name), "<manifest/>");
		assertTrue(new File(tree, "Environments/Gamma").mkdir());
		jobs.pair("a", "alpha", "Gamma");
		jobs.pair("c", "alpha", "Gamma");
		DeploymentTree model = load();
		assertTrue(new File(tree, "Environments/Beta").mkdir());
		model.getEnvironmentList().insertEnvironment("Beta");
		assertEquals("[alpha, Beta, Gamma]", names(model.getEnvironmentList().getChildren()));
		jobs.pair("B", "alpha", "Gamma");
		model.getPairList().insertPair("B");
		assertEquals("[a, B, c]", names(model.getPairList().getChildren()));
		ExportManifestListTreeNode manifests = model.getEnvironment("alpha").getExportManifestList();
		manifests.insertManifest("B.xml");
		manifests.getExportManifest("a.xml").setManifest("d.xml");
		manifests.resortExportManifestList();
		assertEquals("[B.xml, c.xml, d.xml]", names(manifests.getChildren()));
	}

	/** A pasted environment is a full copy of the folder, half maps and manifests included, and joins the list. */
	@Test
	public void pastedEnvironmentCopiesItsFolder() throws Exception
	{
		File dev = new File(tree, "Environments/Dev");
		write(new File(dev, "Assets/ExportManifests/m1.xml"), "<manifest/>");
		DeploymentTree model = load();
		File copy = new File(tree, "Environments/Copy of Dev");
		Util.copyDirectory(dev, copy);
		Environment pasted = model.getEnvironmentList().insertEnvironment(copy.getName());
		assertEquals("[Copy of Dev, Dev]", names(model.getEnvironmentList().getChildren()));
		assertEquals("[m1.xml]", names(pasted.getExportManifestList().getChildren()));
		assertEquals("<manifest/>", read(new File(copy, "Assets/ExportManifests/m1.xml")));
		assertEquals(read(new File(dev, "HalfMap_ObjectStore.xml")), read(new File(copy, "HalfMap_ObjectStore.xml")));
	}

	/**
	 * An environment that a pair names is refused and kept; once the pair is removed, removing a manifest and
	 * then the environment deletes their files and takes them off the lists.
	 */
	@Test
	public void removeRefusesEnvironmentInUse() throws Exception
	{
		File dev = new File(tree, "Environments/Dev");
		File manifest = new File(dev, "Assets/ExportManifests/m1.xml");
		write(manifest, "<manifest/>");
		File pairFolder = jobs.pair("P1", "Test", "Dev");
		DeploymentTree model = load();
		Environment env = model.getEnvironment("Dev");
		assertFalse(env.isRemoveable());
		assertThrows(AbortOperationException.class, env::remove);
		assertTrue(manifest.isFile());

		model.getPair("P1").remove();
		assertFalse(pairFolder.exists());
		assertNull(model.getPair("P1"));
		env.getExportManifestList().getExportManifest("m1.xml").remove();
		assertFalse(manifest.exists());
		assertEquals(0, env.getExportManifestList().getChildren().length);
		env.remove();
		assertFalse(dev.exists());
		assertNull(model.getEnvironment("Dev"));
	}

	/** The object store, principal and connection point maps saved as their editors save them; a write that fails (a full disk) is reported. */
	@Test
	public void dataMapSaveReportsFailedWrite() throws Exception
	{
		jobs.pair("P1", "Test", "Dev");
		SourceDestPair pair = load().getPair("P1");
		pair.refreshData();
		for (DataMap map : new DataMap[] { pair.getObjectStoreMap(), pair.getPrincipalMap(), pair.getConnectionPointMap() })
		{
			map.loadEnvData();
			map.saveEnvData();
			File file = new File(map.getDataFilePath());
			assertTrue(read(file).contains("<DataMap"));
			assertTrue(file.delete());
			Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
			assertThrows(AbortOperationException.class, map::saveEnvData);
		}
	}

	/** An option set saved as the options dialog saves it loads back by name from the tree's OptionSets folder. */
	@Test
	public void optionSetWrittenThenLoadedByName() throws Exception
	{
		File file = new File(tree, "OptionSets/Mine.xml");
		assertFalse(new ImportOptionSet().writeOptionsToFile(file.getPath()));
		ImportOptionSet saved = new ImportOptionSet();
		saved.setUpdateOption(UpdateOption.UpdateAlways);
		saved.setStoragePolicyChoice(StoragePolicyChoice.PropertyOnExportedObject);
		saved.setStoragePolicyId("{SP1}");
		saved.setImportOwner(false);
		saved.setFailureLimit(7L);
		saved.setListScriptsPreImport(new ArrayList<String>(Arrays.asList("pre.js")));
		saved.copyWithDefaults(saved);
		saved.setEnvironment(null);
		saved.setOptionSetPath(null);
		saved.setDeployDataSet(null);
		assertTrue(saved.writeOptionsToFile(file.getPath()));

		ImportOptionSet loaded = new ImportOptionSet();
		loaded.setOptionSetPath("Mine");
		loaded.loadOptionSet(load());
		assertEquals(file.getPath(), loaded.getOptionSetPath());
		assertEquals(UpdateOption.UpdateAlways, loaded.getUpdateOption());
		assertEquals(StoragePolicyChoice.PropertyOnExportedObject, loaded.getStoragePolicyChoice());
		assertEquals("{SP1}", loaded.getStoragePolicyId());
		assertFalse(loaded.getImportOwner());
		assertEquals(Long.valueOf(7), loaded.getFailureLimit());
		assertEquals(Arrays.asList("pre.js"), loaded.getListScriptsPreImport());
	}

	// ---- helpers -------------------------------------------------------------------------

	/** An operation file that creates the named environment, in the tree's Temp folder under the given Run folder. */
	private File runFile(String run, String environment) throws IOException
	{
		return jobs.operationFile(new File(tree, "Temp/" + run + "/DeploymentOperation.xml"), ExecutorJobsTest.createEnvironment(environment));
	}

	private DeploymentTree load() throws AbortOperationException
	{
		DeploymentTree model = new DeploymentTree(tree.getPath());
		model.loadTree();
		return model;
	}

	/** The labels of tree nodes, in list order. */
	private static String names(Object[] nodes)
	{
		List<String> names = new ArrayList<String>();
		for (Object node : nodes)
			names.add(((ITreeNodeAdapter) node).getLabel().labelValue);
		return names.toString();
	}
}
