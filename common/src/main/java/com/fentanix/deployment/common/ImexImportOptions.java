/*
 * Holds the settings that steer an import and turns their string forms into enum constants or int
 * codes. The static parsers compare the input with each enum constant's name and return the
 * matching PEImportOption or int code. Any other input, null included, throws a RuntimeException
 * carrying a bound message. An instance gets its defaults from field initializers and the
 * constructor. copy takes every setting from another instance and appends that instance's four
 * script lists to its own. makeDeployOpsScriptNode writes one numbered XML line per script into a
 * buffer the caller supplies.
 */
package com.fentanix.deployment.common;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

public class ImexImportOptions {

  /**
   * Parsing matches the constant names exactly and is case-sensitive, so renaming a constant
   * changes which input strings are accepted.
   */
  public enum PEImportOption {
    Merge, Overwrite
  };

  public enum CreateOption {
    CreateAlways, CreateNotAllowed
  };

  public enum UpdateOption {
    UpdateIfNewer, UpdateAlways, UpdateNotAllowed
  };

  /**
   * "Overwrite" returns Overwrite, while "overwrite" or null throws with
   * Messages.ImexImportOptions_0.
   */
  public static PEImportOption getPEImportOption(String peImportOptionStr) {

    if (PEImportOption.Merge.toString().equals(peImportOptionStr)) {
      return PEImportOption.Merge;
    }

    if (PEImportOption.Overwrite.toString().equals(peImportOptionStr)) {
      return PEImportOption.Overwrite;
    }

    throw new RuntimeException(
        NLS.bind(Messages.ImexImportOptions_0, peImportOptionStr));

  }

  /**
   * These are the codes returned by getCreateOptionInt and stored in createOption: "CreateAlways"
   * becomes 0 and "CreateNotAllowed" becomes 1.
   */
  public static final int createAlways = 0;
  public static final int createNever = 1;

  public static int getCreateOptionInt(String createOptionStr) {

    if (CreateOption.CreateAlways.toString().equals(createOptionStr)) {
      return createAlways;
    }

    if (CreateOption.CreateNotAllowed.toString().equals(createOptionStr)) {
      return createNever;
    }

    throw new RuntimeException(
        NLS.bind(Messages.ImexImportOptions_0, createOptionStr));

  }

  /**
   * These are the codes returned by getUpdateOptionInt: "UpdateIfNewer" becomes 0, "UpdateAlways"
   * becomes 1 and "UpdateNotAllowed" becomes 2.
   */
  public static final int updateIfNewer = 0;
  public static final int updateAlways = 1;
  public static final int updateNever = 2;

  public static int getUpdateOptionInt(String updateOptionStr) {

    if (UpdateOption.UpdateIfNewer.toString().equals(updateOptionStr)) {
      return updateIfNewer;
    }

    if (UpdateOption.UpdateAlways.toString().equals(updateOptionStr)) {
      return updateAlways;
    }

    if (UpdateOption.UpdateNotAllowed.toString().equals(updateOptionStr)) {
      return updateNever;
    }

    throw new RuntimeException(
        NLS.bind(Messages.ImexImportOptions_0, updateOptionStr));

  }

  /**
   * Returns literal codes 0, 1 and 2 in the order the StoragePolicyChoice constants are declared,
   * for example "SpecificOnDestination" gives 2. Unknown input throws with
   * Messages.ImexImportOptions_1 rather than _0.
   */
  public static int getStorageChoiceInt(String storageChoiceStr) {

    if (StoragePolicyChoice.DefaultOnClassOnDestination.toString()
      .equals(storageChoiceStr)) {
      return 0;
    }

    if (StoragePolicyChoice.PropertyOnExportedObject.toString()
      .equals(storageChoiceStr)) {
      return 1;
    }

    if (StoragePolicyChoice.SpecificOnDestination.toString()
      .equals(storageChoiceStr)) {
      return 2;
    }

    throw new RuntimeException(
        NLS.bind(Messages.ImexImportOptions_1, storageChoiceStr));

  }

  public enum StoragePolicyChoice {
    DefaultOnClassOnDestination, PropertyOnExportedObject, SpecificOnDestination
  };

  /**
   * Neither the constructor nor the initializers set this field or storagePolicyId, so both stay
   * null until they are assigned.
   */
  public String deployDataSetCatalogFilePath;
  public StoragePolicyChoice spChoice = StoragePolicyChoice.DefaultOnClassOnDestination;
  public String storagePolicyId;
  public boolean importSecurity = false;
  public boolean importOwner = false;
  public boolean importObjectId = false;
  public boolean importRetention;
  public boolean removePropertyDefinitions;
  public boolean useOriginalTimestamps = false;
  public boolean transferWorkflows;
  public int createOption;
  public int updateOption;
  public PEImportOption peImportOption;
  public boolean updateLocalizedProps;

  /**
   * The constructor creates these lists empty, so copy can append to them on the receiving side
   * without a null check.
   */
  public ArrayList<String> listScriptsPreImport;
  public ArrayList<String> listScriptsPreSave;
  public ArrayList<String> listScriptsPostSave;
  public ArrayList<String> listScriptsPostImport;

  public ImexImportOptions() {

    removePropertyDefinitions = false;

    importRetention = false;

    transferWorkflows = false;

    createOption = createAlways; // default is to always create

    updateOption = updateIfNewer; // default is to update only if export is newer

    peImportOption = PEImportOption.Merge; // default is to merge PE
                        // documents

    updateLocalizedProps = false; // default is to not update the property
                  // names

    listScriptsPreImport = new ArrayList<String>();
    listScriptsPreSave = new ArrayList<String>();
    listScriptsPostSave = new ArrayList<String>();
    listScriptsPostImport = new ArrayList<String>();

  }

  /**
   * Appends every element of listIn to listOut in order and does not clear listOut first, so
   * existing entries and duplicates are kept.
   */
  public static void copyList(ArrayList<String> listIn,
      ArrayList<String> listOut) {

    Iterator<String> listIter;

    listIter = listIn.iterator();

    while (listIter.hasNext()) {
      listOut.add(listIter.next());
    }
  }

  /**
   * Scalar fields are overwritten, but the script lists are appended to, so copying into an
   * instance whose lists are not empty, or copying twice, leaves repeated script entries.
   */
  public void copy(ImexImportOptions io) {

    this.deployDataSetCatalogFilePath = io.deployDataSetCatalogFilePath;
    this.importObjectId = io.importObjectId;
    this.importOwner = io.importOwner;
    this.importSecurity = io.importSecurity;
    this.importRetention = io.importRetention;
    this.removePropertyDefinitions = io.removePropertyDefinitions;
    this.useOriginalTimestamps = io.useOriginalTimestamps;
    this.transferWorkflows = io.transferWorkflows;
    this.spChoice = io.spChoice;
    this.storagePolicyId = io.storagePolicyId;
    this.createOption = io.createOption;
    this.updateOption = io.updateOption;

    this.peImportOption = io.peImportOption;
    this.updateLocalizedProps = io.updateLocalizedProps;

    copyList(io.listScriptsPostImport, this.listScriptsPostImport);
    copyList(io.listScriptsPostSave, this.listScriptsPostSave);
    copyList(io.listScriptsPreImport, this.listScriptsPreImport);
    copyList(io.listScriptsPreSave, this.listScriptsPreSave);
  }

  /**
   * Writes one line per script: nodePrefix, then the zero-based index, then value="…"/> holding
   * the text returned by XPathUtil.addCleanXMLText, then the line separator. A two-script list
   * gives suffixes 0 and 1 and returns 2. A null or empty list writes nothing and returns 0.
   */
  public static int makeDeployOpsScriptNode(StringBuffer sb, String nodePrefix,
      ArrayList<String> listScripts) {

    // count is both the index appended to each node name and the number returned.
    Integer count = 0;
    String script;
    Iterator<String> listIter;

    if (listScripts != null && !listScripts.isEmpty()) {

      // The platform line separator is used, so the line endings in the output depend on the
      // operating system.
      final String newLine = System.getProperty("line.separator");

      listIter = listScripts.iterator();

      while (listIter.hasNext()) {

        script = listIter.next();

        sb.append(nodePrefix + count.toString() + " " + "value=\""
            + XPathUtil.addCleanXMLText(script) + "\"/>" + newLine);

        count++;
      }
    }

    return count;
  }

}
