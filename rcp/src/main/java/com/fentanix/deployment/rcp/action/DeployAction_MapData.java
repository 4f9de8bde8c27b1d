/*
 * Creates one of four data maps (object store, principal, service or connection point) for a
 * source/destination pair, then reports the result and reopens the map's editor. run takes the map
 * from the constructor or from the tree selection. initVariables caches the parent pair and its
 * text, and a type-specific launch method does the rest: it checks for dirty editors, validates
 * both half maps through checkHalfMaps, writes a DeploymentOperation.xml command file into a new
 * temp folder and runs it through ExecutorProgressService. The pair and pairName fields are shared
 * state set by initVariables, so every launch and helper method needs run to have called it first.
 * The indexes 0 to 3 pick the same map kind in checkHalfMaps, retrieveHalfMap,
 * displayWarningInCaseOfDuplicatesInMap and openDataMapEditor.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ConnectionPointDataMap;
import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.Duplicates;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ObjectStoreDataMap;
import com.fentanix.deployment.common.ObjectStoreHalfMap;
import com.fentanix.deployment.common.PrincipalDataMap;
import com.fentanix.deployment.common.PrincipalHalfMap;
import com.fentanix.deployment.common.ServiceDataMap;
import com.fentanix.deployment.common.ServiceHalfMap;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.MapData;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants.MapType;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;
import com.fentanix.deployment.rcp.editor.DeployEditorBase;
import com.fentanix.deployment.rcp.model.DeployEditorInput;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.ManyToOneWarningDlg;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Workbench action offered on DataMap tree nodes; it can also be bound to one map at construction
 * so it runs without a selection.
 */
public class DeployAction_MapData extends DeployAction_Base
{
   /**
    * Used only to log the duplicate report before a many-to-one warning, and only when the caller
    * asked for logging.
    */
   private static BaseLogger logger = BaseLogger.getBaseLogger(Plugin.class, SubSystem.FDM);

   /**
    * Map given at construction; when non-null, run uses it and ignores the current selection.
    */
   private DataMap initDataMap;
   /**
    * Parent pair of the map being processed, set by initVariables at the start of each run and
    * read by every helper below.
    */
   private SourceDestPair pair;
   /**
    * Text of pair, used in dialog titles, as the pair name in the command file, and to find the
    * open pair editor to refresh.
    */
   private String pairName;

   /**
    * Sent only into the object store command file; nothing in this class assigns either flag after
    * initialisation, so both are sent as true.
    */
   private boolean mapStoragePolicies = true;
   private boolean mapStorageAreas = true;

   /**
    * Passes null for the four strings and true where the other constructor passes false; run then
    * works on dataMap rather than on the selection.
    */
   public DeployAction_MapData(IWorkbenchWindow window, DataMap dataMap)
   {
      super(window, null, null, null, null, true, Location.TOP_LEVEL);
      initDataMap = dataMap;
   }

   /**
    * Registers with the message labels, the action id and the icon name; with no stored map, run
    * reads the map from the selection.
    */
   public DeployAction_MapData(IWorkbenchWindow window, Location location)
   {
      super(window, Messages.DeployAction_MapData_0, Messages.DeployAction_MapData_1,
            "com.fentanix.deployment.rcp.MapData", "mapdata_icon", false, location);
      initDataMap = null;
   }

   /**
    * Shows the action on any DataMap node whatever its subtype; run acts on only four subtypes.
    */
   public boolean isVisibleOnNode(ITreeNodeAdapter aNode)
   {
      return aNode instanceof DataMap;
   }

   public void run()
   {
      // A map given at construction takes precedence over whatever is selected.
      DataMap dataMap = initDataMap;
      // No map passed in: use the current tree selection
      if (dataMap == null)
      {
         // Only the first selected element counts; a multi-selection is reduced to it.
         Object item = selection.getFirstElement();
         if (item instanceof DataMap)
         {
            dataMap = (DataMap) item;
         }
      }
      // When neither source yields a DataMap, run does nothing; a DataMap of some other subtype
      // still sets pair and pairName but matches no branch below.
      if (dataMap != null)
      {
         // Must come before dispatch, since each launch method reads pair and pairName to build
         // editor names and titles.
         initVariables(dataMap);
         if (dataMap instanceof ObjectStoreDataMap)
            launchUpdateObjectStoreDataMap((ObjectStoreDataMap) dataMap);
         else if (dataMap instanceof PrincipalDataMap )
            launchUpdatePrincipalDataMap((PrincipalDataMap) dataMap);
         else if (dataMap instanceof ServiceDataMap)
            launchUpdateServiceDataMap((ServiceDataMap) dataMap);
         else if (dataMap instanceof ConnectionPointDataMap)
            launchUpdateConnectionPointDataMap((ConnectionPointDataMap) dataMap);
      }
   }

   private void initVariables(DataMap dataMap)
   {
      // Assumes the map's parent node is its SourceDestPair; any other parent type throws
      // ClassCastException here.
      pair = (SourceDestPair) dataMap.getParent();
      pairName = pair.getText();
   }

   /**
    * Same sequence as the other three launch methods, with index 0, the object store labels and
    * the two storage flags: guard, temp folder, command file, execute, report, then refresh
    * editors.
    */
   private void launchUpdateObjectStoreDataMap(ObjectStoreDataMap dataMap)
   {

      boolean success = true;

      // Each name binds an environment name or the pair text with a label through one shared
      // pattern; the same strings go to okToProceedWithDirtyEditors and, for the map name, to
      // checkForOpenEditor later. String.format with %1$s only yields the argument's string form.
      String sourceObjectStoreHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getSourceEnvName()), String.format("%1$s", Messages.Label_ObjectStoreData));
      String destObjectStoreHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getDestinationEnvName()), String.format("%1$s", Messages.Label_ObjectStoreData));
      String objectStoreDataMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getText()), String.format("%1$s", Messages.Label_ObjectStoreMap));

      // Both guards must pass; because && short-circuits, the half maps are refreshed and checked
      // only after the dirty-editor check allows it. If either fails, nothing further happens
      // here.
      if ((DeployEditorBase.okToProceedWithDirtyEditors(sourceObjectStoreHalfMapEditorName,
            destObjectStoreHalfMapEditorName, objectStoreDataMapEditorName)) && checkHalfMaps(0))
      {
      
         // Both paths come from the deployment tree; the tree path goes into the command file and
         // the temp path is the parent of the new folder.
         String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
         String tempFolderPath = Application.deploymentTree.getTempFolderPath();

         // Create temp folder
         String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);

         // Make the temp folder; will *not* make parent folders
         File folder = new File(tmpFolder);
         // mkdir returns false if the folder already exists or its parent is missing; either way
         // an error dialog is shown and success is cleared, so no editor is closed, refreshed or
         // opened.
         if (!folder.mkdir())
         {
            String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);

            String title = NLS.bind(Messages.SharedLabel_Create_Object_Store_Data_Map, pairName);

            Plugin.openDialog(DlgType.ERROR, title, message);
            success = false;
         }
         else
         {
            // Initialize output command file
            String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";

            try
            {
               // Create command file for the overall command operation
               MapData.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, MapType.OBJECT_STORE,
                     pairName, mapStoragePolicies, mapStorageAreas);

               // Set the label for this composite operation
               if (ExecutorProgressService
                     .executeTask(deploymentOperationFilename, Messages.SourceDestPairEditor_46))
               {
                  // Operation succeeded
                  if (ExecutorProgressService.failCount == 0)
                  {
                     String message = Messages.SourceDestPairEditor_47;
                     String title = NLS.bind(Messages.SharedLabel_Create_Object_Store_Data_Map, pairName);
                     Plugin.openDialog(DlgType.INFORMATION, title, message);
                  }
                  else
                  {
                     String message = NLS.bind(Messages.SourceDestPairEditor_49, Integer
                           .toString(ExecutorProgressService.failCount));
                     String title = NLS.bind(Messages.SharedLabel_Create_Object_Store_Data_Map, pairName);

                     Plugin.openDialog(DlgType.WARN, title, message);
                  }
               }
               else
               { // Creation of Object Store Data Map failed
                  String message = NLS.bind(Messages.SourceDestPairEditor_49,ExecutorProgressService.failCount);
                  message = message + "\n\n" + ExecutorProgressService.exception.getMessage();
                  String title = NLS.bind(Messages.SharedLabel_Create_Object_Store_Data_Map, pairName);

                  Plugin.openDialog(DlgType.ERROR, title, message);
                  success = true;
               }

            }
            catch (AbortOperationException e)
            {
               String message = Messages.SourceDestPairEditor_54;
               message = message + "\n\n" + e.getMessage();
               String title = NLS.bind(Messages.SharedLabel_Create_Object_Store_Data_Map, pairName);

               Plugin.openDialog(DlgType.ERROR, title, message);
               success = false;
            }

         }
         // Runs unless the temp folder or the command file step failed. The map editor is closed
         // without forcing, the map is checked for duplicates (which reloads its data), any open
         // pair editor is refreshed for this map type, and then the map editor is opened again.
         if (success)
         { // if the ObjStoreMap editor is open, close  
            DeployEditorBase.checkForOpenEditor(objectStoreDataMapEditorName, false);   // do NOT force the close

            // Object store maps pass true, so duplicate dialogs go through the logging overload
            // and many-to-one warnings are logged too.
            displayWarningInCaseOfDuplicatesInMap(0, true);
            DeployEditorBase.updateOpenPairEditor(pairName, MapType.OBJECT_STORE.toString());
            openDataMapEditor(0);
         }
      }

   }

   /**
    * Same flow as the object store variant, using index 1, the principal labels and a command file
    * without the storage flags.
    */
   private void launchUpdatePrincipalDataMap(PrincipalDataMap dataMap)
   {
      boolean success = true;

      String sourcePrincipalHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getSourceEnvName()), String.format("%1$s", Messages.Label_PrincipalData));
      String destPrincipalHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getDestinationEnvName()), String.format("%1$s", Messages.Label_PrincipalData));
      String principalDataMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getText()), String.format("%1$s", Messages.Label_PrincipalMap));

      // checkHalfMaps(1) refreshes the pair and checks the source and destination principal half
      // maps in that order.
      if ((DeployEditorBase.okToProceedWithDirtyEditors(sourcePrincipalHalfMapEditorName,
            destPrincipalHalfMapEditorName, principalDataMapEditorName)) && checkHalfMaps(1))
      {

         String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
         String tempFolderPath = Application.deploymentTree.getTempFolderPath();

         // Create temp folder
         String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);

         // Make the temp folder; will *not* make parent folders
         File folder = new File(tmpFolder);

         // Same rule as the other variants: an existing folder or a missing parent makes mkdir
         // fail and stops the run before any command file is written.
         if (!folder.mkdir())
         {
            String title = NLS.bind(Messages.SharedLabel_Create_Principal_Data_Map, pairName);
            String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);

            Plugin.openDialog(DlgType.ERROR, title, message);

            success = false;
         }

         else

         {
            // Initialize output command file
            String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";

            try
            {
               // Create a command file for this composite operation
               MapData.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, MapType.PRINCIPAL,
                     pairName);

               // Execute the operation

               // Set the label for this composite operation
               if (ExecutorProgressService.executeTask(deploymentOperationFilename,
                     Messages.SourceDestPairEditor_60))
               {
                  // No exception thrown, operation succeeded
                  if (ExecutorProgressService.failCount == 0)
                  {
                     String message = Messages.SourceDestPairEditor_61;
                     String title = NLS.bind(Messages.SharedLabel_Create_Principal_Data_Map, pairName);
                     Plugin.openDialog(DlgType.INFORMATION, title, message);
                  }
                  else
                  { // No exception, but failures occurred
                     String message = NLS.bind(Messages.SourceDestPairEditor_63, Integer
                           .toString(ExecutorProgressService.failCount));
                     String title = NLS.bind(Messages.SharedLabel_Create_Principal_Data_Map, pairName);

                     Plugin.openDialog(DlgType.WARN, title, message);
                  }
               }
               else
               { // Creation of Principal Data Map failed
                  String message = NLS.bind(Messages.SourceDestPairEditor_63,ExecutorProgressService.failCount);
                  message = message + "\n\n" + ExecutorProgressService.exception.getMessage();
                  String title = NLS.bind(Messages.SharedLabel_Create_Principal_Data_Map, pairName);

                  Plugin.openDialog(DlgType.ERROR, title, message);
                  success = true;
               }
            }
            catch (AbortOperationException e)
            {
               String message = Messages.SharedLabel_Unable_to_create_command_file;
               message = message + "\n\n" + e.getMessage();
               String title = NLS.bind(Messages.SharedLabel_Create_Principal_Data_Map, pairName);
               
               Plugin.openDialog(DlgType.ERROR, title, message);
               success = false;
            }
         }
         // The close, duplicate check, pair-editor refresh and reopen follow the same order as in
         // the object store variant.
         if (success)
         { // if the PrincipalMap editor is open, close.
            // do NOT force the close
            DeployEditorBase.checkForOpenEditor(principalDataMapEditorName, false);   

            // Principal maps pass false, so duplicate dialogs are not routed through the logging
            // overload and no duplicate report is logged.
            displayWarningInCaseOfDuplicatesInMap(1, false);
            DeployEditorBase.updateOpenPairEditor(pairName, MapType.PRINCIPAL.toString());
            openDataMapEditor(1);
         }
      }
   }

   /**
    * Same flow as the object store variant, using index 2, the service labels and a command file
    * without the storage flags.
    */
   private void launchUpdateServiceDataMap(ServiceDataMap dataMap)
   {
      // Check that editors relating to halfMaps and DataMap are consistent

      boolean success = true;

      String sourceServiceHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getSourceEnvName()), String.format("%1$s", Messages.Label_ServiceData));
      String destServiceHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getDestinationEnvName()), String.format("%1$s", Messages.Label_ServiceData));
      String serviceDataMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getText()), String.format("%1$s", Messages.Label_ServiceMap));

      // checkHalfMaps(2) counts services rather than testing the env data for emptiness; see
      // checkEmptyHalfMap.
      if ((DeployEditorBase.okToProceedWithDirtyEditors(sourceServiceHalfMapEditorName,
            destServiceHalfMapEditorName, serviceDataMapEditorName)) && checkHalfMaps(2))
      {

         String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
         String tempFolderPath = Application.deploymentTree.getTempFolderPath();

         // Create temp folder
         String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);

         // Make the temp folder; will *not* make parent folders
         File folder = new File(tmpFolder);
         // A failed mkdir shows the folder path in an error and clears success, so the editor
         // steps below are skipped.
         if (!folder.mkdir())
         {
            String title = NLS.bind(Messages.SharedLabel_Create_Service_Data_Map, pairName);
            String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);

            Plugin.openDialog(DlgType.ERROR, title, message);

            success = false;
         }
         else
         {
            // Initialize output command file
            String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";

            try
            {
               // Create a command file for this composite operation
               MapData.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, MapType.SERVICE,
                     pairName);
               // Run the operation

               // Set the label for this composite operation
               if (ExecutorProgressService.executeTask(deploymentOperationFilename,
                     Messages.SourceDestPairEditor_66))
               {
                  // Operation succeeded
                  if (ExecutorProgressService.failCount == 0)
                  {
                     String message = Messages.SourceDestPairEditor_67;
                     String title = NLS.bind(Messages.SharedLabel_Create_Service_Data_Map, pairName);

                     Plugin.openDialog(DlgType.INFORMATION, title, message);
                  }
                  else
                  {
                     String message = NLS.bind(Messages.SourceDestPairEditor_68, Integer
                           .toString(ExecutorProgressService.failCount));
                     String title = NLS.bind(Messages.SharedLabel_Create_Service_Data_Map, pairName);

                     Plugin.openDialog(DlgType.WARN, title, message);
                  }
               }
               else
               { // Operation failed
                  String message = NLS.bind(Messages.SourceDestPairEditor_68,ExecutorProgressService.failCount);
                  message = message + "\n\n" + ExecutorProgressService.exception.getMessage();
                  String title = NLS.bind(Messages.SharedLabel_Create_Service_Data_Map, pairName);

                  Plugin.openDialog(DlgType.ERROR, title, message);
                  success = true;
               }

            }
            catch (AbortOperationException e)
            {
               String message = Messages.SharedLabel_Unable_to_create_command_file;
               message = message + "\n\n";
               message = message + e.getMessage();
               String title = NLS.bind(Messages.SharedLabel_Create_Service_Data_Map, pairName);
             
               Plugin.openDialog(DlgType.ERROR, title, message);

               success = false;
            }
         }
         if (success)
         { // if the Service Map Editor is currently open, close it.
            DeployEditorBase.checkForOpenEditor(serviceDataMapEditorName, false);   // do NOT force the close

            // Service maps pass true, as object store maps do, so duplicate warnings are logged.
            displayWarningInCaseOfDuplicatesInMap(2, true);
            DeployEditorBase.updateOpenPairEditor(pairName, MapType.SERVICE.toString());

            openDataMapEditor(2);
         }
      }
   }

   /**
    * Same flow as the object store variant, using index 3, the connection point labels and a
    * command file without the storage flags.
    */
   private void launchUpdateConnectionPointDataMap(ConnectionPointDataMap dataMap)
   {
      boolean success = true;

      String sourceConnectionPointHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getSourceEnvName()), String.format("%1$s", Messages.Label_ConnectionPointData));
      String destConnectionPointHalfMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78, String.format("%1$s",
            pair.getDestinationEnvName()), String.format("%1$s", Messages.Label_ConnectionPointData));
      String connectionPointDataMapEditorName = NLS.bind(Messages.SourceDestPairEditor_78,
            String.format("%1$s", pair.getText()), String.format("%1$s", Messages.Label_ConnectionPointMap));

      // checkHalfMaps(3) checks connection point half maps; checkEmptyHalfMap labels any half map
      // that is not object store, principal or service as connection point.
      if ((DeployEditorBase.okToProceedWithDirtyEditors(sourceConnectionPointHalfMapEditorName,
            destConnectionPointHalfMapEditorName, connectionPointDataMapEditorName)) && checkHalfMaps(3))
      {

         String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
         String tempFolderPath = Application.deploymentTree.getTempFolderPath();

         // Create temp folder
         String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);

         // Make the temp folder; will *not* make parent folders
         File folder = new File(tmpFolder);

         // The folder name is shown in the error; success is cleared so the map editor is not
         // reopened.
         if (!folder.mkdir())
         {
            String title = NLS.bind(Messages.SharedLabel_Create_Connection_Point_Data_Map, pairName);
            String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);

            Plugin.openDialog(DlgType.ERROR, title, message);

            success = false;
         }

         else

         {
            // Initialize output command file
            String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";

            try
            {
               // Create a command file for this composite operation
               MapData.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
                     MapType.CONNECTION_POINT, pairName);

               // Execute the operation

               // Set the label for this composite operation
               if (ExecutorProgressService.executeTask(deploymentOperationFilename,
                     Messages.SourceDestPairEditor_80))
               {
                  // No exception thrown, operation succeeded
                  if (ExecutorProgressService.failCount == 0)
                  {
                     String message = Messages.SourceDestPairEditor_81;
                     String title = NLS.bind(Messages.SharedLabel_Create_Connection_Point_Data_Map, pairName);

                     Plugin.openDialog(DlgType.INFORMATION, title, message);
                  }
                  else
                  { // No exception, but failures occurred
                     String message = NLS.bind(Messages.SourceDestPairEditor_83, Integer
                           .toString(ExecutorProgressService.failCount));
                     String title = NLS.bind(Messages.SharedLabel_Create_Connection_Point_Data_Map, pairName);

                     Plugin.openDialog(DlgType.WARN, title, message);
                  }
               }
               else
               { // Creation of Connection Point Data Map failed
                  String message = NLS.bind(Messages.SourceDestPairEditor_83, ExecutorProgressService.failCount);
                  message = message + "\n\n" + ExecutorProgressService.exception.getMessage();
                  String title = NLS.bind(Messages.SharedLabel_Create_Connection_Point_Data_Map, pairName);

                  Plugin.openDialog(DlgType.ERROR, title, message);
                  success = true;
               }
            }
            catch (AbortOperationException e)
            {
               String message = Messages.SharedLabel_Unable_to_create_command_file;
               message = message + "\n\n";
               message = message + e.getMessage();
               String title = NLS.bind(Messages.SharedLabel_Create_Connection_Point_Data_Map, pairName);

               Plugin.openDialog(DlgType.ERROR, title, message);
               success = false;
            }
         }
         if (success)
         { // if the ConnectionPointMap editor is open, close  
             DeployEditorBase.checkForOpenEditor(connectionPointDataMapEditorName, false);   // do NOT force the close

            // Connection point maps pass false and go through the extended duplicate check as well
            // as the general one.
            displayWarningInCaseOfDuplicatesInMap(3, false);
            DeployEditorBase.updateOpenPairEditor(pairName, MapType.CONNECTION_POINT.toString());

            openDataMapEditor(3);
         }
      }
   }

   /**
    * Looks the map up again through the pair by index rather than using the map passed to run,
    * then opens it in the active page with an editor id chosen by its class.
    */
   private void openDataMapEditor(int mapIndex)
   {
      DataMap dataMap = pair.getEnvMapBase(mapIndex);
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      IEditorInput editorInput = new DeployEditorInput(dataMap);
      IWorkbenchPage page = window.getActivePage();
      try
      {
         // Stays null if the map is none of the four classes; openEditor then receives a null id.
         String editorId = null;

         if (dataMap instanceof ObjectStoreDataMap)
            editorId = "com.fentanix.deployment.rcp.editor.ObjectStoreDataMapEditor";
         else if (dataMap instanceof PrincipalDataMap )
            editorId = "com.fentanix.deployment.rcp.editor.PrincipalDataMapEditor";
         else if (dataMap instanceof ServiceDataMap )
            editorId = "com.fentanix.deployment.rcp.editor.ServiceDataMapEditor";
         else if (dataMap instanceof ConnectionPointDataMap)
            editorId = "com.fentanix.deployment.rcp.editor.ConnectionPointDataMapEditor";

         // Opening needs an active window and page, so this must run on the UI thread, as the
         // action's run does.
         page.openEditor(editorInput, editorId);
      }
      catch (PartInitException e)
      {
         // An editor that fails to initialise is shown as an internal error and its stack trace is
         // printed; the map itself has already been created.
         Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Internal_Error, e.getMessage());
         e.printStackTrace();
      }

   }
   
   /**
    * Turns the duplicate state left by the last checkForDuplicates call into dialogs; writeToLog
    * selects the logging overload of openDialog and gates the logger warnings.
    */
   private void displayWarningInCaseOfDuplicatesInMapPartII(DataMap map, boolean writeToLog)
   { 
      // Reports nothing when the map holds no duplicates.
      if ( map.hasDuplicates() )
      {
         // Map types are compared as the strings returned by getMapType, not by class.
         if ("Principal".equals(map.getMapType()))
         {
            // For principal maps a one-to-many mapping is an error and is reported before, and
            // instead of, any many-to-one warning.
            if ( map.hasOneToManyMappings() )
            {
               String message = Messages.PairEditor_5 + "\n\n" + Messages.SharedLabel_See_the_console;
               Plugin.openDialog(writeToLog,DlgType.ERROR, Messages.PairEditor_4, message);
            }
            else if (map.hasManyToOneMappings())
            {
               // The many-to-one dialog appears only while its preference is on; once turned off,
               // principal many-to-one mappings pass silently.
               if (Preferences.isNtoOnePrincipalWarningEnabled() )
               {
                  if ( writeToLog )
                     logger.warn(map.getWarningAboutDuplicates());

                  // The continue message is suppressed. Cancel returns at once; otherwise, if the
                  // box to stop these checks was ticked, the preference is turned off for later
                  // runs.
                  ManyToOneWarningDlg dlg = new ManyToOneWarningDlg(Plugin.getShell(), SWT.NONE);
                  dlg.dontShowContinueMessage();
                  dlg.open();
                  if ( dlg.getResult() == Window.CANCEL )
                     return; 
                  if ( dlg.disableManyToOneChecking() )
                     Preferences.disableNToOnePrincipalWarning();
               }
            }
         }
         else if ("ConnectionPoint".equals(map.getMapType()))
         {
            // Both reports are read from the same Duplicates object taken from the last check.
            Duplicates duplicates = map.getDuplicates();
            // A one-to-many report containing the "[IsolatedRegion][" marker skips this error and
            // falls to the many-to-one branches. For example, one-to-many with the marker plus a
            // many-to-one report that also has the marker ends in the error dialog below.
            if (map.hasOneToManyMappings() && !duplicates.getOneToManyReport().contains("[IsolatedRegion][")) 
            {
               if ( !duplicates.getOneToManyReport().contains("[IsolatedRegion][") )
               {

                  String message = Messages.PairEditor_9 + "\n\n" + Messages.SharedLabel_See_the_console;
                  Plugin.openDialog(writeToLog,DlgType.ERROR, Messages.PairEditor_10, message);
               }
            }
            else if (map.hasManyToOneMappings() && duplicates.getManyToOneReport().contains("[IsolatedRegion][") ) // $NON-NLS-1$
            {
               if ( writeToLog )
                  logger.warn(map.getWarningAboutDuplicates());
               Plugin.openDialog(writeToLog,DlgType.ERROR, Messages.SourceDestPairEditor_76, Messages.ManyToOneWarningDlg_12);
               return;
            }
            else if (map.hasManyToOneMappings())
            {
               if (Preferences.isNtoOneConnectionPointWarningEnabled() )
               {
                  if ( writeToLog )
                     logger.warn(map.getWarningAboutDuplicates());

                  ManyToOneWarningDlg dlg = new ManyToOneWarningDlg(Plugin.getShell(), SWT.NONE);
                  dlg.dontShowContinueMessage();
                  dlg.setConnectionPointWarning();
                  dlg.open();
                  if ( dlg.getResult() == Window.CANCEL )
                     return; 
                  // Ticking the box turns off only the connection point preference; the principal
                  // one is separate.
                  if ( dlg.disableManyToOneChecking() )
                     Preferences.disableNToOneConnectionPointWarning();
               }
            }
         }
         else
         {
            // Object store, service and any other map type get one warning covering every kind of
            // duplicate.
            String message = Messages.SourceDestPairEditor_77 + " "
                + Messages.SharedLabel_Dup_entries_not_allowed + " " + Messages.SharedLabel_See_the_console;

            Plugin.openDialog(writeToLog,DlgType.WARN, Messages.SourceDestPairEditor_76, message);
         }
      }
   }

   /**
    * Connection point maps get a first refresh, an extended check and a report, and then, like
    * every map, the general refresh, check and report, so they can show dialogs twice.
    */
   private void displayWarningInCaseOfDuplicatesInMap(int mapIndex, boolean writeToLog)
   {
      // Uses the map from the pair by index, which reflects the data just produced by the executed
      // command file once refreshed.
      DataMap map =  pair.getEnvMapBase(mapIndex);

      // if this is a connection point map, we need to do an extended check. 
      if ("ConnectionPoint".equals(map.getMapType()))
      {
         try
         {
            map.refreshData();
            // The first argument is the inverse of writeToLog; the other arguments are fixed for
            // this extended check.
            map.checkForDuplicates(writeToLog ? false:true,false,true, new int[] {3,-1});
         }
         catch (AbortOperationException e)
         {
            // A refresh or check failure is shown with the map's data file path, but the report
            // below still runs on whatever duplicate state the map already holds.
            String message = Messages.PairEditor_8 + map.getDataFilePath();
            Plugin.openDialog(DlgType.ERROR, Messages.PairEditor_3, message);
         }
         // Returning from the report, even after a cancel, does not stop the general check that
         // follows.
         displayWarningInCaseOfDuplicatesInMapPartII(map, writeToLog);   
      }

      // this is the general case and applies to all maps, connection point maps included:
      try
      {
         map.refreshData();
         // The general check uses the same inverted writeToLog flag with a different fixed index
         // array.
         map.checkForDuplicates(writeToLog ? false:true, new int[] {1,2});
      }
      catch (AbortOperationException e)
      {
         String message = Messages.PairEditor_8 + map.getDataFilePath();
         Plugin.openDialog(DlgType.ERROR, Messages.PairEditor_3, message);
      }
      displayWarningInCaseOfDuplicatesInMapPartII(map, writeToLog);
   }

   /**
    * Returns true only if the pair refreshes and both half maps of the given kind get through
    * checkEmptyHalfMap; each failure shows its own error dialog and returns false.
    */
   private boolean checkHalfMaps(int typeNumber)
   {
      try
      {
         // Reloads the pair first; an error here stops the mapping before either half map is
         // looked at.
         pair.refreshData();
      }
      catch (AbortOperationException ex)
      {
         Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS
               .bind(Messages.DeployAction_MapData_2, ex.getMessage()));
         return false;
      };
      
      // typeName only labels the error dialogs below and stays empty for a number outside 0 to 3.
      String typeName = "";
      switch (typeNumber)
      {
      case 0:
         typeName = Messages.DataMapEditor_Object_Store;
         break;
      case 1:
         typeName = Messages.DataMapEditor_Security_Principal;
         break;
      case 2:
         typeName = Messages.DataMapEditor_Service;
         break;
      case 3:
         typeName = Messages.DataMapEditor_Connection_Point;
         break;
      }
      
      // The source half map is checked before the destination; a failure on the source returns
      // before the destination is examined.
      HalfMap halfMap = retrieveHalfMap(pair.getSourceEnvName(), typeNumber);
      try
      {
         checkEmptyHalfMap(halfMap, true);
      }
      catch (AbortOperationException ex)
      {
         // The dialog names the map kind, the side, the environment and the exception message, in
         // that order.
         Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS
               .bind(Messages.DeployAction_MapData_3, new Object[] {
                          typeName,
                          Messages.DataMapEditor_Source, 
                          pair.getSourceEnvName(),
                          ex.getMessage()}));
         return false;
      }
      halfMap = retrieveHalfMap(pair.getDestinationEnvName(), typeNumber);
      try
      {
         checkEmptyHalfMap(halfMap, false);
      }
      catch (AbortOperationException ex)
      {
         Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS
               .bind(Messages.DeployAction_MapData_3, new Object[] {
                          typeName,
                          Messages.DataMapEditor_Destination, 
                          pair.getDestinationEnvName(),
                          ex.getMessage()}));
         return false;
      }

      // Reached when both checks returned normally, including when a half map stayed empty because
      // the user declined retrieval.
      return true;
   }

   private HalfMap retrieveHalfMap(String name, int typeNumber)
   {
      // Finds the environment by name in the deployment tree and returns its half map at the same
      // index used for the data map.
      Environment envs =  Application.deploymentTree.getEnvironment(name);
      HalfMap hms = envs.getEnvDataBase(typeNumber);
      return hms;
   }

   /**
    * Makes sure the half map's data is loaded and, if it is empty, offers to retrieve it; a load
    * failure propagates to checkHalfMaps as AbortOperationException.
    */
   private void checkEmptyHalfMap(HalfMap halfMap, boolean source) throws AbortOperationException
   { 
      boolean empty; 
      String type;

      // in case halfMap is not loaded yet, we will  load it: 
      if (!halfMap.isDataCurrent()) 
      {
         halfMap.loadEnvData();
      }
      
      // now we will get the data - and if it's not there, we will offer the ability to retrieve data first
      if (halfMap instanceof ServiceHalfMap)
      {
         ServiceHalfMap svcHalfMap = (ServiceHalfMap)halfMap;
         empty = svcHalfMap.getServiceData().numberOfServices() <= 0;
         type = Messages.DataMapEditor_Service;
      }
      else
      {
         empty = halfMap.getEnvData().isEmpty();
         // Any half map that is neither object store nor principal is labelled connection point.
         if (halfMap instanceof ObjectStoreHalfMap)
            type = Messages.DataMapEditor_Object_Store;
         else if (halfMap instanceof PrincipalHalfMap)
            type = Messages.DataMapEditor_Security_Principal;
         else
            type = Messages.DataMapEditor_Connection_Point;
      }
      // When empty, the user is asked whether to retrieve the data. On yes, the retrieve action
      // runs, is disposed and the data is reloaded; emptiness is not checked again, and declining
      // also returns normally.
      if (empty)
      {
         // The half map's parent is cast to Environment to show its name in the question.
         Environment env = (Environment) halfMap.getParent();
         String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[]
               {
                       type,
                       source ? Messages.DataMapEditor_Source.trim() : Messages.DataMapEditor_Destination.trim(),
                       env.getText()
               });
         if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data,
               nlsString))
         {
            DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, halfMap);
            action.run();
            action.dispose();
            // Reloads after retrieval so the pair's checks and the later mapping see the newly
            // fetched data.
            halfMap.loadEnvData();
         }
      }

   }
}
