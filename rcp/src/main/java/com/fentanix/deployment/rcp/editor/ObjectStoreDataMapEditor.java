package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ObjectStoreDataMap;
import com.fentanix.deployment.common.ObjectStoreHalfMap;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.common.operations.MapData;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.action.DeployAction_RetrieveData;
import com.fentanix.deployment.rcp.editor.DataMapCellHandler.SharedData;
import com.fentanix.deployment.rcp.model.DeployEditorInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Multi-page editor for mapping source and destination object stores on a
 * <code>SourceDestPair</code> on both the source and destination
 * <code>Environments</code>.
 */
public class ObjectStoreDataMapEditor extends MultiPageEditorPart
         implements DataMapCellHandler.DirtyStateHandler, ITreeNodes
{
   /** The identifier of this editor. */
   public static final String ID = "com.fentanix.deployment.rcp.editor.ObjectStoreDataMapEditor"; //$NON-NLS-1$

   /** The primary tree node for this editor. */
   private ITreeNodeAdapter parentTreeNode = null;
   /** This editor's own tree node. */
   private ITreeNodeAdapter myTreeNode = null;
   
   /** The data model for this editor. */
   private ObjectStoreDataMap model;
   /** The source object store half map. */
   private ObjectStoreHalfMap sourceHalfMap;
   /** The destination object store half map. */
   private ObjectStoreHalfMap destHalfMap;
   /** The array of object store data on the source, used to populate the object store data table. */
   private ArrayList<ArrayList<String>> sourceOSData;
   /** The array of storage policy data on the source. */
   private ArrayList<ArrayList<ArrayList<String>>> sourceSPData;
   /** The array of storage area data on the source. */
   private ArrayList<ArrayList<ArrayList<String>>> sourceSAData;
   /** The array of object store data on the destination, used as a guide to populate the object store data table. */
   private ArrayList<ArrayList<String>> destOSData;
   /** The array of storage policy data on the destination. */
   private ArrayList<ArrayList<ArrayList<String>>> destSPData;
   /** The array of storage area data on the destination. */
   private ArrayList<ArrayList<ArrayList<String>>> destSAData;
   
   /** The array of field names used as column headings for object store data. */
   private ArrayList<String> globalizedOSFieldNames;
   /** The array of field names used as column headings for storage policy data. */
   private ArrayList<String> globalizedSPFieldNames;
   /** The array of field names used as column headings for storage area data. */
   private ArrayList<String> globalizedSAFieldNames;
   
   /** The working copy of source half map object store data used to update the source half map. */
   private ArrayList<ArrayList<String>> srcHMData;
   /** The working copy of source half map storage policy data used to update the source half map. */
   private ArrayList<ArrayList<ArrayList<String>>> srcHMSPData;
   /** The working copy of source half map storage area data used to update the source half map. */
   private ArrayList<ArrayList<ArrayList<String>>> srcHMSAData;
   /** The working copy of dest half map object store data used to update the dest half map. */
   private ArrayList<ArrayList<String>> dstHMData;
   /** The working copy of dest half map storage policy data used to update the dest half map. */
   private ArrayList<ArrayList<ArrayList<String>>> dstHMSPData;
   /** The working copy of dest half map storage area data used to update the dest half map. */
   private ArrayList<ArrayList<ArrayList<String>>> dstHMSAData;
   
   /** A map from source object store IDs to corresponding storage policy data from the source half map. */
   HashMap<String, ArrayList<ArrayList<String>>> sourceOSStoragePolicyMap;
   /** A map from source object store IDs to corresponding storage area data from the source half map. */
   HashMap<String, ArrayList<ArrayList<String>>> sourceOSStorageAreaMap;
   /** A map from dest object store IDs to corresponding storage policy data from the dest half map. */
   HashMap<String, ArrayList<ArrayList<String>>> destOSStoragePolicyMap;
   /** A map from dest object store IDs to corresponding storage area data from the dest half map. */
   HashMap<String, ArrayList<ArrayList<String>>> destOSStorageAreaMap;
   
   /** The SWT table displaying the object store mappings. */
   private Table osTable;
   /** The list of SWT tables displaying the storage policies for each object store. */
   private ArrayList<Table> spTables = null;
   /** The list of SWT tables displaying the storage policy headings for the object store. */
   private ArrayList<Table> spOsTables = null;
   /** The list of SWT tables displaying the storage areas for each object store. */
   private ArrayList<Table> saTables = null;
   /** The list of SWT tables displaying the storage area headings for the object store. */
   private ArrayList<Table> saOsTables = null;

   /** Shared data and resources for the object store table. */
   private DataMapCellHandler.SharedData osSd = new DataMapCellHandler.SharedData();
   /** The list of shared data and resources, one per object store, for each storage policy table. */
   private ArrayList<DataMapCellHandler.SharedData> spSd;
   /** The list of shared data and resources, one per object store, for each storage area table. */
   private ArrayList<DataMapCellHandler.SharedData> saSd;

   /** The dirty state flag. */
   protected boolean dirty = false;

   /** The prefix of resource keys for multi-language UI strings. */
   private static final String OBJECTSTORE_LABEL_PREFIX = "DataMapFieldLabel_ObjectStore_"; //$NON-NLS-1$
   /** The prefix of resource keys for multi-language UI strings. */
   private static final String STORAGEPOLICY_LABEL_PREFIX = "DataMapFieldLabel_StoragePolicy_"; //$NON-NLS-1$
   /** The prefix of resource keys for multi-language UI strings. */
   private static final String STORAGEAREA_LABEL_PREFIX = "DataMapFieldLabel_StorageArea_"; //$NON-NLS-1$

   /** A filename constant for the information icon image. */
   private static final String INFO_ICON = "moreinfo_icon.gif"; //$NON-NLS-1$
   /** A filename constant for the mapped object image. */
   private static final String MAPPED_ICON = "ismapped_icon.gif"; //$NON-NLS-1$
   /** A filename constant for the unmapped object image. */
   private static final String UNMAPPED_ICON = "notmapped_icon.gif"; //$NON-NLS-1$
   /** A filename constant for the automapped object image. */
   private static final String AUTOMAPPED_ICON = "automapped_icon.gif"; //$NON-NLS-1$
   /** A filename constant for the expand icon image. */
   private static final String EXPAND_ICON = "expand_icon.gif"; //$NON-NLS-1$
   /** A filename constant for the contract icon image. */
   private static final String CONTRACT_ICON = "contract_icon.gif"; //$NON-NLS-1$
   
   /** An image for the information icon. */
   private Image infoIconImg;
   /** An image for mapped objects. */
   private Image mappedIconImg;
   /** An image for unmapped objects. */
   private Image unmappedIconImg;
   /** An image for automapped objects. */
   private Image automappedIconImg;
   /** The image for the expand icon. */
   private Image expandIconImg = null;
   /** The image for the contract icon. */
   private Image contractIconImg = null;

   /** A key to store and retrieve the object store number assigned to a table. */
   private static final String OBJECT_STORE_NUMBER = "OSNum"; //$NON-NLS-1$
   /** A key to store and retrieve the object store ID assigned to a table. */
   private static final String OBJECT_STORE_ID = "OSID"; //$NON-NLS-1$
   /** A key to store and retrieve the heading table for each object store table. */
   private static final String HEADING_TABLE = "HdgTbl"; //$NON-NLS-1$
   
   /**
    * Initializes the object store data map editor.
    *
    * @param site  The editor site.
    * @param input  The editor input.
    * @throws PartInitException
    * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
    *      org.eclipse.ui.IEditorInput)
    */
   @Override
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      // Get a reference to the DataMap this editor uses for its data
      DeployEditorInput inp = (DeployEditorInput)input;
      // The input must be a DeployEditorInput whose model is an ObjectStoreDataMap, or this cast
      // fails. All data is loaded here, before createPages reads it.
      model = (ObjectStoreDataMap)inp.getModel();

      // Load the two half maps used to combine data (and status) for editing and display from both source and dest.
      loadMaps();
      
      // Continue normal initialization...
      super.init(site, input);
   }

   /**
    * Indicate whether editor is dirty or not.
    * 
    * @see org.eclipse.ui.part.EditorPart#isDirty()
    */
   public boolean isDirty() 
   {
      return dirty;
   }
   
   /** Update the title to match the map name. */
   void updateTitle() {
      IEditorInput input = getEditorInput();
      setPartName(input.getName());
      setTitleToolTip(input.getToolTipText());
   } 

   /**
    * Loads the source and destination half map data arrays.
    */
   private void loadMaps()
   {
      // Order: bring both half maps up to date, offer retrieval if either is empty, load the map,
      // seed its storage field names, take working copies, then rebuild if stale. On
      // AbortOperationException both object store arrays are left null, and createPages then shows
      // only the information page.
      try
      {
         // Get references to the half maps for Environments on both ends of the Pair
         sourceHalfMap = (ObjectStoreHalfMap)model.retrieveSourceHalfMap();
         destHalfMap = (ObjectStoreHalfMap)model.retrieveDestinationHalfMap();

         // Collect data for the half maps if required
         if (!sourceHalfMap.isDataCurrent())
         {
            sourceHalfMap.loadEnvData();
         }
         if (!destHalfMap.isDataCurrent())
         {
            destHalfMap.loadEnvData();
         }

         // Collect half map data from the environment if not already retrieved
         if(sourceHalfMap.getEnvData().isEmpty())
         {
            // An empty half map means no environment data was gathered. If the user declines, the
            // half map stays empty and loading continues.
            Environment env = (Environment)sourceHalfMap.getParent();
            String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[] { Messages.DataMapEditor_Object_Store, Messages.DataMapEditor_Source.trim(), env.getText() });
            if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data, nlsString))
            {
               // Execute the "Retrieve Data" action to perform the environment data gathering.
               IWorkbenchWindow window = getSite().getWorkbenchWindow();
               // The half map is reloaded after the action so data gathered by it is picked up.
               DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, sourceHalfMap);
               action.run();
               action.dispose();

               // Try reloading the half map data.
               sourceHalfMap.loadEnvData();
            }
         }
         if(destHalfMap.getEnvData().isEmpty())
         {
            // This is the same check for the destination side.
            Environment env = (Environment)destHalfMap.getParent();
            String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[] { Messages.DataMapEditor_Object_Store, Messages.DataMapEditor_Destination.trim(), env.getText() });
            if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data, nlsString))
            {
               // Execute the "Retrieve Data" action to perform the environment data gathering.
               IWorkbenchWindow window = getSite().getWorkbenchWindow();
               DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, destHalfMap);
               action.run();
               action.dispose();

               // Try reloading the half map data.
               destHalfMap.loadEnvData();
            }
         }
         
         // Now create the sourceData and destData arrays for the map.
         if (!model.isDataCurrent())
         {
            // The map is loaded after both half maps.
            model.loadEnvData();
         }
         
         // Initialize storage policy and storage area sections of the map if not already populated.
         if (model.getStoragePolicyFieldNames().size() == 0)
         {
            // Storage policy names are seeded only from the source half map, and only when the map
            // has none yet.
            if (sourceHalfMap.getStoragePolicyFieldNames().size() > 0)
            {
               model.setStoragePolicyDataFromHalfMap(sourceHalfMap);
            }
         }
         if (model.getStorageAreaFieldNames().size() == 0)
         {
            if (sourceHalfMap.getStorageAreaFieldNames().size() > 0)
            {
               model.setStorageAreaDataFromHalfMap(sourceHalfMap);
            }
         }

         // Create the maps array lists.
         sourceOSData = model.createWorkingCopyOfSourceData();
         // These working copies are what the tables show and what doSave writes back.
         destOSData = model.createWorkingCopyOfDestData();
         
         // If either source or dest half map data is more recent than ours, then refresh data for the pair (mainly for the half maps).
         Date srcDate = sourceHalfMap.getFileLastModified();
         Date destDate = destHalfMap.getFileLastModified();
         // The map is rebuilt when either copy is empty or its file is older than either half map
         // file, e.g. a half map saved after the map was last written.
         Date mapDate = model.getFileLastModified();
         if ((sourceOSData.isEmpty()) || (destOSData.isEmpty())
                  || (mapDate.before(srcDate)) || (mapDate.before(destDate)))
         {
            // Clear any current source and destination data from the parent source-destination pair.
            SourceDestPair pair = (SourceDestPair)model.getParent();
            // Pair data is cleared before the map is rebuilt.
            pair.refreshData();

            // Reload the maps from the map data operation
            SourceDestPairList pairs = (SourceDestPairList)pair.getParent();
            DeploymentTree tree = (DeploymentTree)pairs.getParent();
            MapData mapData = new MapData(pair.getText(), model.getMapType(), "",  //$NON-NLS-1$
                  tree.getDeploymentTreePath());
            mapData.performOperation(null, null, null, null, new String[] { "" }); //$NON-NLS-1$
            Status status = mapData.getStatus();
            // A failed rebuild is reported, but the reload below still runs and the editor shows
            // whatever the map now holds.
            if (status.getOpStatus() != IEnums.OpStatus.COMPLETED_SUCCESSFULLY)
            {
               // The MapData operation did not complete successfully, so display error.
               String title = NLS.bind(Messages.SharedLabel_Create_Object_Store_Data_Map, pair);
               String message = NLS.bind(Messages.SourceDestPairEditor_49, status.getFailCount());
               message = message + "\n\n" + status.getOpMessage(); //$NON-NLS-1$
               Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
            }
            // Refresh our source and destination data with current data
            model.loadEnvData();
            sourceOSData = model.createWorkingCopyOfSourceData();
            destOSData = model.createWorkingCopyOfDestData();
         }
      }
      catch(AbortOperationException ex)
      {
         // Null arrays route createPages to the information page.
         sourceOSData = null;
         destOSData = null;
         Plugin.openDialog(Plugin.DlgType.ERROR,
               Messages.SharedLabel_Deployment_Manager,
               Messages.DataMapEditor_0 + ex.getMessage());
      }
   }

   /**
    * Creates the pages for the multi-page editor.
    */
   @Override
   protected void createPages()
   {      
      Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(getContainer(), 
            "com.fentanix.deployment.rcp.environment_data_editor"); //$NON-NLS-1$

      // The images must exist before any table is filled, since rows and shared data take them
      // from the fields.
      retrieveImages();
      updateTitle();
      Composite parent = getContainer();
      // Missing or empty object store data on either side leaves only the information page.
      if (sourceOSData == null || destOSData == null ||
            sourceOSData.isEmpty() || destOSData.isEmpty())
      {
         createInformationPage();
         // Hide the tab header...
         Control[] tabs = parent.getTabList();
         // With the single information page, a CTabFolder tab strip is collapsed to zero height.
         Composite tab = tabs[0].getParent();
         if (tab instanceof CTabFolder)
         {
            ((CTabFolder)tab).setTabHeight(0);
         }
         
      }
      else
      {
         // This must come before the object store page, which reads srcHMData and dstHMData, and
         // before the storage pages, which read the per-object-store maps.
         loadHalfMapData();

         Composite top = new Composite(parent, SWT.NONE);
         ArrayList<String> osFieldNames = model.getFieldNames();
         // Must come before createObjectStorePage: the headers and the hover listener use these
         // names, and it sets the label columns in osSd.
         globalizedOSFieldNames = getGlobalizedFieldNames(OBJECTSTORE_LABEL_PREFIX, osFieldNames, osSd);
         // Create the object store table
         createObjectStorePage(top, false);
         int index = addPage(top);
         setPageText(index, Messages.SharedLabel_OSMapTab_Object_Stores);

         // Create the storage policy table if at least one storage policy exists in the source data.
         ArrayList<String> spFieldNames = model.getStoragePolicyFieldNames();
         if (!spFieldNames.isEmpty())
         {
            top = new Composite(parent, SWT.NONE);
            sourceSPData = model.createWorkingCopyOfSourceStoragePolicyData();
            destSPData = model.createWorkingCopyOfDestStoragePolicyData();
            // spSd starts with one entry so the label columns have somewhere to go.
            // createStoragePage reuses it for the first object store and appends one per further
            // object store.
            spSd = new ArrayList<DataMapCellHandler.SharedData>(sourceOSData.size());
            spSd.add(new DataMapCellHandler.SharedData());
            spOsTables = new ArrayList<Table>(sourceOSData.size() + 1);
            // With the object store table in slot 0, per-object-store heading tables start at
            // index 1, aligned with spTables.
            spOsTables.add(osTable); // First one comes from object store data
            // createStoragePage later resets every entry's label columns to the last column pair.
            globalizedSPFieldNames = getGlobalizedFieldNames(STORAGEPOLICY_LABEL_PREFIX, spFieldNames, spSd.get(0));
            // Create the storage policy table.
            spTables = createStoragePage(top, sourceSPData, destSPData, globalizedSPFieldNames, spSd, true);
            index = addPage(top);
            setPageText(index, Messages.SharedLabel_OSMapTab_Storage_Policies);
         }
         
         // Create the storage area table if at least one storage area exists in the source data.
         ArrayList<String> saFieldNames = model.getStorageAreaFieldNames();
         if (!saFieldNames.isEmpty())
         {
            top = new Composite(parent, SWT.NONE);
            sourceSAData = model.createWorkingCopyOfSourceStorageAreaData();
            destSAData = model.createWorkingCopyOfDestStorageAreaData();
            // Same layout as the storage policy lists: one shared data entry to start, and slot 0
            // of saOsTables is the object store table.
            saSd = new ArrayList<DataMapCellHandler.SharedData>(sourceOSData.size());
            saSd.add(new DataMapCellHandler.SharedData());
            saOsTables = new ArrayList<Table>(sourceOSData.size() + 1);
            saOsTables.add(osTable); // First one comes from object store data
            globalizedSAFieldNames = getGlobalizedFieldNames(STORAGEAREA_LABEL_PREFIX, saFieldNames, saSd.get(0));
            // Create the storage area table.
            saTables = createStoragePage(top, sourceSAData, destSAData, globalizedSAFieldNames, saSd, false);
            index = addPage(top);
            setPageText(index, Messages.SharedLabel_OSMapTab_Storage_Areas);
         }
         
      }
   }
   
   /**
    * Creates an SWT label indicating that no data is available to be mapped.
    */
   private Composite createInformationPage()
   {
      // The fixed offsets give a label 10 px from the top left, 13 px high and 282 px wide.
      Composite container = new Composite(getContainer(), SWT.NONE);
      container.setLayout(new FormLayout());
      Label thereIsNoLabel = new Label(container, SWT.NONE);
      FormData fd_thereIsNoLabel = new FormData();
      fd_thereIsNoLabel.bottom = new FormAttachment(0, 23);
      fd_thereIsNoLabel.top = new FormAttachment(0, 10);
      fd_thereIsNoLabel.right = new FormAttachment(0, 292);
      fd_thereIsNoLabel.left = new FormAttachment(0, 10);
      thereIsNoLabel.setLayoutData(fd_thereIsNoLabel);
      thereIsNoLabel.setText(Messages.SharedLabel_No_data);

      int index = addPage(container);
      setPageText(index, Messages.HalfMapEditor_1);
      return container;
   }

   /**
    * Creates the object store data table.
    * 
    * @param top  The composite in which to place the object store data table.
    * @param refresh  The refresh flag, which when set indicates that the table should be updated 
    *       rather than using a pre-populated object store table.
    */
   private void createObjectStorePage(Composite top, boolean refresh)
   {
      // Get source and dest sorted and unsorted labels, names, and ids
      getHalfMapData(osSd, srcHMData, dstHMData);
      // Object stores map one source to one destination; the storage tables set this to true.
      osSd.nToOneSupported = false;
      osSd.infoIconImg = infoIconImg;
      osSd.mappedIconImg = mappedIconImg;
      osSd.unmappedIconImg = unmappedIconImg;
      osSd.automappedIconImg = automappedIconImg;
      // The name is at index 2 and the UID at index 1 of each row.
      osSd.sourceNameField = 2;
      osSd.destNameField = 2;
      // Built from the parallel rows: destination UID to the source rows mapped to it.
      osSd.mappedDestIds = getMappedDestIds(sourceOSData, destOSData);
      
      // The first two are the info button column and the map status column
      int numColumns = (2 * model.getFieldNames().size());

      TableColumn[] tableCols;
      // With refresh set, the existing osTable and its columns are reused and only rows are added.
      if (!refresh)
      {
         top.setLayout(new FormLayout());
   
         osTable = new Table(top, SWT.MULTI | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
         // One TableEditor per table, held in osSd so clearSharedDataResources can dispose it.
         osSd.editor = new TableEditor(osTable);
         osSd.editor.horizontalAlignment = SWT.LEFT;
         osSd.editor.grabHorizontal = true;
         FormData fd_table = new FormData();
         fd_table.bottom = new FormAttachment(100, -10);
         fd_table.right = new FormAttachment(100, -10);
         fd_table.top = new FormAttachment(0, 10);
         fd_table.left = new FormAttachment(0, 10);
         osTable.setLayoutData(fd_table);
         osTable.setLinesVisible(true);
         osTable.setHeaderVisible(true);
   
         tableCols = new TableColumn[numColumns];
   
         // Create a mouse listener and register it with the table.
         // The listener and its handlers will perform mapping operations on the table.
         MapMouseAdapter mouseListener = new ObjectStoreMapMouseAdapter(this, osSd, osTable);
         osTable.addMouseListener(mouseListener);
         
         // Set the tool tip text for the table to be updated dynamically based on mouse position
         osTable.setToolTipText(""); //$NON-NLS-1$
         // Create a hover listener for handling the events that will hide/show   
         // the appropriate tool tip.
         MapInfoHoverListener hoverListener = new MapInfoHoverListener(osTable, globalizedOSFieldNames);
         // Register the listener once for each event type it handles.
         osTable.addListener(SWT.Dispose, hoverListener);
         osTable.addListener(SWT.KeyDown, hoverListener);
         osTable.addListener(SWT.MouseMove, hoverListener);
         osTable.addListener(SWT.MouseHover, hoverListener);
   
         // Create a sort listener to be used on the columns in the table.
         ColumnSortHandler sortListener = new ColumnSortHandler(osTable, osSd);
   
         // Create the empty standard columns used for the layout
         tableCols[0] = new TableColumn(osTable, SWT.CENTER);
         // Column 0 holds the info icon. Column 1 holds the status icon and hidden status text,
         // and is the only fixed column that sorts.
         tableCols[0].setWidth(25);
         tableCols[0].setMoveable(false);
         tableCols[0].setResizable(true);
         // The second column is sortable.
         tableCols[1] = new TableColumn(osTable, SWT.CENTER);
         tableCols[1].setWidth(18);
         tableCols[1].addListener(SWT.Selection, sortListener);
         tableCols[1].setMoveable(false);
         tableCols[1].setResizable(true);
   
         // Initialize the column headers for each Field
         // This loop starts the iteration at the 3rd element
         // The field names are already globalized by getGlobalizedFieldNames.
         Iterator<String> iter = globalizedOSFieldNames.iterator();
         // The first field name has no column pair. Its two slots hold the info column (0) and the
         // status column (1). Example: 4 field names give 8 columns, with fields 1 to 3 in the
         // pairs 2/3, 4/5 and 6/7, source first.
         if (iter.hasNext()) {
            iter.next(); // Always skip UID
         }
         // Source values go to even indices and destination values to odd ones.
         int idx = 2;
         while (iter.hasNext())
         {
            String fieldName = iter.next();
            tableCols[idx] = new TableColumn(osTable, SWT.NONE);
            tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_11, fieldName));
            tableCols[idx].setWidth(200);
            tableCols[idx].setMoveable(true); // The columns are movable (but not the left two)
            tableCols[idx].addListener(SWT.Selection, sortListener);
            idx++;
            tableCols[idx] = new TableColumn(osTable, SWT.NONE);
            tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_12, fieldName));
            tableCols[idx].setWidth(200);
            tableCols[idx].setMoveable(true); // The columns are movable (but not the left two)
            tableCols[idx].addListener(SWT.Selection, sortListener);
            idx++;
         }      
         if (numColumns > 4)
         {
            osTable.setSortDirection(SWT.UP);
            osTable.setSortColumn(tableCols[4]);
         }
      }
      // Fill the table with data and resize the columns to match the width of the table items and headers.
      osSd.tableSrcIdIndex = addDataToTable(osTable, sourceOSData, destOSData);
      // Columns 0 and 1 keep their fixed widths.
      for (int i = 2; i < numColumns; i++)
      {
         resizeColumnToContent(osTable, i);
      }
   }

   /**
    * Globalizes the resource keys and returns the globalized string representation of the specified type
    * (e.g., "Object Store").
    * 
    * @param labelPrefix  The prefix to locate the desired resource entry.
    * @param fieldNames  The array of field names.
    * @param sd  The shared data for the table.
    * @return The globalized field names.
    */
   private ArrayList<String> getGlobalizedFieldNames(String labelPrefix,
            ArrayList<String> fieldNames, SharedData sd)
   {
      // Note the Label column needs the columns numbers to know what data it is attached to
      ArrayList<String> globalizedFieldNames = new ArrayList<String>(fieldNames.size());
      // Field j fills columns 2j and 2j+1. Field 0 has no column of its own, and the pairs start
      // at column 2. Example: "Label" at j = 3 gives source column 6 and destination column 7.
      for (int j = 0; j < fieldNames.size(); j++)
      {
         String originalName = fieldNames.get(j);
         globalizedFieldNames.add(Messages.getString(labelPrefix + originalName, originalName));
         // The untranslated name is matched, so the label column is found in any language. If no
         // field is named "Label", the label columns of sd stay as they were. If several fields
         // are, the last one wins.
         if ("Label".equals(originalName)) //$NON-NLS-1$
         {
            sd.sourceLabelColumn = 2 * j;
            sd.destLabelColumn = sd.sourceLabelColumn + 1;
         }
      }
      return globalizedFieldNames;
   }
   
   /**
    * Creates a storage (storage policy or storage area) data table.
    * 
    * @param top  The top-level composite that will contain the storage data table.
    * @param sourceStorageData  The array of source data.
    * @param destStorageData  The array of destination data.
    * @param fieldNames  The array of storage field names.
    * @param sdArray  The array of shared resources data, one for each object store table.
    * @param isStoragePolicy  The boolean indicating the table type to create:
    *       <tt>true</tt> for storage policies, <tt>false</tt> for storage areas.
    * @return The <tt>ArrayList</tt> of tables, starting with the heading table.
    */
   private ArrayList<Table> createStoragePage(Composite top,
            ArrayList<ArrayList<ArrayList<String>>> sourceStorageData,
            ArrayList<ArrayList<ArrayList<String>>> destStorageData,
            ArrayList<String> fieldNames, ArrayList<SharedData> sdArray, 
            boolean isStoragePolicy)
   {
      // The page holds a main heading table followed, for each object store, by a
      // one-row heading table (expand-contract icon, object store names and count)
      // and the storage information table for that object store.
      final Color background = top.getBackground();
      // List of tables: top table is the heading, the rest are for the storage information.
      final ArrayList<Table> tables = new ArrayList<Table>(sourceStorageData.size() + 1); 
      
      // List of heading tables, one for each Object Store.
      final ArrayList<Table> headingTables = new ArrayList<Table>(sourceStorageData.size() + 1); 

      // Add layout stuff (See createObjectStorePage above for object store table).
      top.setLayout(new FormLayout());
      //
      // Create the expand-all and contract-all sections
      //
      Button expandAllButton = new Button(top, SWT.PUSH);
      expandAllButton.setText(Messages.DataMapEditor_6);
      // Create the expand handler and register listener for the button.
      expandAllButton.addListener(SWT.Selection, new ExpandHandler(tables, headingTables, true, expandIconImg, contractIconImg));
      FormData formData = new FormData();
      formData.top = new FormAttachment(0, 15);
      formData.left = new FormAttachment(0, 15);
      expandAllButton.setLayoutData(formData);
      
      Button closeAllButton = new Button(top, SWT.PUSH);
      closeAllButton.setText(Messages.DataMapEditor_8);
      // Create an expand handler for all tables (vs. just one specific table).
      // Set to 'false', it contracts all tables.
      // Hold on to it to contract all tables once the page is built.
      ExpandHandler closeAllHandler = new ExpandHandler(tables, headingTables, false, expandIconImg, contractIconImg);
      closeAllButton.addListener(SWT.Selection, closeAllHandler);
      formData = new FormData();
      formData.left = new FormAttachment(expandAllButton, 10, SWT.RIGHT);
      formData.top = new FormAttachment(expandAllButton, 0, SWT.TOP);
      closeAllButton.setLayoutData(formData);
      
      //
      // Create the heading section of the list of Object Stores
      //
      // Create a scroll container for the main heading.
      final ScrolledComposite headingScrollContainer = new ScrolledComposite(top, SWT.NO_SCROLL);
      formData = new FormData();
      formData.top = new FormAttachment(expandAllButton, 10, SWT.BOTTOM);
      formData.left = new FormAttachment(0, 10);
      formData.right = new FormAttachment(100, -10);
      headingScrollContainer.setLayoutData(formData);

      FormLayout formLayout = new FormLayout();
      formLayout.marginBottom = 0;
      headingScrollContainer.setLayout(formLayout);
      headingScrollContainer.setExpandHorizontal(true);
      headingScrollContainer.setExpandVertical(true);
      headingScrollContainer.setMinSize(0, 0);

      // Create a scroll area for the main heading.
      final Composite headingScrollArea = new Composite(headingScrollContainer, SWT.NONE);
      formData = new FormData();
      formData.top = new FormAttachment(0, 0);
      formData.left = new FormAttachment(0, 0);
      formData.right = new FormAttachment(100, 0);
      headingScrollArea.setLayoutData(formData);

      GridLayout gridLayout = new GridLayout(1, true);
      gridLayout.marginBottom = 0;
      headingScrollArea.setLayout(gridLayout);
      
      headingScrollContainer.setContent(headingScrollArea);
      
      // Create a table for the main heading
      final Table headingTable = new Table(headingScrollArea,
            SWT.SINGLE | SWT.NO_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
      // The main heading table is tables[0]; storage tables follow at index osNum + 1.
      tables.add(headingTable);

      GridData gridData = new GridData();
      gridData.horizontalAlignment = SWT.FILL;
      gridData.grabExcessHorizontalSpace = true;
      headingTable.setLayoutData(gridData);
      headingTable.setLinesVisible(true);
      headingTable.setHeaderVisible(true);
   
      // This uses the same layout as the object store table: two columns per field, with the first
      // field's pair used by the info and status columns.
      int numColumns = (2 * fieldNames.size());
      TableColumn[] tableCols = new TableColumn[numColumns];
   
      // Create the empty standard columns used for the layout in the heading
      tableCols[0] = new TableColumn(headingTable, SWT.CENTER);
      tableCols[0].setWidth(25);
      tableCols[0].setMoveable(false);
      tableCols[0].setResizable(true);
      tableCols[1] = new TableColumn(headingTable, SWT.CENTER);
      tableCols[1].setWidth(18);
      tableCols[1].setMoveable(false);
      tableCols[1].setResizable(true);
   
      // Initialize the column headers for each Field
      // This loop starts the iteration at the 3rd element
      // The field names are already globalized by getGlobalizedFieldNames.
      Iterator<String> iter = fieldNames.iterator();
      if (iter.hasNext())
      {
         iter.next(); // Always skip UID
      }
      int idx = 2;
      while (iter.hasNext())
      {
         String fieldName = iter.next();
         tableCols[idx] = new TableColumn(headingTable, SWT.NONE);
         tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_11, fieldName));
         tableCols[idx].setWidth(200);
         tableCols[idx].setMoveable(true); // The columns are movable (but not the left two)
         idx++;
         tableCols[idx] = new TableColumn(headingTable, SWT.NONE);
         tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_12, fieldName));
         tableCols[idx].setWidth(200);
         tableCols[idx].setMoveable(true); // The columns are movable (but not the left two)
         idx++;
      }      
      // Add data to the heading table, but not contents. 
      // This applies the same column order as the data tables.
      addDataToTable(headingTable, new ArrayList<ArrayList<String>>(0), new ArrayList<ArrayList<String>>(0));

      //
      // Create the scroll container for the list of Object Stores and storage info.
      //
      final ScrolledComposite scrollContainer = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL);
      formData = new FormData();
      formData.top = new FormAttachment(headingScrollContainer, 0, SWT.BOTTOM);
      formData.left = new FormAttachment(0, 10);
      formData.right = new FormAttachment(100, -10);
      formData.bottom = new FormAttachment(100, -10);
      scrollContainer.setLayoutData(formData);

      formLayout = new FormLayout();
      formLayout.marginTop = 0;
      scrollContainer.setLayout(new FormLayout());
      scrollContainer.setExpandHorizontal(true);
      scrollContainer.setExpandVertical(true);
      scrollContainer.getHorizontalBar().setEnabled(true);
      scrollContainer.getVerticalBar().setEnabled(true);
      
      // Create a scroll area for the Object Stores and storage info.
      final Composite scrollArea = new Composite(scrollContainer, SWT.NONE);
      formData = new FormData();
      formData.right = new FormAttachment(100, 0);
      formData.bottom = new FormAttachment(100, 0);
      scrollArea.setLayoutData(formData);

      gridLayout = new GridLayout(1, true);
      gridLayout.marginTop = 0;
      scrollArea.setLayout(gridLayout);
      
      scrollContainer.setContent(scrollArea);

      // Hook the horizontal scroll bar to automatically scroll the heading table over to match the tables below.
      scrollContainer.getHorizontalBar().addListener(SWT.Selection, new ScrollSelectionHandler(scrollArea, false, headingTable));

      //
      // Create the list of Object Stores and storage info (one table for each Object Store).
      //
      for (int osNum = 0; osNum < sourceStorageData.size(); osNum++)
      {
         // Create the expand-contract icon table (one icon) and its table heading  
         // (object store names and storage count)
         Table osTable = new Table(scrollArea, SWT.SINGLE | SWT.NO_SCROLL | SWT.HIDE_SELECTION);
         // Add to the list of heading tables for later expand/contract.
         headingTables.add(osTable);
         // Store the object store number.
         osTable.setData(Integer.valueOf(osNum));
         // This local osTable is the per-object-store heading row and hides the osTable field
         // within the loop.
         osTable.setLinesVisible(false);
         osTable.setHeaderVisible(false);
         osTable.setBackground(background);

         // The four columns are the expand icon, a caption, the object store names and the storage
         // count.
         int osCols = 4;
         tableCols = new TableColumn[osCols];
         // Create the empty standard columns used for the layout
         for (int i = 0; i < osCols; i++)
         {
            tableCols[i] = new TableColumn(osTable, SWT.NONE);
            tableCols[i].setWidth(100);
            tableCols[i].setMoveable(false);
         }

         // Create the table item to hold the contract icon and text.
         TableItem item = new TableItem(osTable, SWT.NONE);
         item.setImage(0, contractIconImg);
         // Narrow the icon column from 100 to 20.
         osTable.getColumn(0).setWidth(20);
         
         // Source rows, destination rows and sourceStorageData share the index osNum, so all three
         // must be parallel.
         ArrayList<String> sData = sourceOSData.get(osNum);
         ArrayList<String> dData = destOSData.get(osNum);
         item.setText(1, Messages.DataMapEditor_14);
         // A destination UID of "###" means the object store is unmapped, so only the source name
         // is shown.
         if("###".equals(dData.get(1)))
         {
            item.setText(2, NLS.bind(Messages.DataMapEditor_16, sData.get(2)));
         }
         else
         {
            item.setText(2, NLS.bind(Messages.DataMapEditor_18, sData.get(2), dData.get(2)));
         }
         item.setText(3, NLS.bind(isStoragePolicy ? Messages.DataMapEditor_20 : Messages.DataMapEditor_22,
                  sourceStorageData.get(osNum).size()));
         
         // Column 0 is skipped so the icon column keeps its 20 px width.
         for(int i = 1; i < osTable.getColumnCount(); i++)
         {
            osTable.getColumn(i).pack();
         }
         
         // Create a storage information table, one for each Object Store.
         Table table = new Table(scrollArea,
               SWT.SINGLE | SWT.NO_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
         // Store the object store number and id for saving and sorting
         table.setData(OBJECT_STORE_NUMBER, Integer.valueOf(osNum));
         // OBJECT_STORE_ID, the source UID, lets sortTables find this table after a sort.
         // OBJECT_STORE_NUMBER records the object store's original slot.
         table.setData(OBJECT_STORE_ID, sData.get(1));
         // Store the corresponding heading table on the table object.
         table.setData(HEADING_TABLE, osTable);
         // Add the storage info table to the collection of tables.
         tables.add(table);
         // Add the expand icon listener to the expand/contract icon table item.
         // When expanded the storage information table will be displayed for this Object Store.
         ExpandHandler expHandler = new ExpandHandler(table, osTable, expandIconImg, contractIconImg);
         // Presses anywhere on the heading row reach the handler, but it only toggles on the icon
         // cell.
         osTable.addListener(SWT.MouseDown, expHandler);

         gridData = new GridData(SWT.DEFAULT, SWT.DEFAULT);
         gridData.horizontalAlignment = SWT.FILL;
         gridData.grabExcessHorizontalSpace = true;
         table.setLayoutData(gridData);
         table.setLinesVisible(true);
         // Storage tables hide their own headers; the main heading table supplies them.
         table.setHeaderVisible(false);
      
      
         tableCols = new TableColumn[numColumns];
         // Create the empty standard columns used for the layout
         tableCols[0] = new TableColumn(table, SWT.CENTER);
         tableCols[0].setWidth(25);
         tableCols[0].setMoveable(false);
         tableCols[0].setResizable(true);
         tableCols[1] = new TableColumn(table, SWT.CENTER);
         tableCols[1].setWidth(18);
         tableCols[1].setMoveable(false);
         tableCols[1].setResizable(true);

         // Create the field columns
         // This loop starts the iteration at the 3rd element
         for (int i = 2; i < numColumns; i++)
         {
            tableCols[i] = new TableColumn(table, SWT.NONE);
            tableCols[i].setWidth(200);
            tableCols[i].setMoveable(true); // The columns are movable (but not the left two)
         }

         DataMapCellHandler.SharedData sd;
         // sdArray arrives holding one entry. Slot 0 is reused and the rest are appended, so
         // sdArray[osNum] belongs to tables[osNum + 1].
         if (osNum == 0)
         {
            // Use the shared data already created for the first table.
            sd = sdArray.get(osNum);
         }
         else
         {
            sd = new DataMapCellHandler.SharedData();
            sdArray.add(sd);
         }
         
         // Note the Label column needs the columns numbers to know what data it is attached to
         sd.nToOneSupported = true;
         // The UID is at index 1 and the name at index 2 on both sides. getDestRow reads
         // destNameField and destUidField from source rows, which works only while they equal the
         // source indices.
         sd.sourceUidField = 1;
         sd.destUidField = 1;
         sd.sourceNameField = 2;
         sd.destNameField = 2;
         // The label is the last column pair. Example: 8 columns give 6 and 7.
         sd.sourceLabelColumn = table.getColumnCount() - 2;
         sd.destLabelColumn = table.getColumnCount() - 1;

         sd.infoIconImg = infoIconImg;
         sd.mappedIconImg = mappedIconImg;
         sd.unmappedIconImg = unmappedIconImg;
         sd.automappedIconImg = automappedIconImg;
         sd.mappedDestIds = getMappedDestIds(sourceStorageData.get(osNum), destStorageData.get(osNum));
         
         // Get source and dest sorted and unsorted labels, names, and ids
         // from either the storage policy or storage area.
         String srcOSID = sourceOSData.get(osNum).get(1);
         String destOSID = destOSData.get(osNum).get(1);
         if (isStoragePolicy)
         {
            getSourceHalfMapData(sd, sourceOSStoragePolicyMap.get(srcOSID));
            getDestHalfMapData(sd, destOSStoragePolicyMap.get(destOSID));
            // Heading rows are appended in osNum order, after the object store table in slot 0.
            spOsTables.add(osTable);
         }
         else
         {
            getSourceHalfMapData(sd, sourceOSStorageAreaMap.get(srcOSID));
            getDestHalfMapData(sd, destOSStorageAreaMap.get(destOSID));
            saOsTables.add(osTable);
         }
         
         // Create a mouse listener and register it with the table.
         // The listener and its handlers will perform mapping operations on the table.
         MapMouseAdapter mouseListener = new StorageMapMouseAdapter(this, sd, table, tables);
         table.addMouseListener(mouseListener);
         
         // Set the tool tip text for the table to be updated dynamically based on mouse position
         table.setToolTipText(""); //$NON-NLS-1$
         // Create a hover listener for handling the events that will hide/show   
         // the appropriate tool tip.
         MapInfoHoverListener hoverListener = new MapInfoHoverListener(table, fieldNames);
         // Register the listener once for each event type it handles.
         table.addListener(SWT.Dispose, hoverListener);
         table.addListener(SWT.KeyDown, hoverListener);
         table.addListener(SWT.MouseMove, hoverListener);
         table.addListener(SWT.MouseHover, hoverListener);
      
         // Add data and create the mapping and mapped dest id indices
         sd.tableSrcIdIndex = addDataToTable(table, sourceStorageData.get(osNum), destStorageData.get(osNum));
      }

      // Resize all columns in all Object Stores to match the size of the
      // longest text.
      // Need to do this separately from adding the table data
      // so that the width calculations for each already filled column
      // include all text from each table within each column.
      resizeColumnsToContent(tables);

      // Create the sort, move, and resize column handlers.
      // They will be applied to all tables.
      // The column header in the main heading acts as the master for all.
      ColumnSortHandler sortListener = new ColumnSortHandler(tables, sdArray);
      ColumnMoveHandler moveListener = new ColumnMoveHandler(tables);
      ColumnResizeHandler resizeListener = new ColumnResizeHandler(tables);
      // Column 1 only sorts; it gets no move or resize listener.
      headingTable.getColumn(1).addListener(SWT.Selection, sortListener);
      for(int i = 2; i < headingTable.getColumnCount(); i++)
      {
         TableColumn col = headingTable.getColumn(i);
         col.addListener(SWT.Selection, sortListener);
         col.addListener(SWT.Move, moveListener);
         col.addListener(SWT.Resize, resizeListener);
      }

      Point headingSize = headingScrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      Point scrollSize = scrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      // The width covers the wider of heading and body, so horizontal scrolling reaches every
      // heading column.
      scrollContainer.setMinSize(Math.max(headingSize.x, scrollSize.x), scrollSize.y);
      
      // Contract all the expand contract tables.
      Event event = new Event();
      // The all-tables handler reads nothing from the event, so a synthetic event is enough. Every
      // storage table starts contracted.
      event.widget = closeAllButton;
      event.type = SWT.KeyUp;
      closeAllHandler.handleEvent(event);
      
      return tables;
   }
   

   /**
    * Resets the minimum horizontal scroll-width for a horizontal-only scrolled table.
    * 
    * @param table  The main heading table or storage (SP or SA) table.
    * @param minScrollWidth  The new minimum scroll width.
    * @return The new minimum scroll width.
    */
   private int resetScrollArea(Table table, int minScrollWidth)
   {
      // Returns the running maximum, so across tables the minimum width never shrinks. Example:
      // areas of 800 and 650 px leave 800.
      table.setRedraw(true);
      table.pack(true);
      
      // This works for both heading and storage tables, since each sits in a composite whose
      // parent is a ScrolledComposite.
      Composite scrollArea = table.getParent();
      scrollArea.layout(new Control[] {table}, SWT.ALL | SWT.DEFER);
      ScrolledComposite scrollContainer = (ScrolledComposite) scrollArea.getParent();
      Point size = scrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      minScrollWidth = Math.max(size.x, minScrollWidth);
      scrollContainer.setMinWidth(minScrollWidth);
      return minScrollWidth;
   }

   /**
    * Re-sizes a column in a table to fit the width of the text displayed for all rows in that column.
    * 
    * @param table  The table containing the column to re-size.
    * @param column
    */
   private void resizeColumnToContent(Table table, int column)
   {
      ArrayList<Table> tables = new ArrayList<Table>();
      tables.add(table);
      resizeColumnToContent(tables, column);
   }

   /**
    * Re-sizes all mapping columns in a table to fit the width of the
    * text displayed for all rows in that column.
    * 
    * @param table  The table containing the column to re-size.
    * @param numColumns
    */
   private void resizeColumnsToContent(Table table, int numColumns)
   {
      ArrayList<Table> tables = new ArrayList<Table>();
      tables.add(table);

      for (int i = 2; i < numColumns; i++)
      {
         resizeColumnToContent(tables, i);
      }
   }
   
   /**
    * Re-sizes all mapping columns in a list of tables to fit the width of the
    * text displayed for all rows in that column.
    * 
    * @param tables  The tables containing the columns to re-size.
    */
   private void resizeColumnsToContent(ArrayList<Table> tables)
   {
      // The first table sets the column count; every other table must have at least as many
      // columns.
      int numColumns = tables.get(0).getColumnCount();

      for (int i = 2; i < numColumns; i++)
      {
         resizeColumnToContent(tables, i);
      }
   }
   
   /**
    * Re-sizes a column in a table to fit the width of the text displayed for all rows in that column.
    * 
    * @param tables  The list of table containing the column to re-size.
    * @param column
    */
   private void resizeColumnToContent(ArrayList<Table> tables, int column)
   {
      Table firstTable = tables.get(0);
      // The GC is only used for measuring text and is disposed at the end.
      GC gc = new GC(firstTable.getDisplay().getShells()[0]);
      gc.setFont(firstTable.getFont());
      // The header is measured from the first table only. The header gets 42 px of padding and
      // each cell 12 px. Example: a 100 px header and a 150 px widest cell give max(142, 162) =
      // 162, and no column is narrower than 42.
      String columnHeader = firstTable.getColumn(column).getText();
      // Extra padding is added to the measured text widths.
      int width = gc.stringExtent(columnHeader).x + 42;
      for (Table table : tables) {
         // Resize the column heading to match the widest text in the column
         int numItems = table.getItemCount();
         for (int i = 0; i < numItems; i++)
         {
            TableItem tableItem = table.getItem(i);
            String text = tableItem.getText(column);
            width =  Math.max(width, gc.stringExtent(text).x + 12);
         }
      }
      // Every table gets the same width so the columns line up under the shared heading.
      for (Table table : tables) {
         table.getColumn(column).setWidth(width);
      }
      gc.dispose();
   }

   /**
    * Loads the source and dest half map editable data tables. The
    * <code>HashMaps</code> of half map data from the storage policy and
    * storage area sections of the half maps are also built here as well.
    */
   private void loadHalfMapData()
   {
      // Retrieve data from both source and dest half map data arrays.
      srcHMData = sourceHalfMap.createWorkingCopyOfEnvData2();
      dstHMData = destHalfMap.createWorkingCopyOfEnvData2();
      srcHMSPData = sourceHalfMap.createWorkingCopyOfStoragePolicyData2();
      dstHMSPData = destHalfMap.createWorkingCopyOfStoragePolicyData2();
      srcHMSAData = sourceHalfMap.createWorkingCopyOfStorageAreaData2();
      dstHMSAData = destHalfMap.createWorkingCopyOfStorageAreaData2();
      // Create the storage policy and area maps for the source and dest half maps.
      sourceOSStoragePolicyMap = new HashMap<String, ArrayList<ArrayList<String>>>(srcHMData.size());
      sourceOSStorageAreaMap = new HashMap<String, ArrayList<ArrayList<String>>>(srcHMData.size());
      destOSStoragePolicyMap = new HashMap<String, ArrayList<ArrayList<String>>>(dstHMData.size());
      destOSStorageAreaMap = new HashMap<String, ArrayList<ArrayList<String>>>(dstHMData.size());
      // Storage lists are paired with object store rows by position, one list per row in the same
      // order. Fewer lists than rows makes next() throw NoSuchElementException; extra lists are
      // ignored. Keys are object store UIDs (index 1), and a duplicate UID keeps the last list.
      if (srcHMSPData != null && !srcHMSPData.isEmpty())
      {
         Iterator<ArrayList<ArrayList<String>>> iterSP = srcHMSPData.iterator();
         for (ArrayList<String> osData : srcHMData)
         {
            sourceOSStoragePolicyMap.put(osData.get(1), iterSP.next());
         }
      }
      if (srcHMSAData != null && !srcHMSAData.isEmpty())
      {
         Iterator<ArrayList<ArrayList<String>>> iterSA = srcHMSAData.iterator();
         for (ArrayList<String> osData : srcHMData)
         {
            sourceOSStorageAreaMap.put(osData.get(1), iterSA.next());
         }
      }
      if (dstHMSPData != null && !dstHMSPData.isEmpty())
      {
         Iterator<ArrayList<ArrayList<String>>> iterSP = dstHMSPData.iterator();
         for (ArrayList<String> osData : dstHMData)
         {
            destOSStoragePolicyMap.put(osData.get(1), iterSP.next());
         }
      }
      if (dstHMSAData != null && !dstHMSAData.isEmpty())
      {
         Iterator<ArrayList<ArrayList<String>>> iterSA = dstHMSAData.iterator();
         for (ArrayList<String> osData : dstHMData)
         {
            destOSStorageAreaMap.put(osData.get(1), iterSA.next());
         }
      }

   }
   
   /**
    * Gets the half map data for the specified object store, storage policy, or storage area.
    * 
    * @param sd  The shared data for the table to be populated.
    * @param srcHMData  The source half map data.
    * @param dstHMData  The dest half map data.
    */
   private void getHalfMapData(DataMapCellHandler.SharedData sd, ArrayList<ArrayList<String>> srcHMData,
            ArrayList<ArrayList<String>> dstHMData)
   {
      getSourceHalfMapData(sd, srcHMData);
      getDestHalfMapData(sd, dstHMData);
   }

   /**
    * Sets the source half map data for the specified object store, storage policy, or storage area.
    * 
    * @param sd  The shared data for the table to be populated.
    * @param srcHMData  The source half map data.
    */
   private void getSourceHalfMapData(DataMapCellHandler.SharedData sd, ArrayList<ArrayList<String>> srcHMData)
   {
      // null is accepted for an object store with no storage data of this kind.
      if (srcHMData == null)
      {
         // If no source half map data for this object store, storage policy, or storage area, use empty list.
         srcHMData = new ArrayList<ArrayList<String>>(0);
      }
      // Set up a copy sorted by UID for look-ups.
      sd.indexSrcHalfMapData = new ArrayList<ArrayList<String>>(srcHMData);
      // These are copies of the outer list only; the row lists are shared with the argument, and
      // only the order differs.
      sortArray(sd.indexSrcHalfMapData, 1); // Sort on the UID column
      
      // Keep a copy in the original order.
      sd.sortedSrcHalfMapData = new ArrayList<ArrayList<String>>(srcHMData);
      
      // Set up the source label map.
      sd.sourceLabels = getLabels(srcHMData);
   }

   /**
    * Sets the dest half map data for the specified object store, storage policy, or storage area.
    * 
    * @param sd  The shared data for the table to be populated.
    * @param dstHMData  The dest half map data.
    */
   private void getDestHalfMapData(DataMapCellHandler.SharedData sd, ArrayList<ArrayList<String>> dstHMData)
   {
      // This mirrors getSourceHalfMapData. mapStorageData calls it again to swap in another
      // destination object store's data.
      if (dstHMData == null)
      {
         // If no dest half map data for this object store, storage policy, or storage area, use empty list.
         dstHMData = new ArrayList<ArrayList<String>>(0);
      }
      // Set up a copy sorted by UID for look-ups.
      sd.indexDestHalfMapData = new ArrayList<ArrayList<String>>(dstHMData);
      sortArray(sd.indexDestHalfMapData, 1); // Sort on the UID column
      
      // Keep a copy in the original order.
      sd.sortedDestHalfMapData = new ArrayList<ArrayList<String>>(dstHMData);
      
      // Set up the dest label map.
      sd.destLabels = getLabels(dstHMData);
   }

   /**
    * Determines which source elements are mapped to each destination element.
    * 
    * @param srcArray  The source data array.
    * @param destArray  The destination data array.
    * @return  An association between destination IDs and their sources.
    */
   private HashMap<String, ArrayList<ArrayList<String>>> getMappedDestIds(ArrayList<ArrayList<String>> srcArray, 
            ArrayList<ArrayList<String>> destArray)
   {
      // Source and destination rows are parallel by index, and the length is taken from the
      // destination. The assert is only checked when assertions are enabled; a shorter source list
      // throws IndexOutOfBoundsException.
      int length = destArray.size();
      assert(length == srcArray.size());
      HashMap<String, ArrayList<ArrayList<String>>> idMap = new HashMap<String, ArrayList<ArrayList<String>>>(length);
      for (int i = 0; i < length; i++)
      {
         ArrayList<String> srcRow = srcArray.get(i);
         ArrayList<String> destRow = destArray.get(i);
         // The UID is trimmed, and unmapped rows ("###") are not recorded. Several source rows can
         // share one destination, e.g. "A" -> [row1, row3].
         String destId = destRow.get(1).trim();  // Use destUidField
         if (!destId.equals("###")) //$NON-NLS-1$
         {
            // Add the source data row to the hash bucket associated with this destination Id.
            addRowToMap(idMap, destId, srcRow);
         }
      }
      return idMap;
   }

   /**
    * Creates a hash map of the labels used by the specified table. The map is
    * keyed by label and contains a sorted set of UIDs.
    *
    * @param dataArray
    *           The data array from which to build the elements of the map.
    * @return An association between labels and their sources.
    */
   private HashMap<String, Set<String>> getLabels(ArrayList<ArrayList<String>> dataArray)
   {
      // The label is at index 0 and the UID at index 1. Labels are trimmed, null or blank labels
      // are skipped, and a repeated label collects its UIDs in a TreeSet, sorted and without
      // duplicates.
      int length = dataArray.size();
      HashMap<String, Set<String>> labelMap = 
               new HashMap<String, Set<String>>();
      for (int i = 0; i < length; i++)
      {
         ArrayList<String> row = dataArray.get(i);
         String label = row.get(0); // Label is assumed to be the first column
         if (label != null)
         {
            label = label.trim();
            if (label.length() > 0)
            {
               // Add the label to the hash bucket for the row it is found in.
               addLabelToMap(labelMap, label, row.get(1)); // Use destUidField
            }
         }
      }
      return labelMap;
   }

   /**
    * Adds a label entry to the label map.
    *
    * @param labelMap  The map into which to add the label.
    * @param label     The label.
    * @param rowId     The UID of the row using this label.
    */
   protected void addLabelToMap(HashMap<String, Set<String>> labelMap, String label, String rowId)
   {
      if (labelMap.containsKey(label))
      {
         labelMap.get(label).add(rowId);
      }
      else
      {
         Set<String> rows = new TreeSet<String>();
         rows.add(rowId);
         labelMap.put(label, rows);
      }
   }

   /**
    * Adds a row to a hash bucket used by an association list (HashMap).
    * 
    * @param map  The association list into which to add the row.
    * @param key  The key (label or destination ID) used to hash the row.
    * @param row  The row.
    */
   private void addRowToMap(HashMap<String, ArrayList<ArrayList<String>>> map, 
            String key, ArrayList<String> row)
   {
      // Add to the hash bucket for the row it is found in.
      if (map.containsKey(key))
      {
         // Rows are kept in insertion order within a bucket.
         map.get(key).add(row);
      }
      else
      {
         ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
         rows.add(row);
         map.put(key, rows);
      }
   }
   
   /**
    * Sorts an array on a given key.
    * 
    * @param dataArray  The array to sort.
    * @param sortCol  The key column on which to sort.
    */
   private void sortArray(ArrayList<ArrayList<String>> dataArray, int sortCol)
   {
      // Collections.sort is stable, so rows with equal keys keep their relative order.
      Collections.sort(dataArray, new DataMapCellHandler.StringArrayComparator(sortCol));
   }

   /**
    * Populates a table with data.
    * 
    * @param table  The table to populate.
    * @param sourceData  The source data.
    * @param destData  The destination data.
    * @return A hashmap containing the IDs and associated indices of each row
    *         that was added to the table.
    */
   private HashMap<String, Integer> addDataToTable(Table table,
            ArrayList<ArrayList<String>> sourceData,
            ArrayList<ArrayList<String>> destData)
   {
      // Shade the destination columns.
      float[] editFGColor = table.getForeground().getRGB().getHSB();
      // These are HSB components. The foreground colour is rebuilt unchanged. The background keeps
      // its hue and saturation at brightness 0.9, which shades the destination columns.
      float[] editBGColor = table.getBackground().getRGB().getHSB();
      final Color fgColor = new Color(table.getDisplay(), new RGB(editFGColor[0], editFGColor[1], editFGColor[2]));
      final Color bgColor = new Color(table.getDisplay(), new RGB(editBGColor[0], editBGColor[1], 0.9f));
      table.addListener(SWT.Dispose, new Listener()
      {
         @Override
         public void handleEvent(Event e)
         {
            fgColor.dispose();
            bgColor.dispose();
         }
      });
      Iterator<ArrayList<String>> srcitr = sourceData.iterator();
      Iterator<ArrayList<String>> destitr = destData.iterator();
      
      // Mapping info
      HashMap<String, Integer> tableSrcIdIndex = new HashMap<String, Integer>(sourceData.size());
      boolean isMapped = true;
   
      // Loop through the source and destination data
      String sourceLabel = ""; //$NON-NLS-1$
      // Rows stop at the shorter of the two lists. Empty lists add no rows but still get the
      // column reordering below, which the heading table relies on.
      for (int rowNum = 0; srcitr.hasNext() && destitr.hasNext(); rowNum++)
      {
         TableItem item = new TableItem(table, SWT.NONE);
         item.setImage(0, infoIconImg);
   
         // Add source data to the data map table
         Iterator<String> itc = srcitr.next().iterator();
         int col = 2;
         // The first element of a row has no column. writeTableToData writes "Source" or
         // "Destination" into that slot.
         if(itc.hasNext()) {
            itc.next(); // Always skip the first element
         }
         while (itc.hasNext())
         {
            // A null value leaves its cell empty but still advances the column, so later values
            // stay aligned.
            String value = itc.next();
            if (value != null)
            {
               // Save the label for mapping
               if (!itc.hasNext())
               {
                  // The last source value is taken as the label, which matches the label being the
                  // last field.
                  sourceLabel = value;
               }
               item.setText(col, value);
            }
            col = col + 2;
         }
         
         // Map the source UID shown in column 2 to the row index.
         tableSrcIdIndex.put(item.getText(2), new Integer(rowNum));
   
         // Add destination data to the data mapping table
         Iterator<String> destitc = destitr.next().iterator();
         col = 3;
         if(destitc.hasNext()) {
            destitc.next(); // Always skip the first element
         }
         boolean firstCol = true;
         String value = ""; //$NON-NLS-1$
         while (destitc.hasNext())
         { 
            value = destitc.next();
            // The first destination value is the destination UID; "###" marks the row as unmapped.
            if (firstCol)
            {
               // The first column of every row is the destination ID or ### (not mapped).
               if ("###".equals(value)) //$NON-NLS-1$
               {
                  isMapped = false;
               }
               else
               {
                  isMapped = true;
               }
               firstCol = false;
            }
            if (value != null)
            {
               item.setBackground(col, bgColor);
               item.setForeground(col, fgColor);
               item.setText(col, value);
            }
            col = col + 2;
         }
         
         // Set the mapped status in the map.
         if (!isMapped)
         {
            // Status codes: "1" is unmapped; "2" is mapped, where the non-empty source label
            // equals the last destination value; "3" is automapped. Column 1 sorts by this hidden
            // text, so the order is unmapped, mapped, automapped.
            item.setImage(1, unmappedIconImg); // This value (1 thru 3) is also used for sorting.
            item.setText(1, "1"); //$NON-NLS-1$
         }
         else
         {
            // After the loop, value holds the last destination value, which is the destination
            // label compared here.
            if ((sourceLabel.equals("")) //$NON-NLS-1$
                  || (!sourceLabel.equals(value)))
            {
               // The label is empty or is not equal to the destination string.
               item.setImage(1, automappedIconImg); // This value (1 thru 3) is also used for sorting.
               item.setText(1, "3"); //$NON-NLS-1$
            }
            else
            {
               // The non-empty label is equal to the dest string.
               item.setImage(1, mappedIconImg); // This value (1 thru 3) is also used for sorting.
               item.setText(1, "2"); //$NON-NLS-1$
            }
         }
         // Hide the status text by matching its color to the background.
         item.setForeground(1, item.getBackground(1));
      }

      // Re-order the columns: shift the field columns from index 4 up to
      // columnCount - 3 left by two positions, then place columns 2 and 3
      // just before the last two columns.
      int[] colOrder = table.getColumnOrder();
      // Moves the UID column pair to just before the last pair, the label. Example with 8 columns:
      // the order starts as [0,1,2,3,4,5,6,7]; the loop copies 4 and 5 into slots 2 and 3; then 2
      // and 3 go into slots 4 and 5, giving [0,1,4,5,2,3,6,7]. With 6 columns the order stays as
      // it is. The table needs at least 4 columns, or numColumns - 4 is negative.
      int numColumns = colOrder.length;
      for (int i = 4; i < numColumns - 2; i++)
      { 
         colOrder[i - 2] = colOrder[i];
      }
      colOrder[numColumns - 4] = 2;
      colOrder[numColumns - 3] = 3;
      table.setColumnOrder(colOrder);

      return tableSrcIdIndex;
   }

   /**
    * Writes the data in an SWT table out to the given source and destination data arrays.
    */
   private void writeTableToData(Table table, ArrayList<ArrayList<String>> sourceData, ArrayList<ArrayList<String>> destData)
   {
      // Create runtime variables
      int itemCount = table.getItemCount();

      // Clear existing data from the given source and dest data tables.
      sourceData.clear();
      // The lists are cleared and refilled in place, so the working-copy references held elsewhere
      // stay valid.
      destData.clear();

      // Create scratch variables
      TableItem tblItem;
      String value;
      ArrayList<String> newSourceNode = null;
      ArrayList<String> newDestNode = null;

      // Iterate through table
      for (int row = 0; row < itemCount; row++)
      {
         // Get data from each column in the current row
         int colCount = table.getColumnCount();
         tblItem = table.getItem(row);

         // Create new source and dest nodes
         newSourceNode = new ArrayList<String>(colCount / 2);
         // Columns are read by creation index, not display order, so moved columns don't change
         // the saved layout; columns 0 and 1 are not saved. Example with 8 columns: source
         // [Source, c2, c4, c6], destination [Destination, c3, c5, c7].
         newDestNode = new ArrayList<String>(colCount / 2);

         // Store data
         newSourceNode.add("Source"); //$NON-NLS-1$
         // The marker fills the slot that addDataToTable skips when loading.
         newDestNode.add("Destination"); //$NON-NLS-1$

         // Iterate through the remaining columns, incrementing by two
         for (int col = 2; col < table.getColumnCount(); col++)
         {
            // Get value in current column
            value = tblItem.getText(col);

            // Add current value to new source node
            newSourceNode.add(value);

            // Get the value from the next column
            col++;
            // The column count is assumed even: each source column has a destination partner.
            value = tblItem.getText(col);

            // Add current value to the new dest node
            newDestNode.add(value); 
         }

         // Source data and dest data are filled in for current row 
         sourceData.add(newSourceNode);
         // Rows are saved in the table's current order, including any sort.
         destData.add(newDestNode);
      }
   }
   
   /** Write runtime data to map data tables. */
   private void writeTablesToData()
   {
      // Write the object store data to the OS tables.
      writeTableToData(osTable, sourceOSData, destOSData);
      
      // Write the storage policy data to the SP tables.
      // Skips the heading at [0].
      if (spTables != null && sourceSPData != null && destSPData != null)
      {
         // The list position is used, because sortTables keeps the lists in the same order as the
         // object store rows, which are written in that order.
         for (int i = 1; i < spTables.size(); i++)
         {
            Table table = spTables.get(i);
            int osNum = i - 1;
            writeTableToData(table, sourceSPData.get(osNum), destSPData.get(osNum));
         }
      }
      
      // Write the storage area data to the SA tables.
      // Skips the heading at [0].
      if (saTables != null && sourceSAData != null && destSAData != null)
      {
         for (int i = 1; i < saTables.size(); i++)
         {
            Table table = saTables.get(i);
            int osNum = i - 1;
            writeTableToData(table, sourceSAData.get(osNum), destSAData.get(osNum));
         }
      }
   }
   
   /**
    * Saves a <i>DataMap</i> object back to the file system, replacing a file with
    * the same name if one exists.
    * 
    * @param monitor
    *           The progress monitor (not used).
    */
   @Override
   public void doSave(IProgressMonitor monitor)
   {
      // Update the source and destination half map data arrays before saving them.
      try
      {
         // The half maps are saved before the map itself.
         sourceHalfMap.useWorkingCopyOfEnvData(srcHMData);
         sourceHalfMap.useWorkingCopyOfStoragePolicyData(srcHMSPData);
         sourceHalfMap.useWorkingCopyOfStorageAreaData(srcHMSAData);
         sourceHalfMap.saveEnvData();
         // When both half maps belong to the same Environment, only the source copy is written.
         if (!sourceHalfMap.getParent().equals(destHalfMap.getParent()))
         {
            // The destination Environment is not the same as the source
            // so persist destination data as well.
            destHalfMap.useWorkingCopyOfEnvData(dstHMData);
            destHalfMap.useWorkingCopyOfStoragePolicyData(dstHMSPData);
            destHalfMap.useWorkingCopyOfStorageAreaData(dstHMSAData);
            destHalfMap.saveEnvData();
         }
         // Update the DataMap with the table data as well.
         
         // Populate the data arrays from the graphical tables.
         writeTablesToData();
         // writeTablesToData must run first so the working copies hold the table contents.
         model.useWorkingCopyOfSourceData(sourceOSData);
         model.useWorkingCopyOfDestData(destOSData);
         model.useWorkingCopyOfSourceStoragePolicyData(sourceSPData);
         model.useWorkingCopyOfDestStoragePolicyData(destSPData);
         model.useWorkingCopyOfSourceStorageAreaData(sourceSAData);
         model.useWorkingCopyOfDestStorageAreaData(destSAData);
         // Persist the map data.
         model.saveEnvData();
         // Dirty is cleared only after a save completes; an AbortOperationException leaves it set.
         setIsDirty(false);
         String editorName = ((SourceDestPair)model.getParent()).getText();
         // An open editor for the same pair and map type is updated to match.
         DeployEditorBase.updateOpenPairEditor(editorName, model.getMapType());
       
      }
      catch(AbortOperationException e)
      {
         Plugin.openDialog(Plugin.DlgType.ERROR,
               Messages.SharedLabel_Deployment_Manager,
               Messages.EnvironmentDataEditor_2 + e.getMessage());
      }
   }

    /*
    * (non-Javadoc)
    * @see org.eclipse.ui.part.EditorPart#doSaveAs()
    *
    * saveAs is turned off, so the method does nothing
    */
   public void doSaveAs() {
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
    */
   public boolean isSaveAsAllowed()
   {
      // Prevent "Save As"
      return false;
   }

   /**
    * Returns false and leaves the pages untouched if the reload fails; otherwise all pages are
    * rebuilt.
    */
   public boolean refresh(boolean silentMode) {
      // Reload the data map.
      try {
         ((DataMap)model).loadEnvData();
         sourceOSData = model.createWorkingCopyOfSourceData();
         destOSData = model.createWorkingCopyOfDestData();
      } 
      catch (AbortOperationException e) {
         return false;
      }
      
      // Release the shared data resources before disposing the tables.
      clearSharedDataResources();

      // The active page is remembered and clamped below in case the rebuilt editor has fewer
      // pages.
      int activePage = getActivePage();
      // Remove all pages.
      for (int i = getPageCount() - 1; i >= 0; i--) 
      {
         // Pages are removed from the last index down so the remaining indices stay valid.
         removePage(i);
      }
      
      if (osTable != null) {
         osTable.dispose();
      }
      if (spTables != null) {
         for (Table table : spTables) {
            table.dispose();
         }
         spTables.clear();
      }
      if (spOsTables != null) {
         for (Table table : spOsTables) {
            table.dispose();
         }
         spOsTables.clear();
      }
      if (saTables != null) {
         for (Table table : saTables) {
            table.dispose();
         }
         saTables.clear();
      }
      if (saOsTables != null) {
         for (Table table : saOsTables) {
            table.dispose();
         }
         saOsTables.clear();
      }
      
      // createPages rebuilds the half map working copies; images already loaded are kept.
      createPages();
      if (activePage >= getPageCount()) {
         activePage = 0;
      }
      setActivePage(activePage);
      
      setIsDirty(false);
      return true;
   }
   
   /** 
    * Disposes the table editors held in the shared data of all tables.
    */
   private void clearSharedDataResources()
   {
      // Only the TableEditors are disposed here; the rest of the shared data is plain data.
      if (osSd != null && osSd.editor != null)
      {
         osSd.editor.dispose();
         osSd.editor = null;
      }
      if (spSd != null)
      {
         for (DataMapCellHandler.SharedData sd : spSd)
         {
            if (sd.editor != null)
            {
               sd.editor.dispose();
               sd.editor = null;
            }
         }
      }
      if (saSd != null)
      {
         for (DataMapCellHandler.SharedData sd : saSd)
         {
            if (sd.editor != null)
            {
               sd.editor.dispose();
               sd.editor = null;
            }
         }
      }
   }
   
   /** Initialize the mapped, unmapped, automapped, information, expand and contract images. */
   private void retrieveImages()
   {
      // A missing descriptor leaves the image null, and the tables then show no icon.
      ImageDescriptor descriptor = Plugin.getImageDescriptorNoPath(MAPPED_ICON);
      if (descriptor != null && mappedIconImg == null)
      {
         mappedIconImg = descriptor.createImage();
      }
      descriptor = Plugin.getImageDescriptorNoPath(UNMAPPED_ICON);
      if (descriptor != null && unmappedIconImg == null)
      {
         unmappedIconImg = descriptor.createImage();
      }
      descriptor = Plugin.getImageDescriptorNoPath(AUTOMAPPED_ICON);
      if (descriptor != null && automappedIconImg == null)
      {
         automappedIconImg = descriptor.createImage();
      }
      descriptor = Plugin.getImageDescriptorNoPath(INFO_ICON);
      if (descriptor != null && infoIconImg == null)
      {
         infoIconImg = descriptor.createImage();
      }
      descriptor = Plugin.getImageDescriptorNoPath(EXPAND_ICON);
      if (descriptor != null && expandIconImg == null)
      {
         expandIconImg = descriptor.createImage();
      }
      descriptor = Plugin.getImageDescriptorNoPath(CONTRACT_ICON);
      if (descriptor != null && contractIconImg == null)
      {
         contractIconImg = descriptor.createImage();
      }
   }
   
   /** 
    * Cleans up any resources used by this editor before it is closed.
    */
   public void dispose()
   {
      // These images were created with createImage, so the editor owns them and must dispose them.
      if (infoIconImg != null)
      {
         infoIconImg.dispose();
         infoIconImg = null;
      }
      if (mappedIconImg != null)
      {
         mappedIconImg.dispose();
         mappedIconImg = null;
      }
      if (unmappedIconImg != null)
      {
         unmappedIconImg.dispose();
         unmappedIconImg = null;
      }
      if (automappedIconImg != null)
      {
         automappedIconImg.dispose();
         automappedIconImg = null;
      }
      if (expandIconImg != null)
      {
         expandIconImg.dispose();
         expandIconImg = null;
      }
      if (contractIconImg != null)
      {
         contractIconImg.dispose();
         contractIconImg = null;
      }
      // Release the table editors held in the shared data.
      clearSharedDataResources();
      super.dispose();
   }

   /**
    * Sets the primary tree node that represents this editor in the tree view.
    *
    * @param primaryNode
    *           The tree node associated with this editor.
    */
   public void setPrimaryTreeNode(ITreeNodeAdapter primaryNode)
   {
      parentTreeNode = primaryNode;
   }

   /**
    * Returns the primary tree node associated with this editor.
    *
    * @return The tree node association with this editor.
    */
   public ITreeNodeAdapter getPrimaryTreeNode()
   {
      return parentTreeNode;
   }

   /**
    * Sets a reference to this object's own tree node.
    *
    * <p>
    * <i> Note: The object's own tree node has a different context (and data) from
    * the primary tree node, which is the tree node corresponding to its parent
    * node. </i>
    * 
    * @param self
    *           A pointer to the tree node object representing the editor (for the
    *           same document from which this editor has a reference).
    */
   public void setMyTreeNode(ITreeNodeAdapter self)
   {
      myTreeNode = self;
   }

   /**
    * Returns a reference to this editor's own tree node (which may have different
    * data than the primary tree node).
    * 
    * @return The tree node that represents this object in the tree view.
    */
   public ITreeNodeAdapter getMyTreeNode()
   {
      return myTreeNode;
   }

   /* (non-Javadoc)
    * @see com.fentanix.deployment.rcp.editor.DataMapCellHandler.DirtyStateHandler#setIsDirty(boolean)
    */
   public void setIsDirty(boolean dirty)
   {
      // The property change lets the workbench update its save state and dirty marker.
      this.dirty = dirty;
      firePropertyChange(IEditorPart.PROP_DIRTY);
   }
   
   /**
    * Object store data map column sort handler. This class can sort a 
    * single table or an array of tables given a single heading table.
    */
   private class ColumnSortHandler implements Listener
   {
      /**
       * Only one pair is set: table and sd for the object store table, or tables and sdArray for a
       * storage page.
       */
      private Table table = null;   // Single table
      private SharedData sd = null; // SharedData for single table     
      private ArrayList<Table> tables = null;  // Array of tables
      private ArrayList<SharedData> sdArray = null; // SharedData for array of tables     

      public ColumnSortHandler(Table table, SharedData sd)
      {
         this.sd = sd;
         this.table = table;
      }

      public ColumnSortHandler(ArrayList<Table> tables, ArrayList<SharedData> sdArray)
      {
         this.sdArray = sdArray;
         this.tables = tables;
      }

      @Override
      public void handleEvent(Event e)
      {
         // Handle both a single table and an array of tables.
         Table headingTable = table == null ? tables.get(0) : table;
         TableColumn currentSortCol = headingTable.getSortColumn();
         final TableColumn newSortCol = (TableColumn) e.widget;
         int dir = headingTable.getSortDirection();
         // A different column starts ascending; clicking the same column again flips the
         // direction.
         if(currentSortCol == null || currentSortCol != newSortCol)
         {
            dir = SWT.UP; // Default direction
         }
         else // currentSortCol == newSortCol
         {  // Swap direction
            dir = (dir == SWT.UP) ? SWT.DOWN : SWT.UP;
         }
         // The index is the creation index in the heading table. Every table has the same columns,
         // so it selects the matching column in all of them.
         int index = headingTable.indexOf(newSortCol);

         if (table == null)
         {
            // Update all the other tables first
            for (int i = 1; i < tables.size(); i++)
            {
               // Table i pairs with shared data i - 1, because the main heading table at index 0
               // has no shared data.
               sortColumn(tables.get(i), sdArray.get(i - 1), index, dir);
            }
            // Then mark the sort column in the heading table
            headingTable.setSortDirection(dir);
            headingTable.setSortColumn(newSortCol);
         }
         else
         {
            // After the object store table is sorted, the storage pages are reordered so that
            // storage table i+1 again belongs to object store row i. The cascade in
            // ObjectStoreComboBoxHandler depends on that position.
            sortColumn(table, sd, index, dir);
            // If we have storage policy or storage area tables, reorder them too.
            if (spTables != null || saTables != null)
            {
               sortTables();
            }
         }
      }
      
      /**
       * Sort a single table by the given column.
       *
       * @param table  The table to sort.
       * @param sd  The table's associated shared data.
       * @param index  The column index on which to sort.
       * @param dir  The sort direction: up or down.
       */
      private void sortColumn(Table table, SharedData sd, final int index, final int dir)
      {
         if(table.getItemCount() <= 0) return; // nothing to sort

         TableItem[] tempdata = table.getItems();

         // Sort the items by the text in the given column
         Arrays.sort(tempdata, new Comparator<TableItem>()
         {
            @Override
            public int compare(final TableItem a, final TableItem b)
            {
               // This is a plain string compare, so numbers sort as text ("10" before "9"). The
               // status codes are single digits and sort correctly.
               if(a.getText(index).equals(b.getText(index))) return 0;
               if(dir == SWT.UP)
               {
                  return a.getText(index).compareTo(b.getText(index));
               }
               else
               {
                  return b.getText(index).compareTo(a.getText(index));
               }
            }
         });

         // Redraw stays off while rows are rebuilt and is restored in the finally block even if
         // copying fails.
         table.setRedraw(false);
   
         FDMHourglass hourglass = null;
         try
         {
            hourglass = new FDMHourglass(Plugin.getShell());
            HashMap<String, Integer> idIndex = new HashMap<String, Integer>(tempdata.length);
            int numColumns = table.getColumnCount();
            for(int i = 0; i < tempdata.length; i++)
            {
               // New items are appended after the existing ones. Each old item is disposed once
               // copied, so at the end only the sorted copies remain, in order.
               TableItem item = new TableItem(table, SWT.NONE);
               for(int j = 0; j < numColumns; j++)
               {
                  item.setForeground(j, tempdata[i].getForeground(j));
                  item.setBackground(j, tempdata[i].getBackground(j));
                  item.setText(j, tempdata[i].getText(j));
                  item.setImage(j, tempdata[i].getImage(j));
               }
               // Rows have moved, so the UID-to-row index is rebuilt from column 2.
               idIndex.put(tempdata[i].getText(2), Integer.valueOf(i)); // Assumes the UID is in column 2
   
               tempdata[i].dispose(); // Dispose of the old TableItems
            }
            sd.tableSrcIdIndex = idIndex;
         }
         finally
         {
            // Reset to be ready for the user
            table.setRedraw(true);
            if (hourglass != null)
            {
               hourglass.clear();
            }
         }
   
         table.setSortDirection(dir);
         table.setSortColumn(table.getColumn(index));
      }
      
      /**
       * Reorder the storage policy and storage area tables to match the order
       * in which the object store table is sorted. The main heading table
       * at index 0 stays first.
       */
      private void sortTables()
      {
         boolean haveSpTables = spTables != null;
         boolean haveSaTables = saTables != null;
         // The sorted object store table
         int osCount = table.getItemCount(); // Number of object stores in the table.
         int tableCount = osCount + 1;

         // Save the map of object store id to prior index location in the table list.
         HashMap<String, Integer> oldLocs = new HashMap<String, Integer>(osCount);
         // Old positions come from the storage policy list when present, else from the storage
         // area list. Both lists hold the same object store at the same position: they are built
         // in osNum order and reordered together below.
         ArrayList<Table> tables = haveSpTables ? spTables : saTables;
         for (int i = 1; i < tableCount; i++)
         {
            Table nextTable = tables.get(i);
            String osId = (String)nextTable.getData(OBJECT_STORE_ID);
            oldLocs.put(osId, i); // Store the location
         }
         
         // Reorder the tables
         ArrayList<Table> newSpOsTables = null;
         ArrayList<Table> newSpTables = null;
         ArrayList<SharedData> newSpSd = null;
         Table previousSpTable = null;

         ArrayList<Table> newSaOsTables = null;
         ArrayList<Table> newSaTables = null;
         ArrayList<SharedData> newSaSd = null;
         Table previousSaTable = null;

         if (haveSpTables)
         {
            newSpOsTables = new ArrayList<Table>(tableCount);
            // Add the heading item, which is in slot [0]
            newSpOsTables.add(spOsTables.get(0));

            newSpTables = new ArrayList<Table>(tableCount);
            // The chain starts at the main heading table, so the first object store heading is
            // placed directly below it.
            previousSpTable = spTables.get(0);
            newSpTables.add(previousSpTable);

            newSpSd = new ArrayList<SharedData>(osCount);
         }

         if (haveSaTables)
         {
            newSaOsTables = new ArrayList<Table>(tableCount);
            // Add the heading item, which is in slot [0]
            newSaOsTables.add(saOsTables.get(0));
            
            newSaTables = new ArrayList<Table>(tableCount);
            previousSaTable = saTables.get(0);
            newSaTables.add(previousSaTable);

            newSaSd = new ArrayList<SharedData>(osCount);
         }
         
         for(int i=0; i < osCount; i++)
         {
            TableItem osItem = table.getItem(i);
            // Column 2 holds the source UID, the same value stored under OBJECT_STORE_ID.
            int oldLoc = oldLocs.get(osItem.getText(2)).intValue(); // UID is in column 2
            
            // Move the tables for this object store to the new location
            if (haveSpTables)
            {
               Table nextSpTable = spTables.get(oldLoc);
               // moveBelow changes the z-order, and GridLayout lays out children in that order.
               // Each object store's heading goes below the previous storage table, and its
               // storage table goes right under that heading.
               Table nextSpHdgTable = (Table)nextSpTable.getData(HEADING_TABLE);
               // Move the heading below the previous storage table
               nextSpHdgTable.moveBelow(previousSpTable);
               // Move the storage table just below its heading
               nextSpTable.moveBelow(nextSpHdgTable);

               previousSpTable = nextSpTable;
               newSpOsTables.add(nextSpHdgTable);
               newSpTables.add(nextSpTable);
               // oldLoc - 1 is used because the shared data lists have no entry for the main
               // heading table.
               newSpSd.add(spSd.get(oldLoc - 1));
            }
            
            if (haveSaTables)
            {
               Table nextSaTable = saTables.get(oldLoc);
               Table nextSaHdgTable = (Table)nextSaTable.getData(HEADING_TABLE);
               // Move the heading below the previous storage table
               nextSaHdgTable.moveBelow(previousSaTable);
               // Move the storage table just below its heading
               nextSaTable.moveBelow(nextSaHdgTable);

               previousSaTable = nextSaTable;
               newSaOsTables.add(nextSaHdgTable);
               newSaTables.add(nextSaTable);
               newSaSd.add(saSd.get(oldLoc - 1));
            }
         }
         if (haveSpTables)
         {
            // Set the new arrays for use by mapping, sorting, etc.
            spOsTables = newSpOsTables;
            spTables = newSpTables;
            spSd = newSpSd;
            
            // Force an update of the storage policy layout
            Composite p = previousSpTable.getParent();
            // A layout pass is needed for the new z-order to show.
            p.layout(true);
         }
         if (haveSaTables)
         {
            // Set the new arrays for use by mapping, sorting, etc.
            saOsTables = newSaOsTables;
            saTables = newSaTables;
            saSd = newSaSd;
            
            // Force an update of the storage area layout
            Composite p = previousSaTable.getParent();
            p.layout(true);
         }
      }
   }
   
   /**
    * A listener responsible for moving all columns in all tables
    * when a column is moved in the upper heading table.
    */
   private class ColumnMoveHandler implements Listener
   {
      private ArrayList<Table> tables = null;   // Array of tables

      public ColumnMoveHandler(ArrayList<Table> tables)
      {
         this.tables = tables;
         }

      @Override
      public void handleEvent(Event event) 
      {
         Table headingTable = tables.get(0);
         // The heading table's order is copied to every table, the heading included, so moved
         // columns stay aligned.
         int[] colOrder = headingTable.getColumnOrder();
         for(Table table : tables)
         {
            table.setColumnOrder(colOrder);
            table.setRedraw(true);
         }
      }
   }
   
   /**
    * Table column resize handler. Responsible for causing the column 
    * being resized in the upper heading table to be resized in all tables.
    */
   private class ColumnResizeHandler implements Listener
   {
      private ArrayList<Table> tables = null;   // Array of tables

      public ColumnResizeHandler(ArrayList<Table> tables)
      {
         this.tables = tables;
         }

      @Override
      public void handleEvent(Event event) 
      {
         TableColumn col = (TableColumn)event.widget;
         int newSize = col.getWidth();
         Integer oldSizeInt = (Integer)col.getData();
         int oldSize = oldSizeInt  == null ? -1 : oldSizeInt.intValue();
         // A drag below 41 px fits the column to its content when there is no previous width or
         // the width changed by more than 5. Example: 200 to 30 fits the column; 38 to 40 is
         // propagated as is. A fitted width is always at least 42, so the Resize event raised by
         // setWidth takes the propagating path.
         if (newSize < 41 && (oldSize < 0 || (Math.abs(newSize - oldSize) > 5)))
         {
            // If the new size is under 41, with no previous size or a jump of more than 5, fit the column to its text.
            TableColumn[] columns = tables.get(0).getColumns();
            for (int columnNum = 0; columnNum < columns.length; columnNum++)
            {
               if (col == columns[columnNum])
               {
                  // Resize just the one column to match the text in all the tables
                  resizeColumnToContent(tables, columnNum);
                  col.setData(Integer.valueOf(col.getWidth()));
                  break;
               }
            }
            // The minimum scroll width is recomputed over every table after the fit.
            int minScrollWidth = 0;
            for(Table table : tables)
            {
               minScrollWidth = resetScrollArea(table, minScrollWidth);
            }
            return;
         }
         
         // Otherwise, apply the heading table's column widths to all tables.
         resizeColumnInAllTables();
      }
      
      private void resizeColumnInAllTables()
      {
         // First capture the column sizes of the heading table, then resize the corresponding 
         // columns in all other tables.
         Table headingTable = tables.get(0);
         int[] colSize = new int[headingTable.getColumnCount()];
         int i =0;
         // Each heading column stores its width as data, for the comparison in the next resize
         // event.
         for (TableColumn tableCol : headingTable.getColumns())
         {
            int width = tableCol.getWidth();
            // Save the size so that it can later be compared to the next size.
            tableCol.setData(Integer.valueOf(width));
            colSize[i++] = width;
         }

         int minScrollWidth = 0;
         for(Table table : tables)
         {
            i = 0;
            // Every table must have as many columns as the heading table, since colSize is indexed
            // by position.
            for (TableColumn tableCol : table.getColumns())
            {
               tableCol.setWidth(colSize[i++]);
            }

            minScrollWidth = resetScrollArea(table, minScrollWidth);
         }
      }
   }

   /**
    * Responsible for reacting to a horizontal scroll change so that the 
    * heading table stays aligned with the tables below.
    */
   private class ScrollSelectionHandler implements Listener
   {
      /** The scrolled area being watched. */
      private Composite scrollArea;
      /** True for vertical scroll adjustments, false for horizontal.
       * Only horizontal adjustments are handled. */
      private boolean vertical;
      /** The table containing the column headings to be scrolled horizontally
       * to align with the columns below. */
      private Table table;
      /** The initial horizontal location of the table, used to compute the
       * offset to apply to the table. */
      private int initialX = -1;

      public ScrollSelectionHandler(Composite scrollArea, boolean vertical, Table table)
      {
         this.scrollArea = scrollArea;
         this.vertical = vertical;
         this.table = table;
      }

      @Override
      public void handleEvent(Event event)
      {
         // Events from a hidden scroll bar are ignored.
         ScrollBar bar = (ScrollBar)event.widget;
         if (bar.isVisible())
         {
            Point currentLocation = scrollArea.getLocation();
            if(!vertical)
            {
               // We just scroll the heading table.
               Point headingLocation = table.getLocation();
               // The first event records where the heading sits before any scroll.
               if (initialX < 0)
               {
                  initialX = headingLocation.x;
               }
               // The scroll area's x goes negative as the user scrolls right. Example: initialX 5
               // with the area at -120 places the heading at -115, matching the body.
               table.setLocation(initialX + currentLocation.x, headingLocation.y);
               table.pack(true);
            }
         }
      }
   }
   
   /**
    * Expands and contracts all or one storage section information table.
    */
   private class ExpandHandler implements Listener
   {
      private Table table = null; // The table to expand-contract
      private Table iconTable = null; // The table containing the expand-contract table item
      private ArrayList<Table> tables = null; // The tables to expand-contract (all the storage info tables)
      private ArrayList<Table> iconTables = null; // All the icon tables
      private boolean expand;
      private Image contractIconImage = null;
      private Image expandIconImage = null;
      
      /**
       * Constructor for a single table: Expand/contract only the specific table for an Object Store.
       */
      public ExpandHandler(Table table, Table iconTable, Image expandIconImage, Image contractIconImage)
      {
         this.table = table;
         this.iconTable = iconTable;
         this.expandIconImage = expandIconImage;
         this.contractIconImage = contractIconImage;
      }
      
      /**
       * Constructor for an array of tables: Expand/contract all the storage info tables (table[1] thru [n])
       */
      public ExpandHandler(ArrayList<Table> tables, ArrayList<Table> iconTables, boolean expand, Image expandIconImage, Image contractIconImage)
      {
         this.tables = tables;
         this.iconTables = iconTables;
         this.expand = expand;
         this.expandIconImage = expandIconImage;
         this.contractIconImage = contractIconImage;
      }
      
      @Override
      public void handleEvent(Event event)
      {
         // In all-tables mode, tables[0] is the main heading table, so tables[i] pairs with
         // iconTables[i - 1].
         if (table == null) {
            for (int i = 1; i < tables.size(); i++)
            {
               setVisibility(tables.get(i), iconTables.get(i - 1), expand);
            }
         } else {
            Table osTable = (Table) event.widget;
            Point pnt = new Point(event.x, event.y); 
            // In single-table mode, only a press inside the icon cell of the heading row toggles
            // the table.
            TableItem item = osTable.getItem(pnt);
            if(item != null) 
            {
               Rectangle rect = item.getBounds(0);
               if(rect.contains(pnt))
               {
                  setVisibility(table, iconTable, !table.isVisible()); 
               }
            }
         }
      }
      
      /**
       * The actual expand-contract logic.
       *
       * @param table  The table to expand-contract.
       * @param iconTable  The table containing the icon for expand-contract.
       * @param visible  The visible state for the expand-contract table: If <tt>true</tt> then the 
       *       storage information is displayed. if <tt>false</tt> then nothing is displayed.
       */
      private void setVisibility(Table table, Table iconTable, boolean visible)
      {
         Point currentSize = table.getParent().getSize();

         // Get the grid layout data of the storage info table.
         GridData gridData = (GridData)table.getLayoutData();
         
         // A table with no rows is always hidden, even on expand, and its heading keeps the expand
         // icon.
         if ((table.getItemCount() > 0) && visible)
         {
            table.setVisible(true);
            Point neededSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            table.setSize(currentSize.x, neededSize.y);
            table.pack(true);
            iconTable.getItem(0).setImage(0, contractIconImage);
            gridData.exclude = false;
            
         }
         else
         {
            // Hide the table, give it zero height and exclude it from the layout.
            table.setVisible(false);
            table.setSize(currentSize.x, 0);
            table.pack(true);

            iconTable.getItem(0).setImage(0, expandIconImage);
            // Excluding the table lets GridLayout give it no space at all.
            gridData.exclude = true;
         }
         
         iconTable.deselectAll();
         
         // Force an update of the scrolled container and storage info layout
         Composite scrollArea = table.getParent();
         scrollArea.layout(new Control[] {table}, SWT.ALL | SWT.DEFER);
   
         ScrolledComposite scroller = (ScrolledComposite)scrollArea.getParent();
         Point size = scrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
         // The minimum height follows the new content, so the vertical scroll range shrinks or
         // grows with expansion.
         scroller.setMinHeight(size.y);
      }
   }

   /**
    * Top-level MapMouseAdapter subclass to handle mouse events in the object store table.
    */
   private class ObjectStoreMapMouseAdapter extends MapMouseAdapter
   {
      public ObjectStoreMapMouseAdapter(DataMapCellHandler.DirtyStateHandler owner,
               DataMapCellHandler.SharedData sharedData, Table table)
      {
         super(owner, sharedData, table);
      }

      /* (non-Javadoc)
       * @see com.fentanix.deployment.rcp.editor.MapMouseAdapter#getComboBoxHandler()
       */
      @Override
      protected ComboBoxHandler getComboBoxHandler()
      {
         // The object store handler cascades map and unmap to the storage tables.
         return new ObjectStoreComboBoxHandler();
      }
   }
   
   /**
    * Second-level MapMouseAdapter subclass to handle mouse events in the
    * storage policy and storage area tables.
    */
   private class StorageMapMouseAdapter extends MapMouseAdapter
   {
      ArrayList<Table> tables = null;
      
      public StorageMapMouseAdapter(DataMapCellHandler.DirtyStateHandler owner,
               DataMapCellHandler.SharedData sharedData, Table table, ArrayList<Table> tables)
      {
         super(owner, sharedData, table);
         this.tables = tables;
      }

      /* (non-Javadoc)
       * @see com.fentanix.deployment.rcp.editor.MapMouseAdapter#getComboBoxHandler()
       */
      @Override
      protected ComboBoxHandler getComboBoxHandler()
      {
         // The full table list is passed so that map and unmap refit every table on the page.
         return new StorageComboBoxHandler(tables);
      }
   }
   
   /**
    * Top-level SWT ComboBoxHandler subclass to handle map and unmap events in the object store table.
    */
   private class ObjectStoreComboBoxHandler extends ComboBoxHandler
   {
      /** Called to clear the mapping between a source and its corresponding
       * destination data table row. */
      @Override
      protected void unmapTableItem()
      {
         // First remove mapping in this item, then cascade to the
         // storage policy and storage area tables for this object store,
         // if necessary.
         super.unmapTableItem();
         
         // action is 0 when the base handler changed nothing.
         if (action == UNCHANGED)
         {
            // No change in state, do not cascade.
            return;
         }
         
         logger.debug("ObjectStoreComboBoxHandler.unmapTableItem called."); //$NON-NLS-1$
         String sourceID = sourceRow.get(1);  // Use sourceUidField
         String sourceName = sourceRow.get(2); // Use sourceNameField
         
         if (spSd != null || saSd != null)
         {
            // tableSrcIdIndex gives the object store's current row. The +1 skips the main heading
            // slot in spTables and saTables, and the shared data lists have no heading slot, hence
            // tableNum - 1. Example: row 0 uses spTables[1] and spSd[0].
            int tableNum = sd.tableSrcIdIndex.get(sourceID).intValue() + 1; // + 1 to skip the heading tables
            // Cascade the unmapping only if the corresponding table exists.
            if (spSd != null && spSd.size() >= tableNum && spTables != null && spTables.size() > tableNum)
            {
               // Get the table structure for the storage policy data associated with the object store
               StorageComboBoxHandler storageHandler = new StorageComboBoxHandler(spTables);
               storageHandler.init(owner, spSd.get(tableNum - 1), spTables.get(tableNum));
               // The parent object store no longer has a destination, so its storage rows are
               // unmapped as well.
               storageHandler.unmapStorageData(sourceName);
            }
            if (saSd != null && saSd.size() >= tableNum && saTables != null && saTables.size() > tableNum)
            {
               // Get the table structure for the storage area data associated with the object store
               StorageComboBoxHandler storageHandler = new StorageComboBoxHandler(saTables);
               storageHandler.init(owner, saSd.get(tableNum - 1), saTables.get(tableNum));
               storageHandler.unmapStorageData(sourceName);
            }
         }
         // The object store table is refitted after its texts change.
         resizeColumnsToContent(table, table.getColumnCount());
      }
      
      /** Called to establish mapping between a source and a currently selected
       * destination data table row. */
      @Override
      protected void mapTableItem()
      {
         // First map this item, then cascade to the
         // storage policy and storage area tables for this object store,
         // if necessary.
         super.mapTableItem();
         
         if (action == UNCHANGED)
         {
            // No change in state, do not cascade.
            return;
         }
         
         logger.debug("ObjectStoreComboBoxHandler.mapTableItem called."); //$NON-NLS-1$
         String sourceID = sourceRow.get(1); // Use sourceUidField
         String sourceName = sourceRow.get(2); // Use sourceNameField
         // The destination UID selects the destination object store's storage data. A missing key
         // yields null, which becomes an empty list.
         String destID = newDestRow.get(1); // Use destUidField
         String destName = newDestRow.get(2); // Use destNameField
         
         if (spSd != null || saSd != null)
         {
            int tableNum = sd.tableSrcIdIndex.get(sourceID).intValue() + 1; // + 1 to skip the heading tables
            // Cascade the mapping only if the corresponding table exists.
            if (spSd != null && spSd.size() >= tableNum && spTables != null && spTables.size() > tableNum)
            {
               // Get the table structure for the storage policy data associated with the object store
               StorageComboBoxHandler storageHandler = new StorageComboBoxHandler(spTables);
               storageHandler.init(spSd.get(tableNum - 1), spTables.get(tableNum));
               // mapStorageData unmaps first, so any earlier mapping is replaced.
               storageHandler.mapStorageData(sourceName, destName, destOSStoragePolicyMap.get(destID));
            }
            if (saSd != null && saSd.size() >= tableNum && saTables != null && saTables.size() > tableNum)
            {
               // Get the table structure for the storage area data associated with the object store
               StorageComboBoxHandler storageHandler = new StorageComboBoxHandler(saTables);
               storageHandler.init(saSd.get(tableNum - 1), saTables.get(tableNum));
               storageHandler.mapStorageData(sourceName, destName, destOSStorageAreaMap.get(destID));
            }
         }
         resizeColumnsToContent(table, table.getColumnCount());
      }
      
   }
   
   /**
    * Second-level SWT ComboBoxHandler subclass to handle map and unmap events in the
    * storage policy and storage area tables.
    */
   private class StorageComboBoxHandler extends ComboBoxHandler
   {
      private ArrayList<ArrayList<String>> destHalfMapDataSortedByLabel;  // Used to find mapping matches by label
      private ArrayList<ArrayList<String>> destHalfMapDataSortedByName; // Used to find mapping matches by name
      private ArrayList<Table> tables;
      
      /** Private constructor for datatable processing of storage policy or storage
       * area data. Clients must call init(...) before calling methods on the 
       * handler.
       */
      private StorageComboBoxHandler(ArrayList<Table> tables)
      {
         // sd and table stay unset until init is called.
         this.tables = tables;
      }
      
      public void init(SharedData sd, Table table)
      {
         this.sd = sd;
         this.table = table;
      }
      
      /** Called to clear the mapping between a source and its corresponding
       * destination data table row. */
      @Override
      protected void unmapTableItem()
      {
         super.unmapTableItem();
         // All tables on the page are refitted, since they share column widths.
         resizeColumnsToContent(tables);
      }
         
      /** Called to establish mapping between a source and a currently selected
       * destination data table row. */
      @Override
      protected void mapTableItem()
      {
         super.mapTableItem();
         resizeColumnsToContent(tables);
      }
         
      /**
       * Unmaps all rows of the storage policy or storage area table
       * associated with an object store.
       * 
       * @param osName  The name of the source object store.
       */
      private void unmapStorageData(String osName)
      {
         // Update the heading table of this table
         // with the object store name.
         Table osHeadingTable = (Table)table.getData(HEADING_TABLE);
         // This is the same heading text createStoragePage uses for an unmapped object store.
         osHeadingTable.getItem(0).setText(2, NLS.bind(Messages.DataMapEditor_16, osName));
         resizeColumnToContent(osHeadingTable, 2);
      
         osHeadingTable.setRedraw(true);
         Composite p = osHeadingTable.getParent();
         p.layout(true);

         // Loop through and mark all mapped rows as not mapped (###).
         // This involves resetting the destination fields and the status and label.
         for (TableItem tableItem : table.getItems())
         {
            // Column 3 holds the destination UID.
            String oldDestId = tableItem.getText(3); // Get the uid of the current destination object.
            if (oldDestId.equals("###")) //$NON-NLS-1$
            {
               // This one is already unmapped.
               continue;
            }

            // Initialize the various row data sources for updating.
            sourceRow = getSourceRowById(tableItem.getText(2));
            oldDestRow = getDestinationRowById(oldDestId);

            // Mark the destination columns as unmapped.
            int columns = table.getColumnCount() - 2;
            // Example with 8 columns: columns is 6, so columns 3 and 5 become "###", and label
            // column 7 is cleared below.
            for (int col = 3; col < columns; col = col + 2) 
            {
               tableItem.setText(col, "###"); //$NON-NLS-1$
            }
            tableItem.setText(sd.destLabelColumn, ""); //$NON-NLS-1$
            tableItem.setImage(1, sd.unmappedIconImg);
            tableItem.setText(1, "1");  // This value (1 thru 3) is also used for sorting. //$NON-NLS-1$
            // action and actionFlag must be set before updateMaps runs for this row.
            action = UNMAPPED;
            actionFlag = UNMAP_FROM_OLD_DEST;
            updateMaps();
         }
      
         // Clear the destination look-up data.
         sd.destLabels.clear();
         // The old destination's look-up data is dropped so none of it can be chosen;
         // mapStorageData loads the new one.
         sd.comboListData = null;
         sd.indexDestHalfMapData.clear();
         sd.sortedDestHalfMapData.clear();
         sd.mappedDestIds.clear();
         
         resizeColumnsToContent(tables);
      }

      /**
       * Maps all matching storage policies or storage areas associated with this Object Store.
       * 
       * @param sourceName  The name of the source object store.
       * @param destName  The name of the destination object store.
       * @param destOSStorageMap  The destination half map storage data for the destination object store.
       */
      private void mapStorageData(String sourceName, String destName, ArrayList<ArrayList<String>> destOSStorageMap)
      {
         // First unmap the old destination object store, then map.
         unmapStorageData(sourceName);

         // Get the destination half for the subject object store.
         getDestHalfMapData(sd, destOSStorageMap);
         // Build dest look-up lists sorted by label and by name
         destHalfMapDataSortedByLabel = new ArrayList<ArrayList<String>>(sd.sortedDestHalfMapData);
         // The label and name lookups below search these sorted copies.
         sortArray(destHalfMapDataSortedByLabel, 0);
         destHalfMapDataSortedByName = new ArrayList<ArrayList<String>>(sd.sortedDestHalfMapData);
         sortArray(destHalfMapDataSortedByName, sd.destNameField);
         
         // Update the heading table of this table
         // with the currently mapped object store names.
         Table osHeadingTable = (Table)table.getData(HEADING_TABLE);
         osHeadingTable.getItem(0).setText(2, NLS.bind(Messages.DataMapEditor_18, sourceName, destName));
         resizeColumnToContent(osHeadingTable, 2);
      
         osHeadingTable.setRedraw(true);
         Composite p = osHeadingTable.getParent();
         p.layout(true);

         for (TableItem tableItem : table.getItems())
         {
            // Find the matching destination row
            sourceRow = getSourceRowById(tableItem.getText(2));
            // Prepare to get the new destination row.
            oldDestRow = null;
            // oldDestRow is null because every row was unmapped above.
            newDestRow = getDestRow();
         
            // A row with no matching destination stays unmapped.
            if(newDestRow == null)
            {  // No match found
               continue;
            }
            // Check for illegal mapping
            actionFlag = checkMapping();
            // A checkMapping result of 0 leaves the row unmapped.
            if(actionFlag == CANCEL_MAP)
            {
               continue;
            }
          
            // The existing source label for this row.
            String oldSourceLabel = tableItem.getText(sd.sourceLabelColumn);
            // The destination label is at index 0 of the destination half map row.
            String newDestLabel = newDestRow.get(0);

            int columns = table.getColumnCount() - 2;
            int j = 1;
            // Example with 8 columns: columns is 6, so column 3 gets row[1] (the UID) and column 5
            // gets row[2]. Label column 7 is not written.
            for (int col = 3; col < columns; col = col + 2)
            {
               String value = newDestRow.get(j++);
               // Set the destination data for this column
               tableItem.setText(col, value);
            }
               
            // Mapped ("2") only when the source label is non-empty and equals the destination
            // label; otherwise automapped ("3").
            if (oldSourceLabel != null && !oldSourceLabel.isEmpty() && oldSourceLabel.equals(newDestLabel))
            {
               // The non-empty label is equal to the dest label.
               tableItem.setImage(1, sd.mappedIconImg);
               tableItem.setText(1, "2"); // This value (1 thru 3) is also used for sorting.
            }
            else
            {
               // The label is empty or is not equal to the destination label.
               tableItem.setImage(1, sd.automappedIconImg);
               tableItem.setText(1, "3"); // This value (1 thru 3) is also used for sorting.
            }
         
            tableItem.getParent().deselectAll();
            action = CHANGED;
            updateMaps();
         }
         resizeColumnsToContent(tables);
      }

      /**
       * Find the destination row matching the current source row.
       * Looks first by label, then by name, then by UID.
       *
       * @return The destination row, or <tt>null</tt> if none matches.
       */
      private ArrayList<String> getDestRow()
      {
         ArrayList<String> destRow = null;
         // The label is tried first, then the name, then the UID, and the first hit wins. Null or
         // empty keys are skipped.
         String label = sourceRow.get(0); // Get the label stored at idx 0. 
         if (label != null && label.length() > 0)
         {
            destRow = getDestinationRowByLabel(label);
         }
         if (destRow == null)
         {
            // Destination indices are applied to the source row; they are valid only while they
            // equal the source indices.
            String name = sourceRow.get(sd.destNameField); // Get the name stored on the source.
            if (name != null && name.length() > 0)
            {
               destRow = getDestinationRowByName(name);               
            }
            if (destRow == null)
            {
               String id = sourceRow.get(sd.destUidField); // Get the uid stored on the source.
               if (id != null && id.length() > 0)
               {
                  destRow = getDestinationRowById(id);
               }
            }
         }
         return destRow;
      }
      
      /**
       * Finds the row in the dest map matching the
       * specified label.
       *
       * @param destLabel  The label to locate.
       * @return A reference to the corresponding row. If not found, returns <tt>null</tt>.
       */
      private ArrayList<String> getDestinationRowByLabel(String destLabel)
      {
         // The row found is checked for an exact match before it is returned.
         int rowNum = findArrayRow(destHalfMapDataSortedByLabel, destLabel, 0);
         if (rowNum >= 0)
         {
            ArrayList<String> row = destHalfMapDataSortedByLabel.get(rowNum);
            if (destLabel.equals(row.get(0))) // Only works when label is at [0]
            {
               return row;
            }
         }
         return null;
      }

      /**
       * Finds the row in the dest map matching the
       * specified name.
       *
       * @param destName  The name to locate.
       * @return A reference to the corresponding row. If not found, returns <tt>null</tt>.
       */
      private ArrayList<String> getDestinationRowByName(String destName)
      {
         // Find the index of the destination row with a matching name.
         int rowNum = findArrayRow(destHalfMapDataSortedByName, destName, sd.destNameField);
         if (rowNum >= 0)
         {
            ArrayList<String> row = destHalfMapDataSortedByName.get(rowNum);
            // As with labels, only an exact name match is returned.
            if (destName.equals(row.get(sd.destNameField)))
            {
               return row;
            }
         }
         return null;
      }
   }
}
