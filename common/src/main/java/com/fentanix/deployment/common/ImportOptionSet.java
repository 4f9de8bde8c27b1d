package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Config that holds all the options for importing a deployment
 * */
public class ImportOptionSet {

    /**
     * Constant names are the exact text written to and read from the option XML. The lookups match
     * them case-sensitively. Renaming a constant changes the file format and sends older files to
     * the default.
     */
    public enum CreateOption {
        CreateAlways,
        CreateNotAllowed;

        public String getLocalizedText() {
            switch(this) {
            case CreateAlways: return Messages.ImportOptionSet_7;
            case CreateNotAllowed: return Messages.ImportOptionSet_8;
            default: return "";
            }
        }
    }

    public enum UpdateOption {
        UpdateIfNewer,
        UpdateAlways,
        UpdateNotAllowed;

        public String getLocalizedText() {
            switch(this) {
            case UpdateIfNewer: return Messages.ImportOptionSet_10;
            case UpdateAlways: return Messages.ImportOptionSet_11;
            case UpdateNotAllowed: return Messages.ImportOptionSet_12;
            default: return "";
            }
        }
    }

    public enum AuditOption {
        ImportOnly,
        ImportWithAudit,
        AuditOnly;

        public String getLocalizedText() {
            switch(this) {
            case ImportOnly: return Messages.ImportOptionSet_14;
            case ImportWithAudit: return Messages.ImportOptionSet_15;
            case AuditOnly: return Messages.ImportOptionSet_16;
            default: return "";
            }
        }
    }

    public enum WorkflowConfigurationOption {
        Merge,
        Overwrite;

        public String getLocalizedText() {
            switch(this) {
            case Merge: return Messages.ImportOptionSet_0;
            case Overwrite: return Messages.ImportOptionSet_1;
            default: return "";
            }
        }
    }

    /**
     * The name is written as the type attribute of the StoragePolicy element.
     */
    public enum StoragePolicyChoice {
        DefaultOnClassOnDestination,
        PropertyOnExportedObject,
        SpecificOnDestination;

        public String getLocalizedText() {
            switch(this) {
            case DefaultOnClassOnDestination: return Messages.ImportOptionSet_3;
            case PropertyOnExportedObject: return Messages.ImportOptionSet_4;
            case SpecificOnDestination: return Messages.ImportOptionSet_5;
            default: return "";
            }
        }
    }

    private static BaseLogger logger = BaseLogger.getBaseLogger(ImportOptionSet.class, SubSystem.FDM);

    /**
     * This builds a file holding the default for every option except the six nulled below. Those
     * six are left out of the file because null options are not written.
     */
    public static void writeDefaultOptionsToFile(String path) throws AbortOperationException
    {
        ImportOptionSet saveOptionSet = new ImportOptionSet();
        saveOptionSet.clearGetNull();
        // Copying from itself through the getters replaces every null field with its getter
        // default. The script lists become empty lists, so an empty Scripts element is written.
        saveOptionSet.copyWithDefaults(saveOptionSet);
        saveOptionSet.setEnvironment(null);
        saveOptionSet.setOptionSetPath(null);
        saveOptionSet.setDeployDataSet(null);
        saveOptionSet.setGenerateDetailedReport(null);
        saveOptionSet.setFailureLimit(null);
        saveOptionSet.setDisplayReportWhenDone(null);

        // At least one option remains set, so the file is always written. The boolean result is
        // not needed here.
        saveOptionSet.writeOptionsToFile(path);
    }

    /**
     * Returns true if there are scripts
     * */
    public boolean hasScripts()
    {
        // A non-null but empty list adds nothing, so four empty lists give false even though a
        // Scripts element would still be written.
        int numScripts = 0;
        numScripts += (listScriptsPreImport != null ? listScriptsPreImport.size() : 0);
        numScripts += (listScriptsPreSave != null ? listScriptsPreSave.size() : 0);
        numScripts += (listScriptsPostSave != null ? listScriptsPostSave.size() : 0);
        numScripts += (listScriptsPostImport != null ? listScriptsPostImport.size() : 0);

        if (numScripts > 0) return true;

        return false;
    }

    /**
     * Gets the create option with CreateAlways as the default choice
     * @param createOptionStr  create option string
     * @return CreateOption that matches the Create Option string.
     */
    public static CreateOption getCreateOption(String createOptionStr) {
        // This uses the same default as getCreateOption() does for an unset field.
        return getCreateOption(createOptionStr, CreateOption.CreateAlways);
    }

    /**
     * Gets create option based on the create option string
     * @param createOptionStr Create Option string
     * @param defaultValue Create Option default value
     * @return CreateOption that matches the Create Option string;
     *           <code> defaultValue </code> if <code> createOptionStr </code> does not match any CreateOption value.
     */
    public static CreateOption getCreateOption(String createOptionStr, CreateOption defaultValue) {
        // The match is exact and case-sensitive. Null or unknown text returns defaultValue.
        if(CreateOption.CreateAlways.toString().equals(createOptionStr))
            return CreateOption.CreateAlways;
        if(CreateOption.CreateNotAllowed.toString().equals(createOptionStr))
            return CreateOption.CreateNotAllowed;
        return defaultValue;
    }

    /**
     * Gets Update Option with UpdateIfNewer as the default choice
     * @param updateOptionStr UpdateOption string
     * @return  UpdateOption that matches the Update Option string.
     *
     */
    public static UpdateOption getUpdateOption(String updateOptionStr) {
        // This uses the same default as getUpdateOption() does for an unset field.
        return getUpdateOption(updateOptionStr, UpdateOption.UpdateIfNewer);
    }

    /**
     * Gets Audit Option with ImportOnly as the default choice
     * @param auditOptionStr AuditOption string
     * @return  AuditOption that matches the Audit Option string.
     *
     */
    public static AuditOption getAuditOption(String auditOptionStr) {
        // This uses the same default as getAuditOption() does for an unset field.
        return getAuditOption(auditOptionStr,AuditOption.ImportOnly);
    }
    public static AuditOption getAuditOption(String importOptionStr, AuditOption defaultValue) {
        if(AuditOption.ImportOnly.toString().equals(importOptionStr))
            return AuditOption.ImportOnly;
        if(AuditOption.ImportWithAudit.toString().equals(importOptionStr))
            return AuditOption.ImportWithAudit;
        if(AuditOption.AuditOnly.toString().equals(importOptionStr))
            return AuditOption.AuditOnly;
        return defaultValue;
    }
    public static UpdateOption getUpdateOption(String updateOptionStr, UpdateOption defaultValue) {
        if(UpdateOption.UpdateIfNewer.toString().equals(updateOptionStr))
            return UpdateOption.UpdateIfNewer;
        if(UpdateOption.UpdateAlways.toString().equals(updateOptionStr))
            return UpdateOption.UpdateAlways;
        if(UpdateOption.UpdateNotAllowed.toString().equals(updateOptionStr))
            return UpdateOption.UpdateNotAllowed;
        return defaultValue;
    }

    /**
     * Gets storage policy choice with StoragePolicyChoice.DefaultOnClassOnDestination
     * @param storageChoiceStr
     * @return
     */
    public static StoragePolicyChoice getStorageChoice(String storageChoiceStr) {
        // This uses the same default as getStoragePolicyChoice() does for an unset field.
        return getStorageChoice(storageChoiceStr, StoragePolicyChoice.DefaultOnClassOnDestination);
    }

    /**
     * Gets storage policy choice based on the storage policy choice string
     * @param storageChoiceStr  Storage Policy Choice string
     * @param defaultValue Storage Policy Choice default
     * @return
     */
    public static StoragePolicyChoice getStorageChoice(String storageChoiceStr, StoragePolicyChoice defaultValue) {
        if(StoragePolicyChoice.DefaultOnClassOnDestination.toString().equals(storageChoiceStr))
            return StoragePolicyChoice.DefaultOnClassOnDestination;
        if(StoragePolicyChoice.PropertyOnExportedObject.toString().equals(storageChoiceStr))
            return StoragePolicyChoice.PropertyOnExportedObject;
        if(StoragePolicyChoice.SpecificOnDestination.toString().equals(storageChoiceStr))
            return StoragePolicyChoice.SpecificOnDestination;
        return defaultValue;
    }

    /**
     * Gets workflow configuration option based on the string.
     * @param workflowConfigurationOptionStr
     * @return
     */
    public static WorkflowConfigurationOption getWorkflowConfigurationOption(String workflowConfigurationOptionStr)
    {
        // This uses the same default as getWorkflowConfigurationOption() does for an unset field.
        return getWorkflowConfigurationOption(workflowConfigurationOptionStr, WorkflowConfigurationOption.Merge);
    }

    /**
     * Gets workflow configuration based on the string.
     * @param workflowConfigurationOptionStr
     * @param defaultValue
     * @return WorkflowConfigurationOption that matches the string;
     *          <code>defaultValue </code> if <code>workflowConfigurationOptionStr</code> does not match any WorkflowConfigurationOption.
     */
    public static WorkflowConfigurationOption getWorkflowConfigurationOption(String workflowConfigurationOptionStr, WorkflowConfigurationOption defaultValue)
    {
        if(WorkflowConfigurationOption.Merge.toString().equals(workflowConfigurationOptionStr))
            return WorkflowConfigurationOption.Merge;
        if(WorkflowConfigurationOption.Overwrite.toString().equals(workflowConfigurationOptionStr))
            return WorkflowConfigurationOption.Overwrite;
        return defaultValue;
    }

    /**
     * Constructor for class ImportOptionSet. All fields start out NULL.
     */
    public ImportOptionSet()
    {
        // all fields NULL
        this(false);
    }

    /**
     * Constructor for class ImportOptionSet. All fields start out NULL.
     *
     * @param getNull requested getNull flag; the flag is always cleared afterwards
     */
    public ImportOptionSet(boolean getNull)
    {
        this.getNull = getNull;
        this.getNull = false;
    }

    /**
     * Constructor for class ImportOptionSet. Takes its values from the given ImexImportOptions.
     *
     */
    public ImportOptionSet(ImexImportOptions io)
    {
        this(false);
        // Numeric codes map as follows: create 1 becomes CreateNotAllowed, and any other value
        // becomes CreateAlways. Update 2 becomes UpdateNotAllowed, 1 becomes UpdateAlways, and any
        // other value becomes UpdateIfNewer. Options io does not carry, such as audit and failure
        // limit, stay null.
        this.createOption = (io.createOption == ImexImportOptions.createNever ? CreateOption.CreateNotAllowed : CreateOption.CreateAlways);
        this.updateOption = (io.updateOption == ImexImportOptions.updateNever ? UpdateOption.UpdateNotAllowed : (io.updateOption == ImexImportOptions.updateAlways ? UpdateOption.UpdateAlways : UpdateOption.UpdateIfNewer));
        this.workflowConfigurationOption = (io.peImportOption == ImexImportOptions.PEImportOption.Overwrite ? WorkflowConfigurationOption.Overwrite : WorkflowConfigurationOption.Merge);
        this.deployDataSet = io.deployDataSetCatalogFilePath;
        this.importObjectId = io.importObjectId;
        this.importOwner = io.importOwner;
        this.importSecurity = io.importSecurity;
        this.importRetention = io.importRetention;
        this.removePropertyDefinitions = io.removePropertyDefinitions;
        this.useOriginalTimestamps = io.useOriginalTimestamps;
        this.transferWorkflows = io.transferWorkflows;
        this.storagePolicyChoice = (io.spChoice == ImexImportOptions.StoragePolicyChoice.SpecificOnDestination) ? StoragePolicyChoice.SpecificOnDestination : (io.spChoice == ImexImportOptions.StoragePolicyChoice.PropertyOnExportedObject) ? StoragePolicyChoice.PropertyOnExportedObject : StoragePolicyChoice.DefaultOnClassOnDestination;
        this.storagePolicyId = io.storagePolicyId;
        this.updateLocalizedProps = io.updateLocalizedProps;
        // The lists are copied, so later changes to io's lists do not reach this set.
        this.listScriptsPostImport = copyList(io.listScriptsPostImport);
        this.listScriptsPostSave = copyList(io.listScriptsPostSave);
        this.listScriptsPreImport = copyList(io.listScriptsPreImport);
        this.listScriptsPreSave = copyList(io.listScriptsPreSave);
    }

    public ImportOptionSet(ImportOptionSet ios)
    {
        // getNull is taken from the source. copy does not transfer it.
        this.getNull = ios.getNull;
        this.copy(ios);
    }

    /**
     * When this flag is cleared, getters replace a null field with its default. When it is set,
     * they return the raw field, which may be null.
     */
    private boolean getNull = false;

    // the following are options for deploy/import deployment only
    private Boolean deleteCreatedFilesOnError;
    /**
     * Every option is nullable, and null means unset. An unset option is not written, can be
     * filled by copyNonNull, and gets a getter default while getNull is cleared.
     */
    private Boolean displayReportWhenDone;
    private CreateOption createOption;
    private UpdateOption updateOption;
    private AuditOption auditOption;
    private WorkflowConfigurationOption workflowConfigurationOption;
    private String optionSetPath;
    private String environment;
    private String deployDataSet;
    private StoragePolicyChoice storagePolicyChoice;
    private String storagePolicyId;
    private Boolean importSecurity;
    private Boolean importOwner;
    private Boolean importObjectId;
    private Boolean importRetention;
    private Boolean removePropertyDefinitions;
    private Boolean useOriginalTimestamps;
    private Boolean transferWorkflows;
    private Boolean updateLocalizedProps;

    /**
     * Getters return these lists themselves when set, so a caller's changes alter this set. When a
     * list is unset and getNull is cleared, its getter returns a new empty list on each call, and
     * changes to that list are lost. Setters store a copy.
     */
    private ArrayList<String> listScriptsPreImport;
    private ArrayList<String> listScriptsPreSave;
    private ArrayList<String> listScriptsPostSave;
    private ArrayList<String> listScriptsPostImport;

    // pre-save analysis options
    private Long failureLimit;
    private String reportFileName;
    private Boolean generateDetailedReport;

    // setters and getters

    /**
     * Sets the flag indicating that getters return null if the field is undefined.
     */
    public void setGetNull() { getNull = true; }

    /**
     * Clears the flag, so getters return the default value if the field is undefined.
     */
    public void clearGetNull() { getNull = false; }

    /**
     * Setter for the field DeleteCreatedFilesOnError.
     * @param deleteCreatedFilesOnError flag to delete created files on error
     */
    public void setDeleteCreatedFilesOnError(Boolean deleteCreatedFilesOnError) { this.deleteCreatedFilesOnError = deleteCreatedFilesOnError; }

    /**
     * Setter for the field DisplayReportWhenDone.
     * @param displayReportWhenDone flag to display analysis report when done
     */
    public void setDisplayReportWhenDone(Boolean displayReportWhenDone) { this.displayReportWhenDone = displayReportWhenDone; }

    /**
     * Setter for the field UpdateOption.
     * @param updateOption update option
     */
    public void setUpdateOption(UpdateOption updateOption) { this.updateOption = updateOption; }

    /**
     * Setter for the field AuditOption.
     * @param auditOption audit option
     */
    public void setAuditOption(AuditOption auditOption) { this.auditOption = auditOption; }

    /**
     * Setter for the field CreateOption.
     * @param createOption create option
     */
    public void setCreateOption(CreateOption createOption) { this.createOption = createOption; }

    /**
     * Setter for the field WorkflowConfigurationOption.
     * @param workflowConfigurationOption
     */
    public void setWorkflowConfigurationOption(WorkflowConfigurationOption workflowConfigurationOption) {
        this.workflowConfigurationOption = workflowConfigurationOption;
    }

    /**
     * Setter for the field optionSetPath.
     * @param optionSetPath path to additional options in the Option Set XML file
     */
    public void setOptionSetPath(String optionSetPath) { this.optionSetPath = optionSetPath; }

    /**
     * Setter for the field environment.
     * @param environment
     */
    public void setEnvironment(String environment) { this.environment = environment; }

    /**
     * Setter for the field deployDataSet.
     * @param deployDataSet
     */
    public void setDeployDataSet(String deployDataSet) { this.deployDataSet = deployDataSet; }

    /**
     * Setter for the field storagePolicyId.
     * @param storagePolicyId
     */
    public void setStoragePolicyId(String storagePolicyId) { this.storagePolicyId = storagePolicyId; }

    /**
     * Setter for the field StoragePolicyChoice.
     * @param spChoice
     */
    public void setStoragePolicyChoice(StoragePolicyChoice spChoice) { this.storagePolicyChoice = spChoice; }

    /**
     * Setter for the field ImportSecurity.
     * @param importSecurity flag to import security
     */
    public void setImportSecurity(Boolean importSecurity) { this.importSecurity = importSecurity; }

    /**
     * Setter for the field ImportOwner.
     * @param importOwner flag to import owner
     */
    public void setImportOwner(Boolean importOwner) { this.importOwner = importOwner; }

    /**
     * Setter for the field ImportObjectId.
     * @param importObjectId flag to import ObjectId
     */
    public void setImportObjectId(Boolean importObjectId) { this.importObjectId = importObjectId; }

    /**
     * Setter for the field ImportRetention.
     * @param importRetention flag to import the retention date
     */
    public void setImportRetention(Boolean importRetention) { this.importRetention = importRetention; }

    /**
     * Setter for the field RemovePropertyDefinitions.
     * @param removePropertyDefinitions flag to remove prop defs that don't exist on destination
     */
    public void setRemovePropertyDefinitions(Boolean removePropertyDefinitions) { this.removePropertyDefinitions = removePropertyDefinitions; }

    /**
     * Setter for the field UseOriginalTimestamps.
     * @param useOriginalTimestamps flag to restore date created/last modified for version series and document versions.
     */
    public void setUseOriginalTimestamps(Boolean useOriginalTimestamps) { this.useOriginalTimestamps = useOriginalTimestamps; }

    /**
     * Setter for the field transferWorkflows.
     * @param transferWorkflows flag indicating if workflows should be transferred.
     */
    public void setTransferWorkflows(Boolean transferWorkflows) { this.transferWorkflows = transferWorkflows; }

    /**
     * Setter for the field UpdateLocalizedProps.
     * @param updateLocalizedProps flag to update localized properties
     */
    public void setUpdateLocalizedProps(Boolean updateLocalizedProps) { this.updateLocalizedProps = updateLocalizedProps; }

    /**
     * Setter for the pre-import script list.
     * @param listScriptsPreImport list of pre-import scripts
     */
    public void setListScriptsPreImport(ArrayList<String> listScriptsPreImport) { this.listScriptsPreImport = copyList(listScriptsPreImport); }

    /**
     * Setter for the pre-save script list.
     * @param listScriptsPreSave list of pre-save scripts
     */
    public void setListScriptsPreSave(ArrayList<String> listScriptsPreSave) { this.listScriptsPreSave = copyList(listScriptsPreSave); }

    /**
     * Setter for the post-save script list.
     * @param listScriptsPostSave list of post-save scripts
     */
    public void setListScriptsPostSave(ArrayList<String> listScriptsPostSave) { this.listScriptsPostSave = copyList(listScriptsPostSave); }

    /**
     * Setter for the post-import script list.
     * @param listScriptsPostImport list of post-import scripts
     */
    public void setListScriptsPostImport(ArrayList<String> listScriptsPostImport) { this.listScriptsPostImport = copyList(listScriptsPostImport); }

    /**
     * Setter for the failure limit.
     * @param limit number of failures required to terminate a deployment
     */
    public void setFailureLimit(Long limit) { this.failureLimit = limit; }

    /**
     * Setter for the report file name.
     * @param fileName filename for the output report file
     */
    public void setReportFileName(String fileName) { this.reportFileName = fileName; }

    /**
     * Setter for the indicator to generate a detailed report.
     * @param value indicator value
     */
    public void setGenerateDetailedReport(Boolean value) { this.generateDetailedReport = value; }

    /**
     * Getter for the field deleteCreatedFilesOnError and return the default<br>
     * if getNull is not set .
     * @return boolean value
     */
    public Boolean getDeleteCreatedFilesOnError() { return ((deleteCreatedFilesOnError == null && !getNull) ? Boolean.TRUE : deleteCreatedFilesOnError); }

    /**
     * Getter for the field DisplayReportWhenDone and return the default<br>
     * if getNull is not set .
     * @return boolean value
     */
    public Boolean getDisplayReportWhenDone() { return ((displayReportWhenDone == null && !getNull) ? Boolean.TRUE : displayReportWhenDone); }

    /**
     * Getter for the field CreateOption and return the default<br>
     * if getNull is not set .
     * @return CreateOption value
     */
    public CreateOption getCreateOption() { return ((createOption == null && !getNull) ? CreateOption.CreateAlways : createOption); }

    /**
     * Getter for the field UpdateOption and return the default<br>
     * if getNull is not set .
     * @return UpdateOption value
     */
    public UpdateOption getUpdateOption() { return ((updateOption == null && !getNull) ? UpdateOption.UpdateIfNewer : updateOption); }

    /**
     * Getter for the field AuditOption and return the default<br>
     * if getNull is not set .
     * @return AuditOption value
     */
    public AuditOption getAuditOption() { return ((auditOption == null && !getNull) ? AuditOption.ImportOnly : auditOption); }

    /**
     * Getter for the field WorkflowConfigurationOption
     * @return WorkflowConfigurationOption
     */
    public WorkflowConfigurationOption getWorkflowConfigurationOption() { return ((workflowConfigurationOption == null && !getNull) ? WorkflowConfigurationOption.Merge : workflowConfigurationOption); }

    /**
     * Getter for the field optionSetPath and return the default<br>
     * if getNull is not set .
     * @return String value
     */
    public String getOptionSetPath() { return ((optionSetPath == null && !getNull) ? DEFAULT_OPTION_SET_PATH : optionSetPath); }

    /**
     * Getter for the field environment and return the default<br>
     * if getNull is not set .
     * @return String value
     */
    public String getEnvironment() { return ((environment == null && !getNull) ? DEFAULT_ENVIRONMENT_NAME : environment); }

    /**
     * Getter for the field deployDataSet and return the default<br>
     * if getNull is not set .
     * @return String value
     */
    public String getDeployDataSet() { return ((deployDataSet == null && !getNull) ? DEFAULT_DEPLOY_DATA_SET : deployDataSet); }


    /**
     * Getter for the field storagePolicyId and return the default<br>
     * if getNull is not set .
     * @return String value
     */
    public String getStoragePolicyId() { return ((storagePolicyId == null && !getNull) ? "" : storagePolicyId); }

    /**
     * Getter for the field StoragePolicyChoice and return the default<br>
     * if getNull is not set .
     * @return StoragePolicyChoice value
     */
    public StoragePolicyChoice getStoragePolicyChoice() { return ((storagePolicyChoice == null && !getNull) ? StoragePolicyChoice.DefaultOnClassOnDestination : storagePolicyChoice); }

    /**
     * Getter for the field ImportSecurity and return the default<br>
     * if getNull is not set .
     * @return boolean value
     */
    public Boolean getImportSecurity() { return ((importSecurity == null && !getNull) ? Boolean.TRUE : importSecurity); }

    /**
     * Getter for the field ImportOwner and return the default<br>
     * if getNull is not set .
     * @return boolean value
     */
    public Boolean getImportOwner() { return ((importOwner == null && !getNull) ? Boolean.TRUE : importOwner); }

    /**
     * Getter for the field ImportObjectId and return the default<br>
     * if getNull is not set .
     * @return boolean value
     */
    public Boolean getImportObjectId() { return ((importObjectId == null && !getNull) ? Boolean.TRUE : importObjectId); }

    /**
     * Getter for the field ImportRetention and return the default<br>
     * if getNull is not set .
     * @return boolean value
     */
    public Boolean getImportRetention() { return ((importRetention == null && !getNull) ? Boolean.FALSE : importRetention); }

    /**
     * Getter for the field RemovePropertyDefinitions and return the default<br>
     * if getNull is not set .
     * @return boolean value of the removePropertyDefinitions field
     */
    public Boolean getRemovePropertyDefinitions() { return ((removePropertyDefinitions == null && !getNull) ? Boolean.FALSE : removePropertyDefinitions); }

    /**
     * Getter for the field UseOriginalTimestamps and return the default<br>
     * if getNull is not set .
     * @return boolean value of the useOriginalTimestamps field
     */
    public Boolean getUseOriginalTimestamps() { return ((useOriginalTimestamps == null && !getNull) ? Boolean.TRUE : useOriginalTimestamps); }

    /**
     * Getter for the field transferWorkflows and return the default<br>
     * if getNull is not set .
     * @return boolean value of the transferWorkflows field
     */
    public Boolean getTransferWorkflows() { return ((transferWorkflows == null && !getNull) ? Boolean.FALSE : transferWorkflows); }

    /**
     * Getter for the field UpdateLocalizedProps and return the default<br>
     * if getNull is not set .
     * @return boolean value UpdateLocalizedProperties
     */
    public Boolean getUpdateLocalizedProps() { return ((updateLocalizedProps == null && !getNull) ? Boolean.FALSE : updateLocalizedProps); }

    /**
     * Getter for the Pre-Import Scripts list and return the default<br>
     * if getNull is not set .
     * @return
     */
    public ArrayList<String> getListScriptsPreImport() { return ((listScriptsPreImport == null && !getNull) ? new ArrayList<String>() : listScriptsPreImport); }

    /**
     * Getter for the Pre-Save Scripts list and return the default<br>
     * if getNull is not set .
     * @return
     */
    public ArrayList<String> getListScriptsPreSave() { return ((listScriptsPreSave == null && !getNull) ? new ArrayList<String>() : listScriptsPreSave); }

    /**
     * Getter for the Post-Save Scripts list and return the default<br>
     * if getNull is not set .
     * @return
     */
    public ArrayList<String> getListScriptsPostSave() { return ((listScriptsPostSave == null && !getNull) ? new ArrayList<String>() : listScriptsPostSave); }

    /**
     * Getter for the Post-Import Scripts list and return the default<br>
     * if getNull is not set .
     * @return
     */
    public ArrayList<String> getListScriptsPostImport() { return ((listScriptsPostImport == null && !getNull) ? new ArrayList<String>() : listScriptsPostImport); }

    /**
     * Getter for the failure limit and return the default<br>
     * if getNull is not set .
     * @return
     */
    public Long getFailureLimit()
    {
        // An unset limit reads as 1 while getNull is cleared.
        if (this.failureLimit == null && !getNull)
            return 1L;
        return this.failureLimit;
    }

    /**
     * Getter for the report filename and return the default<br>
     * if getNull is not set .
     * @return
     */
    public String getReportFileName() { return ((reportFileName == null && !getNull) ? DEFAULT_REPORT_FILE_NAME : reportFileName); }

    /**
     * Getter for the detailed report generation indicator and return the default<br>
     * if getNull is not set .
     * @return
     */
    public Boolean getGenerateDetailedReport() { return ((generateDetailedReport == null && !getNull) ? Boolean.FALSE : generateDetailedReport); }

    private static ArrayList<String> copyList(ArrayList<String> listIn)
    {
        if (listIn == null)
            return null;
        return new ArrayList<String>(listIn);
    }

    /**
     * Returns a clone of this object
     *
     * @return ImportOptionSet
     */
    @Override
    public ImportOptionSet clone()
    {
        ImportOptionSet optionSet = new ImportOptionSet();
        optionSet.copy(this);
        // copy leaves getNull alone, so the clone takes the flag explicitly. The lists are
        // duplicated, and the other values are immutable wrappers, strings or enums that are
        // shared.
        optionSet.getNull = this.getNull;
        return optionSet;
    }


    /**
     * Copy all the Values in one ImportOptionSet Object to another. <br>
     * Use this method if you want Null Values to be copied too.
     *
     * @param io ImportOptionSet object to be copied
     */
    public void copy(ImportOptionSet io)
    {
        // Nulls are copied as nulls and getNull is untouched. The lists are duplicated so the two
        // sets never share them.
        this.deleteCreatedFilesOnError = io.deleteCreatedFilesOnError;
        this.displayReportWhenDone = io.displayReportWhenDone;
        this.createOption = io.createOption;
        this.updateOption = io.updateOption;
        this.auditOption = io.auditOption;
        this.workflowConfigurationOption = io.workflowConfigurationOption;
        this.optionSetPath = io.optionSetPath;
        this.environment = io.environment;
        this.deployDataSet = io.deployDataSet;
        this.importObjectId = io.importObjectId;
        this.importOwner = io.importOwner;
        this.importSecurity = io.importSecurity;        this.importRetention = io.importRetention;
        this.removePropertyDefinitions = io.removePropertyDefinitions;
        this.useOriginalTimestamps = io.useOriginalTimestamps;
        this.transferWorkflows = io.transferWorkflows;
        this.storagePolicyChoice = io.storagePolicyChoice;
        this.storagePolicyId = io.storagePolicyId;
        this.updateLocalizedProps = io.updateLocalizedProps;
        this.listScriptsPostImport = copyList(io.listScriptsPostImport);
        this.listScriptsPostSave = copyList(io.listScriptsPostSave);
        this.listScriptsPreImport = copyList(io.listScriptsPreImport);
        this.listScriptsPreSave = copyList(io.listScriptsPreSave);
        this.failureLimit = io.failureLimit;
        this.reportFileName = io.reportFileName;
        this.generateDetailedReport = io.generateDetailedReport;
    }


    /**
     * Copy all the Values in one ImportOptionSet Object to another. <br>
     * Use this method if you want default values to be copied too.
     *
     * @param io ImportOptionSet object to be copied
     */
    public void copyWithDefaults(ImportOptionSet io)
    {
        // Values are read through the getters, so the result depends on io's getNull flag. With
        // the flag cleared, every field here ends up non-null, and the script lists become empty
        // lists. Written out, that gives an empty Scripts element.
        this.deleteCreatedFilesOnError = io.getDeleteCreatedFilesOnError();
        this.displayReportWhenDone = io.getDisplayReportWhenDone();
        this.createOption = io.getCreateOption();
        this.updateOption = io.getUpdateOption();
        this.auditOption = io.getAuditOption();
        this.workflowConfigurationOption = io.getWorkflowConfigurationOption();
        this.optionSetPath = io.getOptionSetPath();
        this.environment = io.getEnvironment();
        this.deployDataSet = io.getDeployDataSet();
        this.importObjectId = io.getImportObjectId();
        this.importOwner = io.getImportOwner();
        this.importSecurity = io.getImportSecurity();
        this.importRetention = io.getImportRetention();
        this.removePropertyDefinitions = io.getRemovePropertyDefinitions();
        this.useOriginalTimestamps = io.getUseOriginalTimestamps();
        this.transferWorkflows = io.getTransferWorkflows();
        this.storagePolicyChoice = io.getStoragePolicyChoice();
        this.storagePolicyId = io.getStoragePolicyId();
        this.updateLocalizedProps = io.getUpdateLocalizedProps();
        this.listScriptsPostImport = copyList(io.getListScriptsPostImport());
        this.listScriptsPostSave = copyList(io.getListScriptsPostSave());
        this.listScriptsPreImport = copyList(io.getListScriptsPreImport());
        this.listScriptsPreSave = copyList(io.getListScriptsPreSave());
        this.failureLimit = io.getFailureLimit();
        this.reportFileName = io.getReportFileName();
        this.generateDetailedReport = io.getGenerateDetailedReport();
    }

    /**
     * Copy all the non null Values in one ImportOptionSet Object to another. <br>
     * Use this method if you want default values NOT to be copied.
     *
     * @param io ImportOptionSet object to be copied
     */
    public void copyNonNull(ImportOptionSet io)
    {
        // Fields already set on this object win, and io only fills the ones that are null. io's
        // raw fields are read, so io's getter defaults are never copied.
        if (this.deleteCreatedFilesOnError == null) {this.deleteCreatedFilesOnError = io.deleteCreatedFilesOnError;}
        if (this.displayReportWhenDone == null) {this.displayReportWhenDone = io.displayReportWhenDone;}
        if (this.createOption == null) {this.createOption = io.createOption;}
        if (this.updateOption == null) {this.updateOption = io.updateOption;}
        if (this.auditOption == null) {this.auditOption = io.auditOption;}
        if (this.workflowConfigurationOption == null) {this.workflowConfigurationOption = io.workflowConfigurationOption;}
        if (this.optionSetPath == null) {this.optionSetPath = io.optionSetPath;}
        if (this.environment == null) {this.environment = io.environment;}
        if (this.deployDataSet == null) {this.deployDataSet = io.deployDataSet;}
        if (this.importObjectId == null) {this.importObjectId = io.importObjectId;}
        if (this.importOwner == null) {this.importOwner = io.importOwner;}
        if (this.importSecurity == null) {this.importSecurity = io.importSecurity;}
        if (this.importRetention == null) {this.importRetention = io.importRetention;}
        if (this.removePropertyDefinitions == null) {this.removePropertyDefinitions = io.removePropertyDefinitions;}
        if (this.useOriginalTimestamps == null) {this.useOriginalTimestamps = io.useOriginalTimestamps;}
        if (this.transferWorkflows == null) {this.transferWorkflows = io.transferWorkflows;}
        if (this.storagePolicyChoice == null) {this.storagePolicyChoice = io.storagePolicyChoice;}
        if (this.storagePolicyId == null) {this.storagePolicyId = io.storagePolicyId;}
        if (this.updateLocalizedProps == null) {this.updateLocalizedProps = io.updateLocalizedProps;}
        // The four script lists are handled as one group. They are taken from io only when all
        // four are null here. If any one list is set, none of io's lists are taken, not even for
        // the null ones.
        if ((this.listScriptsPreImport == null)
                && (this.listScriptsPreSave == null)
                && (this.listScriptsPostSave == null)
                && (this.listScriptsPostImport == null))
        {
            this.listScriptsPostImport = copyList(io.listScriptsPostImport);
            this.listScriptsPostSave = copyList(io.listScriptsPostSave);
            this.listScriptsPreImport = copyList(io.listScriptsPreImport);
            this.listScriptsPreSave = copyList(io.listScriptsPreSave);
        }
        if (this.failureLimit == null) {this.failureLimit = io.failureLimit;}
        if (this.reportFileName == null) {this.reportFileName = io.reportFileName;}
        if (this.generateDetailedReport == null) {this.generateDetailedReport = io.generateDetailedReport;}
    }

    /**
     * Default deployment data set file name
     */
    public static final String DEFAULT_DEPLOY_DATA_SET = "_default";
    /**
     * Default option set path (i.e. none)
     */
    public static final String DEFAULT_OPTION_SET_PATH = "_default";
    /**
     * Default environment
     */
    public static final String DEFAULT_ENVIRONMENT_NAME = "_default";
    /**
     * Default report file name
     */
    public static final String DEFAULT_REPORT_FILE_NAME = "_default";


    // constants for optionset xml
    private static final String OPTIONS_XML_VERSION = "5.2.1";

    /**
     * Creates the XML node strings for the given script list
     *
     * @param sb
     * @param nodePrefix
     * @param listScripts
     */
    public static int makeDeployOpsScriptNode(StringBuffer sb, String nodePrefix, ArrayList<String> listScripts)
    {
        Integer count = 0;
        // A null or empty list appends nothing and returns 0.
        if (listScripts == null || listScripts.isEmpty()) {return count;}

        // This is the platform line separator, so written files differ between systems.
        String newLine = System.getProperty("line.separator");
        String script;
        Iterator<String> listIter = listScripts.iterator();
        while (listIter.hasNext())
        {
            script = listIter.next();
            // Script nodes are numbered from 0 within each list. For example, the prefix
            // "\t\t\t<PreImportScript" and two scripts give PreImportScript0 and PreImportScript1,
            // and the method returns 2.
            sb.append(nodePrefix + count.toString() + " value=\"" + XPathUtil.addCleanXMLText(script) + "\"/>" + newLine);
            count++;
        }
        return count;
    }

    private static final String newLine = System.getProperty("line.separator");
    private static final String sTrue = "true";
    private static final String sFalse = "false";

    /**
     * Saves the options to file. The option nodes are wrapped inside the<br>
     * &lt;DeploymentOptions&gt;&lt;ImportOptions&gt; tags.<br>
     * Returns false if no option is set.
     *
     * */
    public boolean writeOptionsToFile(String filename) throws AbortOperationException
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
        sb.append("<DeploymentOptions version=\"" + OPTIONS_XML_VERSION + "\">" + newLine);
        sb.append("\t<ImportOptions>" + newLine);
        // The length is recorded before the option nodes are appended, to detect whether any were
        // written.
        long length = sb.length();

        makeOptionNodeStrings(sb, "\t\t");

        // If no option was set, nothing is written and the method returns false, leaving any
        // existing file untouched.
        if (sb.length() == length) return false;

        sb.append("\t</ImportOptions>" + newLine);
        sb.append("</DeploymentOptions>" + newLine);

        String xmlContent = sb.toString();

        // The text is parsed into a DOM and written from that. The file holds the serialized
        // document, not this exact string.
        Document deploymentOperationDoc = XPathUtil.createXMLDocumentFromString(xmlContent);
        XPathUtil.writeXMLDocumentToFile(deploymentOperationDoc, filename, true);
        return true;

    }

    // this method is here as a place holder for inherited classes
    public void makeOptionAttributeStrings(StringBuffer sb, String tabs) {}

    private void makeOptionString(StringBuffer sb, String value, String nodeTag, String tabs)
    {
        // Null values write nothing, so an unset option is absent from the file.
        if (value == null) return;
        // String options are written as element text, for example <Environment>x</Environment>.
        sb.append(tabs + "<" + nodeTag + ">" + XPathUtil.addCleanXMLText(value) + "</" + nodeTag + ">" + newLine);
    }

    private void makeOptionBoolean(StringBuffer sb, Boolean value, String nodeTag, String tabs)
    {
        if (value == null) return;
        // Boolean options are written as a value attribute, for example <ImportOwner
        // value="true"/>. Most of them are read back through the @value path.
        sb.append(tabs + "<" + nodeTag + " value=\"" + XPathUtil.addCleanXMLText(value.toString()) + "\"/>" + newLine);
    }

    private void makeOptionLong(StringBuffer sb, Long value, String nodeTag, String tabs)
    {
        if (value == null) return;
        sb.append(tabs + "<" + nodeTag + " value=\"" + XPathUtil.addCleanXMLText(value.toString()) + "\"/>" + newLine);
    }

    private void makeOptionObject(StringBuffer sb, Object value, String nodeTag, String tabs)
    {
        if (value == null) return;
        // Enum options are written as their constant name in element text, for example
        // <CreateOption>CreateAlways</CreateOption>.
        sb.append(tabs + "<" + nodeTag + ">" + XPathUtil.addCleanXMLText(value.toString()) + "</" + nodeTag + ">" + newLine);
    }

    /**
     * Makes XML node strings that represent all the options
     *
     * @param sb
     * @param tabs
     */
    public void makeOptionNodeStrings(StringBuffer sb, String tabs)
    {
        // Raw fields are written, not getter defaults. Unset options are left out whatever getNull
        // holds, and reloading such a file leaves them unset.
        makeOptionString(sb, this.optionSetPath, "OptionSetPath", tabs);
        makeOptionString(sb, this.environment, "Environment", tabs);
        makeOptionString(sb, this.deployDataSet, "DeployDataSet", tabs);
        // The storage policy ID is written only inside a StoragePolicy element. If no choice is
        // set, a set ID is not saved. The loader reads StoragePolicy/@type and StoragePolicy/ID.
        if (this.storagePolicyChoice != null)
        {
            sb.append(tabs + "<StoragePolicy type=\"" + XPathUtil.addCleanXMLText(storagePolicyChoice.toString()) + "\">" + newLine);
            makeOptionString(sb, this.storagePolicyId, "ID", tabs + "\t");
            sb.append(tabs + "</StoragePolicy>" + newLine);
        }
        makeOptionBoolean(sb, this.deleteCreatedFilesOnError, "DeleteCreatedFilesOnError", tabs);
        makeOptionBoolean(sb, this.displayReportWhenDone, "DisplayReportWhenDone", tabs);
        makeOptionObject(sb, this.createOption, "CreateOption", tabs);
        makeOptionObject(sb, this.updateOption, "UpdateOption", tabs);
        makeOptionObject(sb, this.auditOption, "AuditOption", tabs);
        makeOptionObject(sb, this.workflowConfigurationOption, "WorkflowConfigurationOption", tabs);
        makeOptionBoolean(sb, this.importSecurity, "ImportSecurity", tabs);
        makeOptionBoolean(sb, this.importOwner, "ImportOwner", tabs);
        makeOptionBoolean(sb, this.importObjectId, "ImportObjectId", tabs);
        makeOptionBoolean(sb, this.importRetention, "ImportRetention", tabs);
        makeOptionBoolean(sb, this.removePropertyDefinitions, "RemovePropertyDefinitions", tabs);
        makeOptionBoolean(sb, this.useOriginalTimestamps, "UseOriginalTimestamps", tabs);
        makeOptionBoolean(sb, this.transferWorkflows, "TransferWorkflows", tabs);
        makeOptionBoolean(sb, this.updateLocalizedProps, "UpdateLocalizedProperties", tabs);

        makeOptionLong(sb, this.failureLimit, "FailureLimit", tabs);
        makeOptionString(sb, this.reportFileName, "ReportFileName", tabs);
        makeOptionBoolean(sb, this.generateDetailedReport, "GenerateDetailedReport", tabs);

        // create script nodes
        if ((this.listScriptsPreImport != null)
            || (this.listScriptsPreSave != null)
            || (this.listScriptsPostSave != null)
            || (this.listScriptsPostImport != null))
        {
            sb.append(tabs + "<Scripts>" + newLine);
            if (this.listScriptsPreImport != null)
            {
                String scriptNodePrefix = tabs + "\t<PreImportScript";
                makeDeployOpsScriptNode(sb, scriptNodePrefix, listScriptsPreImport);
            }
            if (this.listScriptsPreSave != null)
            {
                String scriptNodePrefix = tabs + "\t<PreSaveScript";
                makeDeployOpsScriptNode(sb, scriptNodePrefix, listScriptsPreSave);
            }
            if (this.listScriptsPostSave != null)
            {
                String scriptNodePrefix = tabs + "\t<PostSaveScript";
                makeDeployOpsScriptNode(sb, scriptNodePrefix, listScriptsPostSave);
            }
            if (this.listScriptsPostImport != null)
            {
                String scriptNodePrefix = tabs + "\t<PostImportScript";
                makeDeployOpsScriptNode(sb, scriptNodePrefix, listScriptsPostImport);
            }
            sb.append(tabs + "</Scripts>" + newLine);
        }
    }

    /**
     * Loads the options from the &lt;DeploymentOptions&gt;&lt;ImportOptions&gt; node<br>
     * of the given option set file.
     *
     * */
    public void loadOptionsFromFile(String filename) throws AbortOperationException
    {
        Util.checkFileExists(filename, "", Messages.ImexImportOptions_2);

        String classType = "com.fentanix.deployment.common";
        String schemaFile = "res/DeploymentOptions.xsd";

        // The schema file is given as a resource path together with the package name that holds
        // it.
        Document optionsDoc = XPathUtil.loadXMLDocFromFile(filename, classType, schemaFile);

        Node importOptionsNode = null;

        try {
            importOptionsNode = XPathUtil.getNodeUsingXPath(optionsDoc, "DeploymentOptions/ImportOptions");
        } catch (XPathExpressionException e) {
            if (logger.isDebugEnabled()) {logger.debug("Exception in loadOptionsFromFile", e);}
            // XPath errors are rethrown as AbortOperationException, so callers handle a single
            // exception type.
            throw new AbortOperationException(e.getMessage(), e);
        }

        loadOptionsFromNode( importOptionsNode);

    }

    /**
     * The two-argument form favors true.
     */
    private static Boolean getBooleanNodeValue(Node node, Boolean defaultValue) { return getBooleanNodeValue( node, true, defaultValue); }
    private static Boolean getBooleanNodeValue(Node node, boolean favorTrue, Boolean defaultValue)
    {
        if (node != null)
        {
            String option = node.getTextContent();

            if (favorTrue)
            {
                // With favorTrue, any text except "false" (any case) reads as true, so "no" or an
                // empty value gives true. Otherwise only "true" (any case) gives true, so "yes"
                // gives false.
                return (option.equalsIgnoreCase(sFalse) ? false : true);
            }
            else
            {
                return (option.equalsIgnoreCase(sTrue) ? true : false);
            }
        }
        else
        {
            // A missing node returns defaultValue unchanged, and that can be null. This is how an
            // unset option stays unset across a load.
            return defaultValue;
        }
    }

    private static String getStringNodeValue(Node node, String defaultValue)
    {
        if (node != null)
        {
            // An attribute node gives its value, and an element gives all of its descendant text.
            // An empty element gives an empty string, not null, so it still replaces the current
            // value.
            return node.getTextContent();
        }
        else
        {
            return defaultValue;
        }
    }

    private static Node loadSubNode(Node node, String path)
    {
        try {
            return XPathUtil.getNodeUsingXPath(node, path);
        } catch (XPathExpressionException e) {
            // An XPath error is treated the same as a missing node.
            return null;
        }
    }

    /**
     * Loads the option set based on the filename stored in this option set
     * no additional paths are considered by this method
     */
    public void loadOptionSet()
    {
        loadOptionSet(null);
    }

    public void loadOptionSet(DeploymentTree deploymentTree)
    {
        // A null or empty path means no option set, and nothing is loaded.
        if ((this.optionSetPath == null) || this.optionSetPath.isEmpty())
        {
            return; // nothing to do here
        }

        // filename exists?
        if (!Util.isValidFile(this.optionSetPath))
        {
            // add .xml and try again
            if (Util.isValidFile(this.optionSetPath+".xml"))
            {
                // The stored path is rewritten to the one that exists, so later calls find it
                // directly.
                this.optionSetPath += ".xml";
            }
            else
            // filename not found; maybe in deployment tree
            if (deploymentTree != null)
            {
                // The deployment tree folder is tried only when neither the bare path nor the path
                // with ".xml" exists.
                String path = deploymentTree.getOptionSetsFolderPath() + File.separator + this.optionSetPath;
                if (Util.isValidFile(path))
                {
                    this.optionSetPath = path;
                }
                else
                if (Util.isValidFile(path+".xml"))
                {
                    this.optionSetPath = path + ".xml";
                }
            }
        }

        // found it?
        if (!Util.isValidFile(this.optionSetPath))
        {
            // A file that cannot be found is not an error here, unlike in loadOptions, which
            // throws.
            return; // nothing to do here
        }

        try
        {
            // load the file into a temporary option set
            ImportOptionSet optionSet = new ImportOptionSet();
            optionSet.loadOptionsFromFile(this.optionSetPath);

            // copy the non-null options to our instance
            this.copyNonNull(optionSet);
        }
        catch (AbortOperationException e)
        {
            // Load failures are logged at debug level only, and this set keeps its previous
            // values.
            if (logger.isDebugEnabled()) {logger.debug("Exception in loadOptions", e);}
        }
    }

    /**
     * Load options from an XML doc at a given node
     * */
    public void loadOptions( Node importOptionsNode, String deploymentTreeLocation) throws AbortOperationException
    {
        // load in option set file if specified
        String optionSet = getStringNodeValue(loadSubNode(importOptionsNode, "OptionSetPath"), null);
        // An OptionSetPath node is resolved in this order: the path as given, then with ".xml"
        // added, then under the deployment tree's OptionSets folder, with and without ".xml".
        if ((optionSet != null) && !optionSet.isEmpty())
        {
            if (!Util.isValidFile(optionSet))
            {
                if (Util.isValidFile(optionSet+".xml"))
                {
                    optionSet += ".xml";
                }
                else
                if ((deploymentTreeLocation != null) && !deploymentTreeLocation.isEmpty())
                {
                    // A fixed "/OptionSets/" separator is used here. loadOptionSet instead builds
                    // the folder path with File.separator.
                    optionSet = deploymentTreeLocation + "/OptionSets/" + optionSet;

                    if (!Util.isValidFile(optionSet))
                    {
                        if (Util.isValidFile(optionSet+".xml"))
                        {
                            optionSet += ".xml";
                        }
                    }
                }
            }


            if (Util.isValidFile(optionSet))
            {
                try {
                    // The file is loaded straight into this object before the node's own values
                    // are read. Values in the node therefore override those from the option set
                    // file. That is the reverse of loadOptionSet, where values already set win.
                    this.loadOptionsFromFile(optionSet);
                    // The resolved path, including any added ".xml" or folder, is stored only
                    // after a successful load.
                    this.setOptionSetPath(optionSet);
                } catch (AbortOperationException e) {
                    if (logger.isDebugEnabled()) {logger.debug("Exception in loadOptions", e);}

                    // don't ignore a bad optionset
                    throw new AbortOperationException(NLS.bind("Unable to load import option set: {0}", optionSet), e);
                }
            }
            else
            // throw an error if we can't find one that should be there
            if (optionSet != null && !optionSet.isEmpty())
            {
                if (logger.isDebugEnabled()) {logger.debug("Exception in loadOptions: OptionSetPath node exists, but load failed.");}
                // don't ignore a bad optionset
                throw new AbortOperationException(NLS.bind("Unable to load import option set: {0}", optionSet));
            }
        }

        if (importOptionsNode != null)
        {
            // get environment
            environment = getStringNodeValue(loadSubNode(importOptionsNode, "Environment"), environment);

            // if environment is NULL - try to get pair and resolve the environment
            if (environment == null)
            {
                // The pair is consulted only when there is no Environment node and no environment
                // was set before. Its config is looked up as Pairs/<pair>/PairConfig.xml under the
                // deployment tree location.
                String pairName = getStringNodeValue(loadSubNode(importOptionsNode, "Pair"), null);
                if (pairName != null)
                {
                    // create the PairConfig file path
                    String pairConfigFileName = deploymentTreeLocation + File.separator + "Pairs"
                    + File.separator + pairName + File.separator + "PairConfig.xml";

                    PairConfig pairConfig = new PairConfig(pairConfigFileName);

                    try {
                        // load - ignore errors
                        pairConfig.load();
                    } catch (AbortOperationException e) {
                    }

                    // Load errors above are ignored, and the environment is whatever the pair
                    // config reports after that attempt.
                    environment = pairConfig.getDestinationEnvironment();
                } // if pair exists
            } // if not environment

            // get node values that may replace default and preload values
            loadOptionsFromNode( importOptionsNode);

        } // if importOptionsNode exists
    }

    /**
     * Loads options given the importOptionsNode
     *
     * @param importOptionsNode
     */
    public void loadOptionsFromNode( Node importOptionsNode)
    {
        // get environment and deploy data set
        environment = getStringNodeValue(loadSubNode(importOptionsNode, "Environment"), environment);
        deployDataSet = getStringNodeValue(loadSubNode(importOptionsNode, "DeployDataSet"), deployDataSet);
        // The older names are consulted only when neither a current value nor a DeployDataSet node
        // exists. The order is DeployDataSetCatalogFilePath, then PEConfigFileName.
        if (deployDataSet == null)
        {
            deployDataSet = getStringNodeValue(loadSubNode(importOptionsNode, "DeployDataSetCatalogFilePath"), deployDataSet);
        }
        if (deployDataSet == null)
        {
            deployDataSet = getStringNodeValue(loadSubNode(importOptionsNode, "PEConfigFileName"), deployDataSet);
        }

        // get storage policy node
        String storagePolicyChoiceStr = getStringNodeValue(loadSubNode(importOptionsNode, "StoragePolicy/@type"), null);
        // Type text that matches no constant becomes DefaultOnClassOnDestination rather than
        // keeping the previous choice. The one-argument lookups behave the same way for create,
        // update, audit and workflow options.
        if (storagePolicyChoiceStr != null) { this.storagePolicyChoice = getStorageChoice(storagePolicyChoiceStr); }
        // The ID is read even when the type attribute is missing.
        storagePolicyId = getStringNodeValue(loadSubNode(importOptionsNode, "StoragePolicy/ID"), storagePolicyId);

        // get delete values - new name
        deleteCreatedFilesOnError = getBooleanNodeValue(loadSubNode(importOptionsNode, "DeleteCreatedFilesOnError/@value"), true, deleteCreatedFilesOnError);
        // The older attribute names are tried only when the newer node is missing and no earlier
        // value exists. The order is DeleteCreatedFilesOnError/@value, then
        // @deleteDestinationFilesOnError, then @deleteAnalysisResultsFileOnError.
        if (deleteCreatedFilesOnError == null)
        {
            // try old names
            deleteCreatedFilesOnError = getBooleanNodeValue(loadSubNode(importOptionsNode, "@deleteDestinationFilesOnError"), true, deleteCreatedFilesOnError);
        }
        if (deleteCreatedFilesOnError == null)
        {
            // try older name
            deleteCreatedFilesOnError = getBooleanNodeValue(loadSubNode(importOptionsNode, "@deleteAnalysisResultsFileOnError"), true, deleteCreatedFilesOnError);
        }

        // get display report value - new name
        displayReportWhenDone = getBooleanNodeValue(loadSubNode(importOptionsNode, "DisplayReportWhenDone/@value"), true, displayReportWhenDone);
        if (displayReportWhenDone == null)
        {
            // try the old name
            displayReportWhenDone = getBooleanNodeValue(loadSubNode(importOptionsNode, "ValidationOutput/@viewReportAfterProcessing"), true, displayReportWhenDone);
        }

        // get create option
            String createOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "CreateOption"), null);
            if (createOptionStr == null)
            {
                // try old option
                createOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "@importCreateOption"), null);
            }
            if (createOptionStr != null)
            {
                // Unknown text becomes CreateAlways. The old attribute @importCreateOption sits on
                // the ImportOptions element itself.
                this.createOption = getCreateOption(createOptionStr);
            }

        // get update option
        String updateOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "UpdateOption"), null);
        if (updateOptionStr == null)
        {
            // try old option
            updateOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "@importUpdateOption"), null);
        }
        if (updateOptionStr != null)
        {
            this.updateOption = getUpdateOption(updateOptionStr);
        }

        /// validate combinations of options
        if (UpdateOption.UpdateNotAllowed == updateOption)
        {
            // This runs after both the create and update options are read. Whenever updates are
            // not allowed, the create option is forced to CreateAlways, whatever CreateOption the
            // file or an earlier load gave. So "create not allowed" and "update not allowed" never
            // hold together after a load.
            createOption = CreateOption.CreateAlways;
        }

        // get audit option
        String auditOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "AuditOption"), null);
        if (auditOptionStr != null)
        {
            // The audit option has no older name to fall back to. Unknown text becomes ImportOnly.
            this.auditOption = getAuditOption(auditOptionStr);
        }

        // get workflowconfiguration option
        String workflowConfigurationOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "WorkflowConfigurationOption"), null);
        if (workflowConfigurationOptionStr == null)
        {
            // try old option
            workflowConfigurationOptionStr = getStringNodeValue(loadSubNode(importOptionsNode, "@peImportOption"), null);
        }
        if (workflowConfigurationOptionStr != null)
        {
            // Unknown text becomes Merge. @peImportOption is the older attribute name.
            this.workflowConfigurationOption = getWorkflowConfigurationOption(workflowConfigurationOptionStr);
        }

        // get import options
        this.importSecurity = getBooleanNodeValue(loadSubNode(importOptionsNode, "ImportSecurity/@value"), importSecurity);
        this.importOwner = getBooleanNodeValue(loadSubNode(importOptionsNode, "ImportOwner/@value"), importOwner);
        this.importObjectId = getBooleanNodeValue(loadSubNode(importOptionsNode, "ImportObjectId/@value"), importObjectId);
        this.importRetention = getBooleanNodeValue(loadSubNode(importOptionsNode, "ImportRetention/@value"), false, this.importRetention);
        this.removePropertyDefinitions = getBooleanNodeValue(loadSubNode(importOptionsNode, "RemovePropertyDefinitions/@value"), false, this.removePropertyDefinitions);
        this.useOriginalTimestamps = getBooleanNodeValue(loadSubNode(importOptionsNode, "UseOriginalTimestamps/@value"), useOriginalTimestamps);
        this.transferWorkflows = getBooleanNodeValue(loadSubNode(importOptionsNode, "TransferWorkflows/@value"), false, this.transferWorkflows);
        this.updateLocalizedProps = getBooleanNodeValue(loadSubNode(importOptionsNode, "UpdateLocalizedProperties/@value"), false, this.updateLocalizedProps);

        // get analysis limit - old property is processed, but not output
        String failureLimitStr = getStringNodeValue(loadSubNode(importOptionsNode, "FailureLimit/@value"), null);
        if (failureLimitStr == null)
        {
            failureLimitStr = getStringNodeValue(loadSubNode(importOptionsNode, "@analysisFailuresLimit"), null);
        }
        if (failureLimitStr != null)
        {
            // Text that is not a whole number throws NumberFormatException, which this method does
            // not catch.
            this.failureLimit = Long.parseLong(failureLimitStr);
        }

        // get analysis report file - new +old name
        this.generateDetailedReport = getBooleanNodeValue(loadSubNode(importOptionsNode, "GenerateDetailedReport/@value"), false, this.generateDetailedReport);
        if (this.generateDetailedReport == null)
        {
            this.generateDetailedReport = getBooleanNodeValue(loadSubNode(importOptionsNode, "ValidationOutput/@generateDetailedReport"), false, this.generateDetailedReport);
        }
        // When the ReportFileName element is missing, the older
        // ValidationOutput/AnalysisReportFileName element is tried.
        this.reportFileName = getStringNodeValue(loadSubNode(importOptionsNode, "ReportFileName"), this.reportFileName);
        if (this.reportFileName == null)
        {
            this.reportFileName = getStringNodeValue(loadSubNode(importOptionsNode, "ValidationOutput/AnalysisReportFileName"), this.reportFileName);
        }
         // load new property
        this.generateDetailedReport = getBooleanNodeValue(loadSubNode(importOptionsNode, "GenerateDetailedReport/@value"), false, this.generateDetailedReport);
        if (this.generateDetailedReport == null)
        {
            // old name
            this.generateDetailedReport = getBooleanNodeValue(loadSubNode(importOptionsNode, "ValidationOutput/@generateDetailedReport"), false, this.generateDetailedReport);
        }

        // load scripts
        NodeList nodes = null;
        try
        {
            // child::* selects only element children, so whitespace text between script elements
            // is not visited.
            nodes = XPathUtil.getNodesUsingXPath(importOptionsNode, "Scripts/child::*");
        }
        catch (XPathExpressionException xpe)
        {
            nodes = null;
        }

        // With no Scripts element, or on an XPath error, all four lists keep their current values.
        if (nodes == null) {return;}

        int nodeNum = 0;
        Node nodeScript = null;
        NamedNodeMap attr;
        String strName;
        String script;
        Node value;

        // These locals shadow the fields. They collect the scripts first so the fields are only
        // touched after the whole loop.
        ArrayList<String> listScriptsPreImport = null;
        ArrayList<String> listScriptsPreSave = null;
        ArrayList<String> listScriptsPostSave = null;
        ArrayList<String> listScriptsPostImport = null;

        // The loop stops at the first null item, which NodeList.item returns past the end. List
        // order follows document order, not the number after the element name.
        while ((nodeScript = nodes.item(nodeNum)) != null)
        {
            attr = nodeScript.getAttributes();
            // Only element nodes have an attribute map. Anything else is stepped over without
            // reading a value.
            if (attr == null) {nodeNum++; continue;}

            strName = nodeScript.getNodeName();

            value = attr.getNamedItem("value");
            script = value.getNodeValue();

            // The match is on the name prefix, so PreImportScript0 and PreImportScript12 both land
            // in the pre-import list. Elements with any other name are skipped.
            if (strName.startsWith("PreImport"))
            {
                if (listScriptsPreImport == null)
                {
                    listScriptsPreImport = new ArrayList<String>();
                }
                listScriptsPreImport.add(script);
            }
            else
            if (strName.startsWith("PreSave"))
            {
                if (listScriptsPreSave == null)
                {
                    listScriptsPreSave = new ArrayList<String>();
                }
                listScriptsPreSave.add(script);
            }
            else
            if (strName.startsWith("PostSave"))
            {
                if (listScriptsPostSave == null)
                {
                    listScriptsPostSave = new ArrayList<String>();
                }
                listScriptsPostSave.add(script);
            }
            else
            if (strName.startsWith("PostImport"))
            {
                if (listScriptsPostImport == null)
                {
                    listScriptsPostImport = new ArrayList<String>();
                }
                listScriptsPostImport.add(script);
            }
            nodeNum++;
        }

        // Only a category with at least one script node replaces the current list. A category
        // missing from the file keeps its earlier list. An empty Scripts element changes nothing.
        if (listScriptsPreImport != null) {this.listScriptsPreImport = listScriptsPreImport;}
        if (listScriptsPreSave != null) {this.listScriptsPreSave = listScriptsPreSave;}
        if (listScriptsPostSave != null) {this.listScriptsPostSave = listScriptsPostSave;}
        if (listScriptsPostImport != null) {this.listScriptsPostImport = listScriptsPostImport;}
    }


}
