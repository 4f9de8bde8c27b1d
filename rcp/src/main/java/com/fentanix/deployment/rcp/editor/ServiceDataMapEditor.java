package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Service;
import com.fentanix.deployment.common.ServiceDataMap;
import com.fentanix.deployment.common.ServiceHalfMap;
import com.fentanix.deployment.common.ServiceHashMap;
import com.fentanix.deployment.common.ServicePair;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.common.operations.MapData;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.action.DeployAction_RetrieveData;
import com.fentanix.deployment.rcp.model.DeployEditorInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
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
 * A multi-page editor for a {@link ServiceDataMap}, showing one tab per service type with the
 * source and destination services side by side.
 */
public class ServiceDataMapEditor extends MultiPageEditorPart implements DataMapCellHandler.DirtyStateHandler,
        ITreeNodes
{
    /**  The ID for this editor. */
    public static final String ID = "com.fentanix.deployment.rcp.editor.ServiceDataMapEditor"; //$NON-NLS-1$

    private ITreeNodeAdapter parentTreeNode = null;
    private ITreeNodeAdapter myTreeNode = null;
    private ServiceDataMap model;

    // whole map
    private HashMap<String, Vector<ServicePair>> map;

    // data used in UI
    private ServiceHashMap srcHMData;
    private ServiceHashMap dstHMData;
    private ServiceHalfMap sourceHalfMap;
    private ServiceHalfMap destHalfMap;
    // list of all the service types
    private Vector<String> serviceTypes;

    // following collections are parallel:
    // each entry corresponds to entries in the other collections
    // these are maintained as single entities to synchronize them
    private ArrayList<String> types;
    private ArrayList<Table> tables;
    private HashMap<String, DataMapCellHandler.SharedData> sharedData;
    private ArrayList<Composite> composites;

    // dirty flag if anything has been changed
    protected boolean dirty = false;

    // string constant for property label resource key preface
    // immediately followed by the property name
    public static final String SERVICE_LABEL_PREFIX = "ServiceFieldLabel_"; //$NON-NLS-1$

    // icons
    private static final String INFO_ICON = "moreinfo_icon.gif"; //$NON-NLS-1$
    private static final String MAPPED_ICON = "ismapped_icon.gif"; //$NON-NLS-1$
    private static final String UNMAPPED_ICON = "notmapped_icon.gif"; //$NON-NLS-1$
    private static final String AUTOMAPPED_ICON = "automapped_icon.gif"; //$NON-NLS-1$
    private Image infoIconImg;
    private Image mappedIconImg;
    private Image unmappedIconImg;
    private Image automappedIconImg;

    /**
     * Initialize editor. Most of the work is done in {@link MultiPageEditorPart#init(IEditorSite, IEditorInput)}
     * retrieve model for this editor component.
     */
    @Override
    public void init(final IEditorSite site, final IEditorInput input) throws PartInitException
    {
        // The input must be a DeployEditorInput holding a ServiceDataMap. The model is set before
        // super.init so it is ready when the pages are created.
        final DeployEditorInput inp = (DeployEditorInput) input;
        this.model = (ServiceDataMap) inp.getModel();
        this.serviceTypes = Service.getServiceTypes();

        super.init(site, input);
    }

    /**
     * True if and only if changes made in the editor that have not been saved.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty()
    {
        return this.dirty;
    }

    /**
     * Save-as operations not implemented for this editor.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }

    /**
     * This method is called on editor initialization. It initializes data in terms of half map data
     * for source, for destination, combined maps between source and destination. Also, the full map
     * is loaded. If any of these data containers don't contain data, they are loaded at the model
     * level. If the map is empty or older than the half maps, it is created again.
     * 
     * Once the data is loaded, the pages of the MultiPageEditor are created. It may include the
     * brief informational message page, if there's no data in the mapping file. Otherwise, the
     * data, grouped by service type, is presented, one tab per service type.
     * 
     */
    @Override
    protected void createPages()
    {
        try {
            // create pages based on available non-empty groups (service types) in env data of
            // source, destination and datamap
            // half-map entities for Source and Destination
            this.sourceHalfMap = (ServiceHalfMap) this.model.retrieveSourceHalfMap();
            this.destHalfMap = (ServiceHalfMap) this.model.retrieveDestinationHalfMap();

            // make sure all pieces of data is loaded into memory
            if (!this.sourceHalfMap.isDataCurrent()) {
                this.sourceHalfMap.loadEnvData();
            }

            if (!this.destHalfMap.isDataCurrent()) {
                this.destHalfMap.loadEnvData();
            }

            // If no service types were retrieved for the source, the user may fetch them now.
            // Declining leaves the half map empty and the editor carries on.
            if (this.sourceHalfMap.getServiceData().getTypes().isEmpty()) {
                // offer to retrieve Source half map data
                final Environment env = (Environment) this.sourceHalfMap.getParent();
                final String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[] {
                        Messages.DataMapEditor_Service, Messages.DataMapEditor_Source.trim(), env.getText() });
                if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data,
                        nlsString)) {
                    // run the datamap "RetrieveData" action
                    final IWorkbenchWindow window = getSite().getWorkbenchWindow();
                    final DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, this.sourceHalfMap);
                    action.run();
                    action.dispose();
                    this.sourceHalfMap.loadEnvData(); // reload the refreshed data file
                }
            }

            if (this.destHalfMap.getServiceData().getTypes().isEmpty()) {
                // offer to retrieve Destination half map data
                final Environment env = (Environment) this.destHalfMap.getParent();
                final String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[] {
                        Messages.DataMapEditor_Service, Messages.DataMapEditor_Destination.trim(), env.getText() });
                if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data,
                        nlsString)) {
                    // run the datamap "RetrieveData" action
                    final IWorkbenchWindow window = getSite().getWorkbenchWindow();
                    final DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, this.destHalfMap);
                    action.run();
                    action.dispose();
                    this.destHalfMap.loadEnvData(); // reload the refreshed data file
                }
            }

            // make sure that the map itself has the latest version of the data loaded into memory
            if (!this.model.isDataCurrent()) {
                this.model.loadEnvData();
            }

            // create working copy of service data for safe usage
            this.map = this.model.createWorkingCopyOfServiceData();

            // check to see if source/dest files have been changed since the map was created
            final Date srcDate = this.sourceHalfMap.getFileLastModified();
            final Date destDate = this.destHalfMap.getFileLastModified();
            final Date mapDate = this.model.getFileLastModified();

            // The map is rebuilt when it has no entries or when either half-map file is newer than
            // the map file, so pairings from outdated half maps are not shown.
            if (this.map.isEmpty() || mapDate.before(srcDate) || mapDate.before(destDate) == true) {
                // the map is missing or outdated: refresh the pair and run the map operation
                // to create the map file again
                final SourceDestPair pair = (SourceDestPair) this.model.getParent();
                pair.refreshData();
                final SourceDestPairList pairs = (SourceDestPairList) pair.getParent();
                final DeploymentTree tree = (DeploymentTree) pairs.getParent();
                final MapData mapData = new MapData(pair.getText(), this.model.getMapType(), "", //$NON-NLS-1$
                        tree.getDeploymentTreePath());
                mapData.performOperation(null, null, null, null, new String[] { "" }); //$NON-NLS-1$
                final Status status = mapData.getStatus();
                // A failed map operation is reported but does not stop the editor. The map is
                // reloaded below either way, and an empty result falls through to the information
                // page.
                if (status.getOpStatus() != IEnums.OpStatus.COMPLETED_SUCCESSFULLY) {
                    // display failed status message
                    final String title = NLS.bind(Messages.SharedLabel_Create_Service_Data_Map, pair);
                    final String message = NLS.bind(Messages.SourceDestPairEditor_68, status.getFailCount())
                            + "\n\n" + status.getOpMessage(); //$NON-NLS-1$
                    Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
                }

                // must be refreshed (i.e., force the cached data to be reloaded from the file)
                this.model.loadEnvData();

                // update our data to reflect the newly created map
                this.map = this.model.createWorkingCopyOfServiceData();
            }
        } catch (final AbortOperationException ex) {
            // A null map skips page creation below and leads to the information page.
            this.map = null;
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, Messages.DataMapEditor_0
                    + ex.getMessage());
        }

        // only load the image and prepare the data if there is data to display.
        if (this.map != null && !this.map.isEmpty()) {
            // retrieve images
            this.retrieveImages();

            // get shared field maps for source/dest
            this.srcHMData = this.sourceHalfMap.createWorkingCopyOfServiceData();
            // These working copies are edited by the pages and handed back to the half maps in
            // doSave. getHalfMapData reads them, so they must be set before any page is built.
            this.dstHMData = this.destHalfMap.createWorkingCopyOfServiceData();

            // used to track the tables per tab item
            this.types = new ArrayList<String>();
            this.tables = new ArrayList<Table>();
            this.sharedData = new HashMap<String, DataMapCellHandler.SharedData>();
            this.composites = new ArrayList<Composite>();

            // Iterate over the potential service types
            for (final Iterator<String> serviceTypeIt = this.serviceTypes.iterator(); serviceTypeIt.hasNext();) {
                final String serviceType = serviceTypeIt.next();

                // check if mapping data exists for given service type
                if (this.map.containsKey(serviceType)) {
                    // Pages follow the order of Service.getServiceTypes() and skip types the map
                    // lacks. createPage records each type in the parallel lists.
                    this.composites.add(createPropertiesPage(serviceType));
                }
            }
        }

        this.updateTitle();

        // display dummy page if there is no data
        if (this.getPageCount() == 0) {
            // The list is replaced so that it holds exactly one entry, the information page at
            // index 0, which setFocus relies on.
            this.composites = new ArrayList<Composite>();
            this.composites.add(createInformationPage());
            // hide the tabs
            final Control[] tabs = this.getContainer().getTabList();
            // The page container's parent is the tab folder. A tab height of 0 hides the lone tab
            // header.
            final Composite tab = tabs[0].getParent();
            if (tab instanceof CTabFolder) {
                ((CTabFolder) tab).setTabHeight(0);
            }
        }
    }

    /**
     * Creates an "information" tab page telling the user that no service data was found.
     * 
     * @return the created page
     */
    private Composite createInformationPage()
    {
        Composite container = null;
        Label thereIsNoLabel;

        // create page
        container = new Composite(getContainer(), SWT.NONE);
        container.setLayout(new FormLayout());

        // create outer layout
        thereIsNoLabel = new Label(container, SWT.NONE);
        final FormData fd_thereIsNoLabel = new FormData();
        fd_thereIsNoLabel.bottom = new FormAttachment(0, 23);
        fd_thereIsNoLabel.top = new FormAttachment(0, 10);
        fd_thereIsNoLabel.right = new FormAttachment(0, 192);
        fd_thereIsNoLabel.left = new FormAttachment(0, 10);
        thereIsNoLabel.setLayoutData(fd_thereIsNoLabel);
        thereIsNoLabel.setText(Messages.ServiceDataMapEditor_NoDataMessage);

        final int index = addPage(container);
        setPageText(index, Messages.ServiceDataMapEditor_DataNotFound);

        return container;
    }

    /**
     * Create a page for a Service type.
     * 
     * @param serviceType
     *            - A Service type
     * @return the created page
     */
    private Composite createPropertiesPage(final String serviceType)
    {
        // The page contents will be stored in a composite.
        Composite composite = null;

        // Create a properties page for the service type.
        composite = new Composite(getContainer(), SWT.NONE);
        composite.setLayout(new FormLayout());
        createPage(composite, serviceType);

        final int index = addPage(composite);
        setPageText(index, serviceType);

        return composite;
    }

    /**
     * Adds a table column to the specified table with the supplied properties.
     * 
     * @param table
     *            A Table to add a table column to.
     * @param text
     *            Title text for the new table column.
     * @param data
     *            - Property data for the new table column.
     * @param listener
     *            - A Sort Listener.
     */
    private void addTableColumn(Table table, String text, String data, Listener listener)
    {
        TableColumn newColumnTableColumn = null;

        newColumnTableColumn = new TableColumn(table, SWT.NONE);
        newColumnTableColumn.setWidth(200);
        newColumnTableColumn.setText(text);
        newColumnTableColumn.setData(data);
        newColumnTableColumn.setMoveable(true);
        newColumnTableColumn.addListener(SWT.Selection, listener);
    }

    /**
     * If the supporting icons are available in the plugin's common directory, (re)load them into
     * the Eclipse image system.
     */
    private void retrieveImages()
    {
        // A missing icon file leaves its image null, and rows are then drawn without that icon.
        ImageDescriptor descriptor = Plugin.getImageDescriptorNoPath(MAPPED_ICON);
        if (descriptor != null) {
            if (this.mappedIconImg != null) {
                this.mappedIconImg.dispose();
            }
            this.mappedIconImg = descriptor.createImage();
        }

        descriptor = Plugin.getImageDescriptorNoPath(UNMAPPED_ICON);
        if (descriptor != null) {
            if (this.unmappedIconImg != null) {
                this.unmappedIconImg.dispose();
            }
            this.unmappedIconImg = descriptor.createImage();
        }
        descriptor = Plugin.getImageDescriptorNoPath(AUTOMAPPED_ICON);
        if (descriptor != null) {
            if (this.automappedIconImg != null) {
                this.automappedIconImg.dispose();
            }
            this.automappedIconImg = descriptor.createImage();
        }
        descriptor = Plugin.getImageDescriptorNoPath(INFO_ICON);
        if (descriptor != null) {
            if (this.infoIconImg != null) {
                this.infoIconImg.dispose();
            }
            this.infoIconImg = descriptor.createImage();
        }
    }

    /**
     * Resize the specified table column of the supplied table.
     * 
     * @param table
     *            - A Table.
     * @param col
     *            - Column position
     */
    private void resizeColumn(Table table, int col)
    {
        final TableColumn tableCol = table.getColumn(col);
        tableCol.pack();

        final GC gc = new GC(table.getDisplay().getShells()[0]);
        gc.setFont(table.getFont());
        final String columnHeader = tableCol.getText();
        // pack fits the column to its cells, and the header text plus 42 pixels is then the
        // minimum width. For example, a header 100 pixels wide gives the column at least 142
        // pixels.
        final int headerWidth = gc.stringExtent(columnHeader).x + 42;
        final int colWidth = tableCol.getWidth();

        if (colWidth < headerWidth) {
            tableCol.setWidth(headerWidth);
        }
        // The GC was created on the first shell and must be disposed here.
        gc.dispose();
    }

    /**
     * Gets a globalized string based on the value of an internal resource key.
     * 
     * @param originalName
     *            - The internal name string
     * @return resource
     */
    public static String getGlobalizedColumnLabel(String originalName)
    {
        // The resource key is the prefix followed by the internal name, for example
        // "ServiceFieldLabel_Type", with the internal name passed as the second argument.
        return Messages.getString(SERVICE_LABEL_PREFIX + originalName, originalName);
    }

    /**
     * Creates the table wrapper contents for the "Pages" that are displayed within the Migration
     * Map Editor area for the service type page.
     * 
     * @param parent
     *            A Composite to hold the created table
     * @param serviceType
     *            The service type shown on this page
     */
    public void createPage(Composite parent, String serviceType)
    {
        final HashMap<String, Integer> mapProperties = new HashMap<String, Integer>();
        final HashMap<String, String> propertyMap = Service.getServiceProperties(serviceType);
        final Set<String> propertyKeys = propertyMap.keySet();
        final DataMapCellHandler.SharedData sd = new DataMapCellHandler.SharedData();

        sd.nToOneSupported = false;
        sd.infoIconImg = this.infoIconImg;
        // setup icons
        sd.mappedIconImg = this.mappedIconImg;
        sd.unmappedIconImg = this.unmappedIconImg;
        sd.automappedIconImg = this.automappedIconImg;

        // index of the id within a half-map row for source/destination
        sd.sourceNameField = 1;
        sd.destNameField = 1;

        // get data specific for half maps
        this.getHalfMapData(serviceType, sd, this.sourceHalfMap, this.destHalfMap);

        // create Table
        final Table table = new Table(parent, SWT.MULTI | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
        // setup the table editor
        sd.editor = new TableEditor(table);
        sd.editor.horizontalAlignment = SWT.LEFT;
        sd.editor.grabHorizontal = true;

        final FormData fd_table = new FormData();
        fd_table.bottom = new FormAttachment(100, -10);
        fd_table.right = new FormAttachment(100, -10);
        fd_table.top = new FormAttachment(0, 10);
        fd_table.left = new FormAttachment(0, 10);
        table.setLayoutData(fd_table);

        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        // sorts the rows when a column header is clicked
        final MapSortListener sortListener = new MapSortListener(sd, table, Math.max(4, 2 * propertyKeys.size() + 4));
        table.setSortDirection(SWT.UP);

        // info icon column
        TableColumn tableCol;
        tableCol = new TableColumn(table, SWT.CENTER);
        tableCol.setWidth(25);
        // The info column gets no sort listener, so clicking its header does not sort; the status
        // column next to it does.
        tableCol.setMoveable(false);
        tableCol.setResizable(true);

        // mapping status icon column
        tableCol = new TableColumn(table, SWT.CENTER);
        tableCol.setWidth(18);
        tableCol.addListener(SWT.Selection, sortListener);
        tableCol.setMoveable(false);
        tableCol.setResizable(true);

        String property;
        String columnLabel;
        final Iterator<String> propertyKeysIt = propertyKeys.iterator();
        int column = 0;
        // holds human readable column names in same order as table columns.
        // these are used for the tool tips for field name columns when hovering
        final ArrayList<String> globalizedFieldNames = new ArrayList<String>();
        property = getGlobalizedColumnLabel("Type"); //$NON-NLS-1$
        globalizedFieldNames.add(property);

        // initialize the set of readonly columns and readonly/secure columns
        int idx = 2;
        while (propertyKeysIt.hasNext()) {
            property = propertyKeysIt.next();
            columnLabel = getGlobalizedColumnLabel(property);
            globalizedFieldNames.add(columnLabel);

            this.addTableColumn(table, NLS.bind(Messages.DataMapEditor_11, columnLabel), property, sortListener);
            this.addTableColumn(table, NLS.bind(Messages.DataMapEditor_12, columnLabel), property, sortListener);
            mapProperties.put(property, column++);

            // A secure ("S") property hides both its source and its destination cell.
            if ("S".equals(propertyMap.get(property))) { //$NON-NLS-1$
                sd.secureHash.add(idx); // for source view
                sd.secureHash.add(idx + 1); // for target view
            }

            // all source fields are readonly, so add the index for this field data
            sd.readOnlyHash.add(idx++);

            // Destination cells stay editable unless the property is "R" or "S". addRow highlights
            // only the editable cells.
            if ("R".equals(propertyMap.get(property)) || "S".equals(propertyMap.get(property))) { //$NON-NLS-1$ //$NON-NLS-2$
                // this column is readonly for both source and target, so add
                // the readonly index for the target view
                sd.readOnlyHash.add(idx);
            }
            ++idx;
        }

        // add the "Label" column
        property = getGlobalizedColumnLabel("Label"); //$NON-NLS-1$
        globalizedFieldNames.add(property);
        // The label columns are added last, so their indices are count - 2 and count - 1. addRow
        // and addMappedRowToMap rely on those positions.
        sd.sourceLabelColumn = table.getColumnCount();
        this.addTableColumn(table, NLS.bind(Messages.DataMapEditor_11, property), "Label", sortListener); //$NON-NLS-1$
        sd.destLabelColumn = table.getColumnCount();
        this.addTableColumn(table, NLS.bind(Messages.DataMapEditor_12, property), "Label", sortListener); //$NON-NLS-1$
        mapProperties.put(property, column++);

        // Create the a TableItem Row for each Service item of the
        // corresponding type.

        // setup HSB colors for highlighting customizable table column
        final float[] editFGColor = table.getForeground().getRGB().getHSB();
        final float[] editBGColor = table.getBackground().getRGB().getHSB();
        final Color fgColor = new Color(table.getDisplay(), new RGB(editFGColor[0], editFGColor[1], editFGColor[2]));
        // Editable cells keep the table background's hue and saturation with the brightness fixed
        // at 0.9. Their foreground is the table foreground unchanged.
        final Color bgColor = new Color(table.getDisplay(), new RGB(editBGColor[0], editBGColor[1], .9f));
        table.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event)
            {
                fgColor.dispose();
                bgColor.dispose();
            }
        });

        // add table elements from full migration map
        final Vector<ServicePair> servicePairs = this.map.get(serviceType);

        // this is a mapping of the service ID to the row in the table (TableItem.getText())
        sd.tableSrcIdIndex = new HashMap<String, Integer>(servicePairs.size());
        // this is mapping of the destination service ID of any mapped Services to their
        // respective source rows
        sd.mappedDestIds = new HashMap<String, ArrayList<ArrayList<String>>>(servicePairs.size());
        int rowNum = 0;
        if (servicePairs != null) {
            for (final Iterator<ServicePair> servicePairIt = servicePairs.iterator(); servicePairIt.hasNext();) {
                final ServicePair servicePair = servicePairIt.next();
                final Service sourceService = servicePair.getSource();
                final Service destService = servicePair.getDestination();

                // add content row
                final TableItem item = addRow(table, mapProperties, sd, sourceService, destService, fgColor, bgColor);
                // Column 2 is the source id, and the stored number is the row's position in
                // servicePairs. If a source id repeats, only its last row is kept.
                sd.tableSrcIdIndex.put(item.getText(2), rowNum++);
                addMappedRowToMap(sd.mappedDestIds, item, table.getColumnCount());
            }
        }

        final int numColumns = table.getColumnCount();

        // resize the columns based on the content
        for (int i = 2; i < numColumns; i++) {
            this.resizeColumn(table, i);
        }

        // Add mouse click listeners to grid
        final MapMouseAdapter mouseListener = new ServiceMapMouseAdapter(this, sd, table);
        table.addMouseListener(mouseListener);
        table.setToolTipText(""); //$NON-NLS-1$

        final MapInfoHoverListener hoverListener = new MapInfoHoverListener(table, globalizedFieldNames);
        table.addListener(SWT.Dispose, hoverListener);
        table.addListener(SWT.KeyDown, hoverListener);
        table.addListener(SWT.MouseMove, hoverListener);
        table.addListener(SWT.MouseHover, hoverListener);

        // The three entries are added together so that the same index in types and tables names
        // the same service type, which writeTablesToData relies on.
        this.types.add(serviceType);
        this.tables.add(table);
        this.sharedData.put(serviceType, sd);
    }

    /**
     * Adds a row to the specified Table with the supplied data and properties.
     * 
     * @param table
     *            A Table to add a row to.
     * @param mapProperties
     *            A Hash for mapping string properties to Integers.
     * @param sd
     *            The shared data of the table.
     * @param srcService
     *            A source Service to add the the table row.
     * @param destService
     *            A destination Service to add the the table row.
     * @param fgColor
     *            - A foreground color for editable cells.
     * @param bgColor
     *            - A background color for editable cells.
     * @return the created row
     */
    private TableItem addRow(Table table, final HashMap<String, Integer> mapProperties,
            DataMapCellHandler.SharedData sd, Service srcService, Service destService, Color fgColor, Color bgColor)
    {
        final TableItem row = new TableItem(table, SWT.NONE);

        String property;
        String value;
        Integer columnIndex;
        Set<String> propertySet;

        propertySet = srcService.getPropertySet();
        if (propertySet != null) {
            row.setImage(0, this.infoIconImg); // info icon
            for (final Iterator<String> propertyIt = propertySet.iterator(); propertyIt.hasNext();) {
                property = propertyIt.next();
                value = srcService.getPropertyValue(property);
                columnIndex = mapProperties.get(property);

                if (columnIndex != null) {
                    // index is offset by 2 because columns 0 and 1 hold the icons
                    final int targetCol = 2 * columnIndex + 2;
                    // check if this is a secure field from this service view (source)
                    if (sd.secureHash.contains(targetCol)) {
                        // if so, store away the actual secure data in the item data
                        row.setData(String.valueOf(targetCol), value); // supposed to be string
                        value = Messages.DataMapEditor_HiddenText; // put in the hidden value
                    }

                    row.setText(targetCol, value);
                }
            }
        }

        propertySet = destService.getPropertySet();
        // A row counts as mapped unless column 3 holds "###". A destination service without that
        // property leaves the row mapped.
        boolean isMapped = true;
        if (propertySet != null) {
            for (final Iterator<String> propertyIt = propertySet.iterator(); propertyIt.hasNext();) {
                property = propertyIt.next();
                value = destService.getPropertyValue(property);
                columnIndex = mapProperties.get(property);

                if (columnIndex != null) {
                    // index is offset by 2 because columns 0 and 1 hold the icons
                    final int targetCol = 2 * columnIndex + 3;

                    // check if this is a secure field from this service view (target)
                    if (sd.secureHash.contains(targetCol)) {
                        // if so, store away the actual secure data in the item data
                        row.setData(String.valueOf(targetCol), value); // supposed to be string
                        value = Messages.DataMapEditor_HiddenText; // put in the hidden value
                    }

                    row.setText(targetCol, value);

                    // if this column isn't read-only, highlight it with background and foreground colors
                    if (!sd.readOnlyHash.contains(targetCol)) {
                        row.setBackground(targetCol, bgColor);
                        row.setForeground(targetCol, fgColor);
                    }
                    // check if the current service is 'mapped'
                    if (targetCol == 3) {
                        if ("###".equals(value)) { //$NON-NLS-1$
                            isMapped = false;
                            continue;
                        } else {
                            isMapped = true;
                        }
                    }
                }
            }
        }

        // add the labels to the last columns of the table row.
        int lastCol = table.getColumnCount() - 2;
        row.setText(lastCol++, srcService.getLabel()); // source
        row.setBackground(lastCol, bgColor);
        row.setForeground(lastCol, fgColor);
        row.setText(lastCol, destService.getLabel()); // destination

        // set icon based on if the item has been mapped or not
        if (!isMapped) {
            row.setImage(1, this.unmappedIconImg);
            // The text "1", "2" or "3" is the hidden status key in this column. writeTableToData
            // reads "1" back to mark the pair unmatched, so these values must stay in step with
            // it.
            row.setText(1, "1"); //$NON-NLS-1$
        } else if (!srcService.getLabel().equals("") //$NON-NLS-1$
                && srcService.getLabel().equals(destService.getLabel())) {
            // mapped AND labels exist and match, so set to match icon
            row.setImage(1, this.mappedIconImg);
            row.setText(1, "2"); //$NON-NLS-1$
        } else {
            // mapped, but the labels did not exist, so make this an automapped item
            row.setImage(1, this.automappedIconImg);
            row.setText(1, "3"); //$NON-NLS-1$
        }

        // hide the status sort key text behind the icon
        row.setForeground(1, row.getBackground(1));

        return row;
    }

    /**
     * Builds the half-map row lists for one service type from srcHMData and dstHMData into sd.
     */
    private void getHalfMapData(String serviceType, DataMapCellHandler.SharedData sd, ServiceHalfMap sourceHalfMap,
            ServiceHalfMap destHalfMap)
    {
        // create a 2-d array of data as well as an array sorted by id
        // for both source and destination. This will allow us to display
        // unique labels for multiple entries where an exact duplicate label is selected
        ArrayList<ArrayList<String>> src = this.convertServiceTree(this.srcHMData
                .getServiceTreeForGivenType(serviceType));
        // Rows are sorted by index 1, the first property value after the label at index 0.
        // getLabels and the sourceNameField/destNameField settings treat that value as the id.
        sd.indexSrcHalfMapData = new ArrayList<ArrayList<String>>(src);
        // sort the array in place
        this.sortArray(sd.indexSrcHalfMapData, 1);

        ArrayList<ArrayList<String>> dest = this.convertServiceTree(this.dstHMData
                .getServiceTreeForGivenType(serviceType));
        sd.indexDestHalfMapData = new ArrayList<ArrayList<String>>(dest);
        // sort the array in place
        this.sortArray(sd.indexDestHalfMapData, 1);

        // make a copy of the src and dest data that can be permutated if we sort the data
        // (based on what grid column the user clicks on)
        sd.sortedSrcHalfMapData = new ArrayList<ArrayList<String>>(src);
        sd.sortedDestHalfMapData = new ArrayList<ArrayList<String>>(dest);

        // get the labels in a hash array set, used to determine if we should append a unique id
        // to a multiple entry
        sd.sourceLabels = this.getLabels(sd.indexSrcHalfMapData);
        sd.destLabels = this.getLabels(sd.indexDestHalfMapData);
    }

    private ArrayList<ArrayList<String>> convertServiceTree(TreeSet<Service> set)
    {
        final ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();

        // A null set yields an empty list.
        if (set != null) {
            final Iterator<Service> itSvc = set.iterator();

            while (itSvc.hasNext()) {
                final Service svc = itSvc.next();
                final ArrayList<String> arr = new ArrayList<String>();

                arr.add(svc.getLabel());
                // The row layout is the label at index 0, then the values in the order the type
                // declares them, which is the order of the table's columns.
                final Iterator<String> itp = Service.getServiceProperties(svc.getType()).keySet().iterator();

                while (itp.hasNext()) {
                    arr.add(svc.getPropertyValue(itp.next()));
                }

                ret.add(arr);
            }
        }

        return ret;
    }

    /**
     * Adds the source data of a mapped row to the map, keyed by the destination ID of the row.
     * Each entry holds the source label followed by the source property values.
     */
    private void addMappedRowToMap(HashMap<String, ArrayList<ArrayList<String>>> map, TableItem item, int count)
    {
        // Column 3 holds the destination id. Several source rows may point at the same destination
        // id, so each key collects a list of rows.
        final String key = item.getText(3).trim(); // the destination ID
        // only include mapped rows, not the ones with the "###" key
        if (!key.equals("###")) { //$NON-NLS-1$
            // With 10 columns the row holds the source label from column 8 and the source values
            // from columns 2, 4 and 6, which is (10 - 2) / 2 = 4 entries.
            final ArrayList<String> row = new ArrayList<String>((count - 2) / 2);
            row.add(item.getText(count - 2));
            for (int col = 2; col < count - 2; col += 2) {
                row.add(item.getText(col));
            }

            if (map.containsKey(key)) {
                map.get(key).add(row);
            } else {
                final ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
                rows.add(row);
                map.put(key, rows);
            }
        }
    }

    /**
     * Maps each non-empty label of the half-map data to the set of ids using it. Each row holds
     * the label first and the id second.
     */
    private HashMap<String, Set<String>> getLabels(ArrayList<ArrayList<String>> dataArray)
    {
        String key;
        String id;
        final int length = dataArray.size();
        final HashMap<String, Set<String>> labelMap = new HashMap<String, Set<String>>();

        for (int i = 0; i < length; i++) {
            final ArrayList<String> row = dataArray.get(i);
            key = row.get(0); // get the label
            if (key != null) {
                key = key.trim();
                // skip entries with no label
                if (key.length() > 0) {
                    id = row.get(1); // get the id, this is the second column
                    this.addLabelToMap(labelMap, key, id);
                }
            }
        }

        return labelMap;
    }

    protected void addLabelToMap(HashMap<String, Set<String>> map, String key, String id)
    {
        if (map.containsKey(key)) {
            map.get(key).add(id);
        } else {
            // A TreeSet keeps the ids for one label sorted and without duplicates.
            final Set<String> rows = new TreeSet<String>();
            rows.add(id);
            map.put(key, rows);
        }
    }

    private void sortArray(ArrayList<ArrayList<String>> dataArray, int sortCol)
    {
        Collections.sort(dataArray, new DataMapCellHandler.StringArrayComparator(sortCol));
    }

    /**
     * Update Map Editor title component with the specified information.
     */
    void updateTitle()
    {
        final IEditorInput input = this.getEditorInput();
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }

    /**
     * Set focus on the form.
     * 
     * {@inheritDoc}
     */
    @Override
    public void setFocus()
    {
        // composites holds one entry per page in page order, so the active page index selects the
        // matching composite.
        final Composite comp = this.composites.get(getActivePage());
        comp.setFocus();
    }

    @Override
    public void setIsDirty(boolean dirty)
    {
        // This editor is passed as owner to each page's mouse adapter. Firing PROP_DIRTY makes the
        // workbench read isDirty again.
        this.dirty = dirty;
        // set the editor to the dirty state on model changed events
        this.firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /**
     * Writes data stored in in each table to data objects
     */
    private void writeTablesToData()
    {
        // prep new map
        this.map = new HashMap<String, Vector<ServicePair>>();

        // walk through types array
        for (int i = 0; i < this.tables.size(); i++) {
            // service type
            final String type = this.types.get(i);
            // service's table
            final Table table = this.tables.get(i);

            // The map is rebuilt from the tables, so only service types that have a page are
            // saved.
            this.writeTableToData(type, table);
        }
    }

    /**
     * Writes data stored in a table to a data objects
     */
    private void writeTableToData(String type, Table table)
    {
        // the list associated with this type in map
        Vector<ServicePair> list = new Vector<ServicePair>();
        String value;
        String propName;

        final DataMapCellHandler.SharedData sd = this.sharedData.get(type);

        // for each row in table
        for (int row = 0; row < table.getItemCount(); row++) {
            // get the row item
            final TableItem item = table.getItem(row);

            final HashMap<String, String> srcMap = new HashMap<String, String>();
            final HashMap<String, String> destMap = new HashMap<String, String>();

            // for each source and target column
            for (int col = 2; col < table.getColumnCount() - 2; col++) {
                // get the property name
                propName = (String) table.getColumn(col).getData();

                // get the source value from local storage (if set for security), or the UI text
                value = (String) item.getData(String.valueOf(col));
                if (value == null) {
                    value = item.getText(col);
                }
                srcMap.put(propName, value);

                // get the destination value from local storage (if set for security), or the
                // UI text
                value = (String) item.getData(String.valueOf(++col));
                if (value == null) {
                    value = item.getText(col);
                }
                destMap.put(propName, value);
            }

            // create the source and target
            final Service source = new Service(type, item.getText(sd.sourceLabelColumn), srcMap);
            // The labels come from the recorded label columns, which the value loop above never
            // reaches.
            final Service dest = new Service(type, item.getText(sd.destLabelColumn), destMap);
            // create the pair
            final ServicePair pair = new ServicePair(source, dest);

            // check if this pair is unmapped
            if ("1".equals(item.getText(1))) { //$NON-NLS-1$
                pair.setUnmatched();
            }
            // add it to the list
            list.add(pair);
        }

        // add the list to the map
        this.map.put(type, list);
    }

    private void writeHalfMapLabels()
    {
        // foreach type
        String serviceType;
        final Iterator<String> itTypes = this.types.iterator();

        while (itTypes.hasNext()) {
            // for each type
            serviceType = itTypes.next();

            final DataMapCellHandler.SharedData sd = this.sharedData.get(serviceType);

            //
            // write src half map
            //
            // foreach src entry
            ArrayList<ArrayList<String>> sdshmd = sd.indexSrcHalfMapData;
            for (ArrayList<String> srcRow : sdshmd) {
                final String srcLabel = srcRow.get(0);
                final String srcId = srcRow.get(1);

                // get the service object
                final Service srcSvc = this.srcHMData.getServiceBasedOnTypeAndName(serviceType, srcId);

                // Only labels that differ are set, so unchanged services are left as they were.
                if (!srcLabel.equals(srcSvc.getLabel())) {
                    srcSvc.setLabel(srcLabel);
                }
            }

            // write dest half map
            //
            // foreach dest entry
            ArrayList<ArrayList<String>> sddhmd = sd.indexDestHalfMapData;
            for (ArrayList<String> destRow : sddhmd) {
                final String destLabel = destRow.get(0);
                final String destId = destRow.get(1);

                // get the service object
                final Service destSvc = this.dstHMData.getServiceBasedOnTypeAndName(serviceType, destId);

                if (!destLabel.equals(destSvc.getLabel())) {
                    destSvc.setLabel(destLabel);
                }
            }
        }
    }

    /**
     * Reverse lookup of getGlobalizedColumnLabel over Service.serviceColumnNames. Returns the
     * first name whose globalized label matches, or null if none does.
     */
    public static String getOriginalColumnLabel(String globalizedName)
    {
        for (int i = 0; i < Service.serviceColumnNames.length; i++) {
            final String originalColumnName = Service.serviceColumnNames[i];

            if (getGlobalizedColumnLabel(originalColumnName).equals(globalizedName)) {
                return originalColumnName;
            }
        }

        return null;
    }

    /**
     * Commit the changes the user made on this editor to the half maps and the
     * {@link ServiceDataMap}.
     * 
     * {@inheritDoc}
     */
    @Override
    public void doSave(final IProgressMonitor monitor)
    {
        try {
            // write the edited labels back to the half maps
            this.writeHalfMapLabels();
            this.sourceHalfMap.useWorkingCopyOfServiceData(this.srcHMData);
            this.destHalfMap.useWorkingCopyOfServiceData(this.dstHMData);
            // The half maps are saved before the map itself. If any save aborts, the rest is
            // skipped and the editor stays dirty.
            this.sourceHalfMap.saveEnvData();
            this.destHalfMap.saveEnvData();

            // save tables to the map
            this.writeTablesToData();

            // hand the map over to the model
            this.model.useWorkingCopyOfServiceData(this.map);
            // save updates
            this.model.saveEnvData();

            // set dirty to false
            this.setIsDirty(false);
            // update the src-dest pair editor's data as well
            final String editorName = ((SourceDestPair) this.model.getParent()).getText();
            // The open pair editor is updated only after a successful save, since an abort jumps
            // straight to the catch.
            DeployEditorBase.updateOpenPairEditor(editorName, this.model.getMapType());
        } catch (final AbortOperationException e) {
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
                    Messages.EnvironmentDataEditor_2 + e.getMessage());
        }
    }

    /**
     * Save-as is not implemented for this editor.
     * 
     * {@inheritDoc}
     */
    @Override
    public void doSaveAs()
    {
    }

    /**
     * Reloads the map from its file and rebuilds every page, dropping unsaved edits. Returns false
     * when the load aborts, leaving the current pages untouched.
     */
    public boolean refresh(final boolean silentMode)
    {
        try {
            ((DataMap) this.model).loadEnvData();
        } catch (final AbortOperationException e) {
            return false;
        }

        // Table editors are disposed before the tables that own them are disposed below.
        this.clearSharedDataResources();

        final int activePage = this.getActivePage();

        // remove all the pages
        for (int i = this.getPageCount() - 1; i >= 0; i--) {
            // Pages are removed from the highest index down so the indices still to be removed
            // stay valid.
            this.removePage(i);
        }

        // dispose the pages controls
        if (this.tables != null) {
            for (final Table table : this.tables) {
                table.dispose();
            }
            this.tables.clear();
        }

        for (final Composite comp : this.composites) {
            comp.dispose();
        }
        this.composites.clear();

        // recreate the tables and composites
        this.createPages();

        // if the old active page no longer exists, set the active page to the first one (index 0)
        this.setActivePage(activePage < this.getPageCount() ? activePage : 0);

        // The rebuilt pages hold no unsaved changes. The property change lets the workbench update
        // its save state.
        this.setIsDirty(false);

        return true;
    }

    /**
     * Disposes each page's table editor and empties sharedData. Does nothing when no pages were
     * built.
     */
    private void clearSharedDataResources()
    {
        if (this.sharedData != null) {
            for (DataMapCellHandler.SharedData sd : this.sharedData.values()) {
                if (sd.editor != null) {
                    sd.editor.dispose();
                    sd.editor = null;
                }
            }
            this.sharedData.clear();
        }
    }

    @Override
    public void dispose()
    {
        // dispose the icons
        if (this.infoIconImg != null) {
            this.infoIconImg.dispose();
            this.infoIconImg = null;
        }
        if (this.mappedIconImg != null) {
            this.mappedIconImg.dispose();
            this.mappedIconImg = null;
        }
        if (this.unmappedIconImg != null) {
            this.unmappedIconImg.dispose();
            this.unmappedIconImg = null;
        }
        if (this.automappedIconImg != null) {
            this.automappedIconImg.dispose();
            this.automappedIconImg = null;
        }

        this.clearSharedDataResources();

        super.dispose();
    }

    @Override
    public void setPrimaryTreeNode(final ITreeNodeAdapter primaryNode)
    {
        this.parentTreeNode = primaryNode;
    }

    @Override
    public ITreeNodeAdapter getPrimaryTreeNode()
    {
        return this.parentTreeNode;
    }

    @Override
    public void setMyTreeNode(final ITreeNodeAdapter self)
    {
        this.myTreeNode = self;
    }

    @Override
    public ITreeNodeAdapter getMyTreeNode()
    {
        return this.myTreeNode;
    }

    /**
     * Mouse handling for service map tables; cell edits use a plain ComboBoxHandler.
     */
    public class ServiceMapMouseAdapter extends MapMouseAdapter
    {
        public ServiceMapMouseAdapter(DataMapCellHandler.DirtyStateHandler owner, DataMapCellHandler.SharedData sd,
                Table table)
        {
            super(owner, sd, table);
        }

        /**
         * Gets the combo handler used for Service data maps.
         * 
         * @return Returns a new ComboBoxHandler.
         */
        @Override
        protected ComboBoxHandler getComboBoxHandler()
        {
            return new ComboBoxHandler();
        }
    }
}
