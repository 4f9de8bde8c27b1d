/*
 * Builds the wizard page that shows the results of validating an object-store reassignment.
 * createControl loads a properties file whose path comes from the wizard's action and counts exact
 * status values into nOKs, nWarnings and nErrors. It then writes the header summary and renders
 * one section per recognized property name: errors first, then warnings, then passes. Each
 * add...Section method picks a message from the index validateValue returns, stores title, body
 * markup and help id in the shared section fields, and passes them to addSection, which lays out
 * the grid rows. Detail lines come from further properties whose names start with a
 * section-and-status prefix, bound into templates from two static maps. canFlipToNextPage and
 * getNextPage read nErrors to keep the user here or close the dialog, and getNextPage adds a
 * finish page to the wizard.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.VStatus;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.ReassignObjectStore;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Wizard page showing the validation results of the object store reassignment.
 *
 */
public class ReassignOSWizardPageValidation extends WizardPage {

    /**
     * One logger shared by all instances; used when the result file can't be loaded and when
     * getNextPage closes the dialog.
     */
    private static BaseLogger logger = BaseLogger.getBaseLogger(ReassignOSWizardPageValidation.class, SubSystem.FDM);

    // UI
    private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
    /**
     * Three-column grid that receives every section; created in createControl as the content of
     * scrolledComposite, so no section may be added before createControl has run.
     */
    private Composite container = null;

    /**
     * Filled once by propertiesCount during createControl (nErrors also when the result file
     * can't be read) and read by the getters, canFlipToNextPage and getNextPage.
     */
    private int nOKs = 0;
    private int nWarnings = 0;
    private int nErrors = 0;
    /**
     * Counts getNextPage calls. It starts at -1, so the first call raises it to 0 and never closes
     * the dialog; only the second and later calls can close it when errors exist.
     */
    private int nNext = -1;

    /**
     * Null until createControl runs, then the loaded validation results. addSections and the
     * get...Text helpers read it, so they must only run after loading has succeeded.
     */
    private Properties properties = null;

    /**
     * Scratch state shared by the section methods: each one sets these four fields and then calls
     * addSection. A switch that matches no case leaves sectionText as the previous section set it.
     */
    private String sectionTitle = "";
    private String sectionText = "";
    private String sectionCtrl = "";
    /**
     * Read inside addSection as the hyperlink label and help context id. Every section method
     * overwrites both fields before calling addSection, so these initial values never reach a
     * link.
     */
    private String sectionUrlTitle = "How to configure this and that...";
    private String sectionUrl = "http://www.vendor.example";

    /**
     * The page's control. The resize and paint listeners in createControl reach its scroll bars
     * through this field.
     */
    ScrolledComposite scrolledComposite;
    
    /**
     * Replaced in createControl by the lists from the object-stores page when that page exists;
     * otherwise they stay as these empty lists.
     */
    ArrayList <String> existingOSs = new ArrayList<String>();
    ArrayList <String> reassignOSs = new ArrayList<String>();
    ArrayList <String> missingDBCOSs = new ArrayList<String>();
    
    /**
     * Registered in ir under the localized status labels. addSection takes only the pass image
     * from ir; warning and error rows use the display's system icons instead.
     */
    ImageDescriptor imgOK = Plugin.getImageDescriptorNoPath("passed_36.gif");
    ImageDescriptor imgWarning = Plugin.getImageDescriptorNoPath("moreinfo_icon.gif");
    ImageDescriptor imgError = Plugin.getImageDescriptorNoPath("delete_icon.gif");
    /**
     * Owns the images it creates from the registered descriptors and frees them when dispose runs.
     */
    ImageRegistry ir = new ImageRegistry();
    /**
     * Shell location and size are captured in createControl before the sections are built. They
     * are restored once the sections are in place and again on the first resize event.
     */
    private Shell shell;
    private Point shellLoc = null;
    private Point shellSize = null;
    /**
     * Starts at -1, so the test nResize++ < 0 in the resize listener is true only on the first
     * event. After that the user can resize freely.
     */
    int nResize = -1;

    /**
     * Create the wizard.
     */
    public ReassignOSWizardPageValidation() {
        // The page name, not the title shown to the user; setPageTitle sets the visible title and
        // description.
        super("wizardPage");
    }

    /*
     * (non-Javadoc)
     * Adds the finish page to the wizard at run time; closes the wizard if validation reported errors.
     */
    public IWizardPage getNextPage() {
        // Counting happens before the error check, so the check sees 0 on the first call and 1 or
        // more afterwards.
        nNext++;
        if (nNext > 0 && nErrors != 0) {
            logger.error("Validation returns error.  Tool exits.");
            // The cast requires the wizard to run in a WizardDialog; any other container would
            // throw ClassCastException here.
            WizardDialog wizDlg = (WizardDialog) getWizard().getContainer();
            wizDlg.close();
        }

        // Each call creates a new finish page, records it in the wizard's pageFinish field and
        // adds it to the wizard. The method then returns it even if the dialog was just closed.
        ReassignOSWizardPageFinish page = new ReassignOSWizardPageFinish();
        ((ReassignOSWizard) getWizard()).pageFinish = page;
        ((ReassignOSWizard) getWizard()).addPage(page);
        return page;
    }


    /*
     * (non-Javadoc)
     * With no errors on this page can proceed to the next panel.
     */
    public boolean canFlipToNextPage() {
        // Next stays disabled whenever any error was counted. nErrors only changes in
        // propertiesCount and when the result file can't be read.
        if (nErrors != 0) {
            // Returning false disables Next. Any error, including a result file that can't be
            // read, keeps the user on this page.
            return false;
        }
        return true;
    }
    

	/**
	 * Set the page increment for a scrollbar according to its visible thumb size.
	 * 
	 * @param bar
	 *            Horizontal or vertical scroll bar.
	 * @return true if the page increment was set, false otherwise
	 */
	private boolean setScrollBarPageSize(ScrollBar bar) {

		// The style word is compared as a whole, so the bar counts as horizontal only when its
		// style equals SWT.HORIZONTAL exactly. Otherwise thumb height and bar height are used.
		int style = bar.getStyle();
		boolean isHorizontal = (style == SWT.HORIZONTAL);
		Rectangle thumbRect = bar.getThumbBounds();
		int thumbSize = isHorizontal ? thumbRect.width : thumbRect.height;
		int barSize = isHorizontal ? bar.getSize().x : bar.getSize().y;
		
		// Before the bar has been laid out its size is 0, and the division below would throw
		// ArithmeticException, so the call does nothing and reports false.
		if (barSize == 0) return false;
		
		int barMax = bar.getMaximum();
		int barMin = bar.getMinimum();
		// Scales the visible thumb length into value units so that one trough click moves one
		// visible page. For example, max 100, min 0, thumb 50 px and bar 200 px give 100*50/200 =
		// 25. Multiplying first keeps integer division from truncating to 0.
		int pageInc = (barMax - barMin) * thumbSize / barSize;

		bar.setPageIncrement(pageInc);
		return true;
	}
	
    
    /**
     * Create contents of the wizard.
     * @param parent parent composite
     */
    public void createControl(Composite parent) {
    	
    	// This scrolled composite is the page's control; the section grid sits inside it and
    	// scrolls when it is larger than the visible area.
    	scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
    	scrolledComposite.setAlwaysShowScrollBars(false);
    	FormData fd_scrolledComposite = new FormData();
    	// The form offsets leave 20 px at the right and bottom and 10 px at the top. They apply
    	// only when the parent lays out its children with a FormLayout.
    	fd_scrolledComposite.bottom = new FormAttachment(100, -20);
    	fd_scrolledComposite.right = new FormAttachment(100, -20);
    	fd_scrolledComposite.top = new FormAttachment(0, 10);
    	fd_scrolledComposite.left = new FormAttachment(0, 0);
    	scrolledComposite.setLayoutData(fd_scrolledComposite);
    	formToolkit.adapt(scrolledComposite);
    	formToolkit.paintBordersFor(scrolledComposite);
    	// Expanding in both directions stretches the content to fill the viewport. The minimum
    	// size set at the end of createControl decides when scroll bars appear.
    	scrolledComposite.setExpandHorizontal(true);
    	scrolledComposite.setExpandVertical(true);
        
    	// Page increments depend on the current thumb and bar sizes, so both bars are recalculated
    	// whenever the parent is resized.
    	parent.addListener(SWT.Resize, new Listener() {
    		public void handleEvent(Event e) {
    			setScrollBarPageSize(scrolledComposite.getHorizontalBar());
    			setScrollBarPageSize(scrolledComposite.getVerticalBar());
    		}
    	});
    
    	// Also recalculated on every paint of the parent, which catches size changes after the
    	// first layout, when a bar's size was still 0.
    	parent.addPaintListener(new PaintListener() {
    		public void paintControl(PaintEvent e) {
    			setScrollBarPageSize(scrolledComposite.getHorizontalBar());
    			setScrollBarPageSize(scrolledComposite.getVerticalBar());
    		}
    	});
 
        // The control is registered before the result file is read, so the page shows the empty
        // scroller even when the method returns early below.
        setControl(scrolledComposite);

        // Captured before any section is built so the dialog can be put back to this location and
        // size afterwards.
        shell = getShell();
        shellLoc = shell.getLocation();
        shellSize = shell.getSize();
        
        
        // List background colour, with a border, so that the rows read as one panel.
        container = new Composite(scrolledComposite, SWT.BORDER);
        container.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        scrolledComposite.setContent(container);
        // Three columns match addSection: the icon and the status label each span two rows, the
        // title and the body take the third column on consecutive rows, and the separator spans
        // all three.
        GridLayout gl_container = new GridLayout(3, false);
        gl_container.marginWidth = 0;
        container.setLayout(gl_container);

        // Gather existing and the object store selected for reassignment
        ReassignOSWizardPageObjectStores pageOS = ((ReassignOSWizard) getWizard()).pageObjectStores;
        // The object-stores page may not exist; in that case both lists stay empty.
        if (pageOS != null) {
            existingOSs = pageOS.getExistingObjectStoreSymbs();
            reassignOSs = pageOS.getObjectStoreSymbs();
        }
        
        // Get the properties
        properties = new Properties();
        // An empty path makes the method return early. No counting, no header text and no sections
        // happen, the counters stay 0, and canFlipToNextPage allows Next.
        String propFile = "";
        try {
            propFile = ((ReassignOSWizard) getWizard()).action.getPropertiesFile();
            if (propFile.length() == 0) {
                return;
            }
            // A missing file raises FileNotFoundException, an IOException, so it reaches the catch
            // below like any other read failure.
            FileInputStream fStream = new FileInputStream(propFile);
            try {
                // Properties.load on a stream reads ISO 8859-1 text. A key that appears twice
                // keeps its last value.
                properties.load(fStream);
            } finally {
                // Closed in finally so the file handle is released even when load throws.
                fStream.close();
            }
        } catch (IOException e) {
            logger.error("load properties file " + e.toString());
            // An unreadable result counts as an error, so Next stays disabled.
            nErrors++;
            // The header is still set so the user sees the failure summary with one error. No
            // sections are built and the shell is not restored.
            setPageTitle();
            return;
        }

        // Counting has to come before setPageTitle, because the header text and canFlipToNextPage
        // both read nErrors and nWarnings.
        propertiesCount(properties);
        setPageTitle();

        // Collect message by property's validation status
        ir.put(Messages.Pass, imgOK);
        ir.put(Messages.Warning, imgWarning);
        ir.put(Messages.Error, imgError);
        ArrayList<String> propOkNames = new ArrayList<String>();
        ArrayList<String> propWarningNames = new ArrayList<String>();
        ArrayList<String> propErrorNames = new ArrayList<String>();
        // Bucketing uses a prefix test, not the exact match that propertiesCount uses. The pass
        // prefix is tested first, and a value that starts with none of the three prefixes is
        // dropped.
        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        // stringPropertyNames returns a set, so the order of sections within each bucket is not
        // fixed.
        while (it.hasNext()) {
            String propName = it.next();
            String propValue = properties.getProperty(propName);
            if (propValue.startsWith(ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS])) {
                propOkNames.add(propName);
            } else if (propValue.startsWith(ReassignObjectStore.VALIDATE_STATUS[VStatus.WARN])) {
                propWarningNames.add(propName);
            } else if (propValue.startsWith(ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR])) {
                propErrorNames.add(propName);
            }
        }
        // Add errors, warnings and ok validation messages to wizard
        addSections(propErrorNames);
        addSections(propWarningNames);
        addSections(propOkNames);

    	// The shell is put back to the captured location and size after the content has been
    	// built.
    	shell.setLocation(shellLoc);
    	shell.setSize(shellSize);
    	 
    	shell.addControlListener(new ControlListener() {

    		public void controlResized(ControlEvent e) {
    			// Only the first resize event, while nResize is -1, triggers the restore. Later
    			// resizes come from the user and are left alone.
    			if (nResize++ < 0) {   	    		
    				shell.setLocation(shellLoc);
    				shell.setSize(shellSize);
    			}
    		};

    		@Override
    		public void controlMoved(ControlEvent e) {
    		}
    	   		
    	});

    	// Sets the minimum content size to the grid's preferred size, so scroll bars appear as
    	// soon as the viewport is smaller than the grid.
    	scrolledComposite.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        container.layout(); // redraw if the container had already been displayed
        // Gives the grid keyboard focus so that keys scroll the content.
        container.setFocus();
    } // createControl

    /**
     * Linear search for an exact match in the status table; the first equal entry wins because of
     * the break.
     */
    private int validateValue(String value) {
        // Returns 0 when nothing matches, which is also the first entry's index, so callers can't
        // tell an unknown value from that entry by the result alone.
        int ret = 0;
        String[] strList = ReassignObjectStore.VALIDATE_STATUS;
        for (int i = 0; i < strList.length; i++) {
            if (value.equals(strList[i])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    
    /*
     * Add a validation section for each named property.
     */
    private void addSections(ArrayList<String> propNames) {
        // Dispatches on the exact property name. Detail properties, whose names carry a suffix
        // after the section name, match no branch and are skipped here.
        Iterator<String> it = propNames.iterator();
        
        while (it.hasNext()) {
            String propName = it.next();
            String propValue = properties.getProperty(propName);
            if (propName.compareTo("SharedDBConn") == 0) {
                addSharedDBCSection(propValue);
            } else if (propName.compareTo("DatabaseConnection") == 0) {
                addDBConnectionSection(propValue);
            } else if (propName.compareTo("ExistingObjectStore") == 0) {
                addExistingOSSection(propValue);
            } else if (propName.compareTo("DirectoryService") == 0) {
                addDirectoryServiceSection(propValue);
            } else if (propName.compareTo("PEConnection") == 0) {
                addPEConnectionSection(propValue);
            } else if (propName.compareTo("MarkingSets") == 0) {
                addMarkingSetsSection(propValue);
            } else if (propName.compareTo("Versions") == 0) {
                addSoftwareVersionSection(propValue);
            } else if (propName.compareTo("KeyService") == 0) {
                addKeyServiceSection(propValue);
            } else if (propName.compareTo("FullTextIndexing") == 0) {
                addFullTextSection(propValue);
            } else if (propName.compareTo("RecordsManager") == 0) {
            	addRecordsManagerSection(propValue);
            } else if (propName.compareTo("FixedContentDevices") == 0) {
                addFixContentSection(propValue);
            } else if (propName.compareTo("Sites") == 0) {
                addSitesSection(propValue);
            } else if (propName.compareTo("DITARenditionEngineConnections") == 0) {
                addRenditionEngineSection(propValue);
            }
        }  
    }

    /*
     * Internal method to add a validation message.
     */
    private void addSection(String title, String status, String bodyText, String controlText) {
        // The status icon spans two rows in the first column, beside both the title and the body.
        Label imgStatus = formToolkit.createLabel(container, "", SWT.TOP);
        GridData gd_img = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 2);
        gd_img.widthHint = 35;
        gd_img.horizontalIndent = 10;
        imgStatus.setLayoutData(gd_img);

        int msgType = SWT.ICON_INFORMATION;
        Image img = null;
        // indexOf == 0 is a prefix test on the raw status. When none of the three prefixes
        // matches, img stays null and the raw value is shown as the status text.
        if (status.indexOf(ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS]) == 0) {
            status = Messages.Pass;
            msgType = SWT.ICON_INFORMATION;
            // The pass image comes from the registry, which creates it from imgOK on first use and
            // disposes it in dispose.
            img = ir.get(status);
        } else if (status.indexOf(ReassignObjectStore.VALIDATE_STATUS[VStatus.WARN]) == 0) {
            status = Messages.Warning;
            msgType = SWT.ICON_WARNING;
            // System images belong to the display and must not be disposed by this page.
            img = Display.getCurrent().getSystemImage(msgType);
        } else if (status.indexOf(ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR]) == 0) {
            status = Messages.Error;
            msgType = SWT.ICON_ERROR;
            img = Display.getCurrent().getSystemImage(msgType);
        }
        imgStatus.setImage(img);

        Label txtStatus = formToolkit.createLabel(container, "", SWT.LEFT | SWT.TOP);
        GridData gd_status = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2);
        gd_status.widthHint = 80;
        gd_status.verticalIndent = 10;
        txtStatus.setLayoutData(gd_status);
        // status now holds the localized label chosen above, or the raw value when no prefix
        // matched.
        txtStatus.setText(status);
        txtStatus.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        Label txtTitle = formToolkit.createLabel(container, "", SWT.LEFT | SWT.TOP);
        GridData gd_Title = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
        // Width hints of about 635 to 640 px keep titles and bodies in the third column; the
        // separator below is hinted at 780 px across all three columns.
        gd_Title.widthHint = 635;
        gd_Title.horizontalIndent = 10;
        gd_Title.verticalIndent = 10;
        txtTitle.setLayoutData(gd_Title);
        txtTitle.setText(title);
        txtTitle.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        // Text widget to show the validation message
        Composite composite = formToolkit.createComposite(container, SWT.NONE);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd.widthHint = 640;
        composite.setLayoutData(gd);
        composite.setLayout(new GridLayout());

        // The body lives in its own composite so the help link and an optional check box can stack
        // under it in one grid cell.
        FormText formText = formToolkit.createFormText(composite, false);
        HyperlinkGroup hplkGroup = new HyperlinkGroup(composite.getDisplay());
        hplkGroup.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        hplkGroup.setActiveForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLUE));
        formText.setHyperlinkSettings(hplkGroup);

        // Opens any link inside the body markup with the desktop's default program for its href.
        formText.addHyperlinkListener(new IHyperlinkListener() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                Program.launch((String) (e.getHref()));
            }

            @Override
            public void linkEntered(HyperlinkEvent e) {
            }

            @Override
            public void linkExited(HyperlinkEvent e) {
            }
        });

        GridData gd_formText = new GridData(SWT.LEFT, SWT.CENTER, true, true, 1, 1);
        gd_formText.widthHint = 635;
        gd_formText.horizontalIndent = 10;
        gd_formText.verticalIndent = 1;
        formText.setLayoutData(gd_formText);
        formToolkit.paintBordersFor(formText);

        // Populate the message
        formText.setText(bodyText, true, false);

        if (status.compareTo(ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS]) != 0) {
            // Link to the help topic for this section
            Hyperlink hprlnkNewHyperlink = formToolkit.createHyperlink(composite, sectionUrlTitle, SWT.NONE);
            GridData gd_hprlnkNewHyperlink = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_hprlnkNewHyperlink.horizontalIndent = 10;
            hprlnkNewHyperlink.setLayoutData(gd_hprlnkNewHyperlink);
            // The href is the help file location plus the context's text, or null when Help has no
            // location. The listener below checks for null and then does nothing.
            hprlnkNewHyperlink.setHref(performLearnMoreHelp(sectionUrl));
            hprlnkNewHyperlink.addHyperlinkListener(new IHyperlinkListener() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    Object href = e.getHref();
                    if (href != null) {
                        Program.launch((String) href);
                    }
                }

                public void linkEntered(HyperlinkEvent e) {
                }

                public void linkExited(HyperlinkEvent e) {
                }
            });
            formToolkit.paintBordersFor(hprlnkNewHyperlink);
        }
        
        // A check box is created only for a non-empty controlText.
        if (controlText.length() > 0) {
            // Add the action check box
            Button btnCheck = formToolkit.createButton(composite, controlText, SWT.CHECK);
            btnCheck.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                }
            });
            GridData gd_btn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_btn.horizontalIndent = 10;
            btnCheck.setLayoutData(gd_btn);
            btnCheck.setBounds(0, 0, 84, 27);
        }

        // Separators to split sections
        Label separator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
        // A horizontal separator spans all three columns and closes the section.
        GridData gd_sp = new GridData(SWT.LEFT, SWT.TOP, true, false, 3, 1);
        gd_sp.grabExcessHorizontalSpace = true;
        gd_sp.widthHint = 780;
        gd_sp.minimumWidth = -1;
        separator.setLayoutData(gd_sp);
    } // addSection

    /*
     * Specialized method to add a validation message.
     */
    private void addSharedDBCSection(String value) {
        // The section is displayed under a collapsed status. Every pass variant shows as the plain
        // pass status and every error variant as the plain error status. The same value also picks
        // which SharedDBConn_<status>_ detail properties appear.
        String newValue = ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS];;

        switch (validateValue(value)) {
        case VStatus.PASS:
        case VStatus.PASS1:
        case VStatus.PASS2: 
            // Indexes not listed, such as warnings, keep the pass status and the previous
            // sectionText.
            sectionText = formatSDCText(Messages.ReassignOSValidation_SDC_Success, newValue);
            break;
        case VStatus.ERROR:
        case VStatus.ERROR1:
        case VStatus.ERROR2:
        case VStatus.ERROR3:
        case VStatus.ERROR4:
        case VStatus.ERROR5:
        case VStatus.ERROR6:
        case VStatus.ERROR7:
        case VStatus.ERROR8:
            newValue = ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR];
            sectionText = formatSDCText(Messages.ReassignOSValidation_SDC_Error, newValue);
            break;
        }
        this.sectionTitle = Messages.ReassignOSValidation_SDC_Title;
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_OS_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_delete_object_store";
        this.sectionCtrl = "";
        // newValue, not the raw value, decides the icon and label, so for example an ERROR4 result
        // shows the plain error icon.
        addSection(sectionTitle, newValue, sectionText, sectionCtrl);
    }

    /*
     * Specialized method to add a validation message.
     */
    private void addDBConnectionSection(String value){
        // The raw value is passed to addSection, which chooses the icon by prefix rather than by
        // this index.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatDBCText(Messages.ReassignOSValidation_DBC_Success);
            break;
        case VStatus.PASS1: // Pass - matches existing DBC
        	sectionText = formatDBCText(Messages.ReassignOSValidation_DBC_Success_Match);
            break;
        case VStatus.ERROR:
            sectionText = formatDBCText(Messages.ReassignOSValidation_DBC_Error);
            break;
        }
        this.sectionTitle = Messages.ReassignOSValidation_DBC_Title;
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_OS_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_delete_object_store";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText, sectionCtrl);
    }

    /*
     * Specialized method to add a validation message.
     */
    private void addExistingOSSection(String value) {
        // Pass and ERROR3 list the values of ObjectStore_Exists_ properties; ERROR and ERROR2 list
        // the values of ObjectStore_Fail_ properties.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatOSText(Messages.ReassignOSValidation_OS_Success, "ObjectStore_Exists_");
            break;
        case VStatus.ERROR: // Error 
            sectionText = formatOSText(Messages.ReassignOSValidation_OS_Error, "ObjectStore_Fail_");
            break;
        case VStatus.ERROR2: // Error 
            sectionText = formatOSText(Messages.ReassignOSValidation_OS_Error2, "ObjectStore_Fail_");
            break;
        case VStatus.ERROR3: // Error 
            sectionText = formatOSText(Messages.ReassignOSValidation_OS_Error3, "ObjectStore_Exists_");
            break;
        }
        this.sectionTitle = Messages.ReassignOSValidation_OS_Title;
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_OS_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_delete_object_store";
        this.sectionCtrl = "";

        addSection(sectionTitle, value, sectionText, sectionCtrl);
    }

    /*
     * Specialized method to add a validation message.
     */
    private void addSoftwareVersionSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_SV_Title;
        // Only PASS, WARN, ERROR and ERROR2 pick a message; other indexes leave sectionText
        // unchanged.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_SV_Success);
            break;
        case VStatus.WARN: // Warning
            sectionText = formatText(Messages.ReassignOSValidation_SV_Warning);
            break;
        case VStatus.ERROR: // Error - Down version 
            sectionText = formatText(Messages.ReassignOSValidation_SV_Error_Down_Version);
            break;
        case VStatus.ERROR2: // Error - Older version is not supported
            sectionText = formatText(Messages.ReassignOSValidation_SV_Error_Old_Version);
            break;
        }

        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_SV_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_software_version";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding key service.
     */
    private void addKeyServiceSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_KS_Title;
        // Both pass indexes share one success message; each warning and error index has its own
        // message.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
        case VStatus.PASS1: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_KS_Success);
            break;
        case VStatus.WARN: // Warning - key service configuration must match
            sectionText = formatText(Messages.ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match);
            break;
        case VStatus.WARN1: // Warning - key service configuration must match
            sectionText = formatText(Messages.ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match1);
            break;
        case VStatus.WARN2: // Warning - key must match
            sectionText = formatText(Messages.ReassignOSValidation_KS_Warning_Key_Must_Match);
            break;
        case VStatus.ERROR: // Error - key service not configured
            sectionText = formatText(Messages.ReassignOSValidation_KS_Error_Key_Svc_Not_Configured);
            break;
        case VStatus.ERROR1: // Error - key service types differ
            sectionText = formatText(Messages.ReassignOSValidation_KS_Error_Key_Svc_Types_Differ);
            break;
        case VStatus.ERROR2: // Error - key service connections differ
            sectionText = formatText(Messages.ReassignOSValidation_KS_Error_Key_Svc_Conns_Differ);
            break;
        }

        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_KS_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_key_services";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText, sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding full text indexing.
     */
    private void addFullTextSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_FT_Title;
        // Only PASS and WARN pick a message here.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass   
            sectionText = formatText(Messages.ReassignOSValidation_FT_Success);
            break;
        case VStatus.WARN: // Warning
            sectionText = formatText(Messages.ReassignOSValidation_FT_Warning);
            break;
        }
        this.sectionCtrl = "";
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_FT_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_cbr";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding Fixed Content Storage.
     */
    private void addFixContentSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_CF_Title;
        // Both pass indexes use the same message. Only WARN1 and WARN2 are handled among the
        // warnings; plain WARN is not.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_CF_Success);
            break;
        case VStatus.PASS1: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_CF_Success);
            break;
        case VStatus.WARN1: // Warning - configuration does not match
            sectionText = formatText(Messages.ReassignOSValidation_CF_Warning_NotMatch);
            break;
        case VStatus.WARN2: // Warning - missing
            sectionText = formatText(Messages.ReassignOSValidation_CF_Warning_Missing);
            break;
        }

        this.sectionCtrl = "";
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_CF_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_fixed_content";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding records manager.
     */
    private void addRecordsManagerSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_RM_Title;
        // Only PASS and WARN pick a message here.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_RM_Success);
            break;
        case VStatus.WARN: // Warning
            sectionText = formatText(Messages.ReassignOSValidation_RM_Warning);
            break;
        }

        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_RM_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_records_manager";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }
    
    /**
     * Same shape as the other single-message sections: the title first, the message by index, then
     * the help link fields and addSection.
     */
    private void addRenditionEngineSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_RE_Title;
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_RE_Success);
            break;
        case VStatus.WARN: // Warning
            sectionText = formatText(Messages.ReassignOSValidation_RE_Warning);
            break;
        }
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_RE_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_rendition_engine";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding sites.
     */
    private void addSitesSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_ST_Title;
        // PASS1 shows the matching variant; WARN2 is the only warning handled.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_ST_Success);
            break;
        case VStatus.PASS1: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_ST_Success_Match);
            break;
        case VStatus.WARN2: // Warning
            sectionText = formatText(Messages.ReassignOSValidation_ST_Warning);
            break;
        }

        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_ST_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_sites";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding directory configuration.
     */
    private void addDirectoryServiceSection(String value) {
        this.sectionTitle = Messages.ReassignOSValidation_DS_Title;
        // Only PASS and ERROR pick a message here.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_DS_Success);
            break;
        case VStatus.ERROR: // Error
            sectionText = formatText(Messages.ReassignOSValidation_DS_Error);
            break;
        }
        this.sectionCtrl = "";
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_DS_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_directory_cofig";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding Process engine isolated region.
     */
    private void addPEConnectionSection(String value){
        // As in the shared-database section, the status is collapsed to plain pass, warning or
        // error. It picks both the icon and the PEConnection_<status>_ detail properties.
        String newValue = ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS];;

        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatPEConnText(Messages.ReassignOSValidation_PE_Success, newValue);
            break;
        case VStatus.WARN: // Warning
            newValue = ReassignObjectStore.VALIDATE_STATUS[VStatus.WARN];
            sectionText = formatPEConnText(Messages.ReassignOSValidation_PE_Warning, newValue);
            break;
        case VStatus.ERROR:
        case VStatus.ERROR1:
        case VStatus.ERROR2:
        case VStatus.ERROR3:
        case VStatus.ERROR4:
            newValue = ReassignObjectStore.VALIDATE_STATUS[VStatus.ERROR];;
            sectionText = formatPEConnText(Messages.ReassignOSValidation_PE_Error, newValue);
            break;
        }
        this.sectionTitle = Messages.ReassignOSValidation_PE_Title;
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_PE_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_pe_isolated_region";
        this.sectionCtrl = "";
        // The collapsed status is passed, not the raw value; other indexes fall back to the pass
        // status.
        addSection(sectionTitle, newValue, sectionText,sectionCtrl);
    }

    /*
     * Specialized method to add a validation message to give warnings regarding marking sets.
     */
    private void addMarkingSetsSection(String value){
        this.sectionTitle = Messages.ReassignOSValidation_MS_Title;
        // Both pass variants and two of the warning variants are handled; any other index keeps
        // the previous sectionText.
        switch (validateValue(value)) {
        case VStatus.PASS: // Pass
            sectionText = formatText(Messages.ReassignOSValidation_MS_Success);
            break;
        case VStatus.PASS1: // Pass  
            sectionText = formatText(Messages.ReassignOSValidation_MS_Success_Match);
            break;
        case VStatus.WARN1: // Warning - marking sets do not match
            sectionText = formatText(Messages.ReassignOSValidation_MS_Warning_NotMatch);
            break;
        case VStatus.WARN2: // Warning - marking sets missing
            sectionText = formatText(Messages.ReassignOSValidation_MS_Warning_Missing);
            break;
        }
        this.sectionUrlTitle = com.fentanix.deployment.rcp.Messages.ReassignOSValidation_MS_URLText;
        this.sectionUrl = "com.fentanix.deployment.rcp.reassignOS_howto_marking_sets";
        this.sectionCtrl = "";
        addSection(sectionTitle, value, sectionText,sectionCtrl);
    }

    /*
     * Return the number of OK validations
     */
    public int getValidationOK() {
        // Valid only after createControl has loaded and counted the results; before that it is 0.
        return nOKs;
    }
    
    /*
     * Return the number of Warnings.
     */
    public int getValidationWarning() {
        return nWarnings;
    }

    /*
     * Return the number of errors.
     */
    public int getValidationError() {
        return nErrors;
    }

    /*
     * Count the number of OK validations, warnings and errors
     */
    private void propertiesCount(Properties properties) {
        // Counting uses exact matches. Indexes 0-1 count as OK, 5-7 as warnings and 8-16 as
        // errors. Any other index is not counted, and a value matching no entry is not counted.
        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        while (it.hasNext()) {
            String propName = it.next();
            String value = properties.getProperty(propName);
            switch (validateValue(value)) {
            case VStatus.PASS: // Pass
                // Index 0 is also returned for an unmatched value, so this check lets only a true
                // pass through to the increment below. An unmatched value breaks out and is not
                // counted.
                if (!value.equals(ReassignObjectStore.VALIDATE_STATUS[VStatus.PASS])) {
                    break;
                }
            // A true pass from the case above falls through to here and is counted once.
            case VStatus.PASS1: // Pass
                nOKs++;
                break;
            case VStatus.ERROR: // Error
            case VStatus.ERROR1:
            case VStatus.ERROR2:
            case VStatus.ERROR3:
            case VStatus.ERROR4:
            case VStatus.ERROR5:
            case VStatus.ERROR6:
            case VStatus.ERROR7:
            case VStatus.ERROR8:
                nErrors++;
                break;
            case VStatus.WARN: // Warning
            case VStatus.WARN1:
            case VStatus.WARN2:
                nWarnings++;
                break;
            }
        }
    }

    /*
     *  Validation status message on page header
     */
    private void setPageTitle() {
        String desc = null;
        // The domain name is wrapped in single quotes. A null name shows as 'null', since string
        // concatenation prints null that way.
        String destDomainName = "'" + ((ReassignOSWizard) getWizard()).destDomainName + "'";

        // Errors take priority in the summary; warnings are then appended as a clause, or just a
        // full stop when there are none.
        if (nErrors > 0) {
        	String warnings = "";

        	if (nWarnings == 1) {
        		// For example, nErrors 2 and nWarnings 1 bind the plural error template with 2 and
        		// the singular warning template with 1. The warning text is wrapped in the
        		// fail-warning clause, and the pieces fill the three slots of the fail summary.
        		warnings = " " + NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Summary_Fail_Warning, NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Warning, nWarnings));
        	} else if (nWarnings > 1) {
        		warnings = " " + NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Summary_Fail_Warning, NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Warnings, nWarnings));
        	} else {
            	warnings = ".";
        	}


            String errors = "";
            if (nErrors == 1) {
                errors = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Error, nErrors);
            } else if (nErrors > 1) {
                errors = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Errors, nErrors);
            }

            String args[] = {errors, warnings, destDomainName};
            desc = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Summary_Fail, args);
        } else if (nWarnings > 0) {
            String warning = "";
            if (nWarnings == 1) {
                warning = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Warning, nWarnings);
            } else {
                warning = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Warnings, nWarnings);
            }
            // Warnings without errors use the warning summary with a singular or plural count and
            // the quoted domain.
            desc = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Summary_Warning, warning, destDomainName);
        } else {
            // With no errors and no warnings, including the empty-path case, the success summary
            // is shown.
            desc = NLS.bind(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Summary_Success, destDomainName);
        }
        setTitle(com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_Title);
        setDescription(desc);
    }
    
    // 
    //  Format DATABASE Connection sections
    //
    private String formatDBCText(String text) {
        // The text is inserted as is, so it must already be valid FormText markup.
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        sb.append("<p>" + text + "</p>");
        sb.append("</form>");
        return sb.toString();
    }

    // 
    //  Format PE Connection sections
    //
    private String formatPEConnText(String text, String status) {
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        // Section text passes through XPathUtil.addCleanXMLText before it goes into the markup; so
        // does each bound detail line below.
        sb.append("<p>" + XPathUtil.addCleanXMLText(text) + "</p>");

        // Items come from a HashMap, so their order in the list is not fixed.
        HashMap<String, String> peConnProps = getPEConnText(status);
        Iterator<Map.Entry<String, String>> it = peConnProps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String item = entry.getValue();
            // A detail value holds its template arguments separated by @@@; for example "DB1@@@OS
            // label" becomes {0}=DB1 and {1}=OS label.
            String[] args = item.split("@@@");

            String key = entry.getKey();
            // Dropping everything after the last underscore turns a property name into its
            // template key; for example PEConnection_Pass_IRIncluded_2 becomes
            // PEConnection_Pass_IRIncluded_. The status prefix always contains an underscore, so
            // lastIndexOf never returns -1 here.
            key = key.substring(0, key.lastIndexOf('_') + 1);  // get rid of the last item
            sb.append("<li><b> " + XPathUtil.addCleanXMLText(NLS.bind(getPEConnMsg(key), (Object[])args)) + "</b></li>");
        }

        sb.append("</form>");
        return sb.toString();
    }

    // 
    //  Map PE Connection message
    //
    private static final HashMap<String, String> PE_MESSAGE_MAP = new HashMap<String, String>();

    static {
        // Keys end with an underscore to match the trimmed property names produced in
        // formatPEConnText.
        PE_MESSAGE_MAP.put("PEConnection_Pass_IRIncluded_", Messages.ReassignOSValidation_PE_Info_IRIncluded);
        PE_MESSAGE_MAP.put("PEConnection_Pass_IRIncluded2_", Messages.ReassignOSValidation_PE_Info_IRIncluded2);
        PE_MESSAGE_MAP.put("PEConnection_Pass_CPIncluded_", Messages.ReassignOSValidation_PE_Info_CPIncluded);
        // Three keys share one database-connection template; getPEConnText appends a different
        // label argument for each, so the lines still differ.
        PE_MESSAGE_MAP.put("PEConnection_Pass_OSDBCIncluded_", Messages.ReassignOSValidation_PE_Info_DBCIncluded);
        PE_MESSAGE_MAP.put("PEConnection_Pass_IRDBCIncluded_", Messages.ReassignOSValidation_PE_Info_DBCIncluded); 
        PE_MESSAGE_MAP.put("PEConnection_Pass_EESDBCIncluded_", Messages.ReassignOSValidation_PE_Info_DBCIncluded); 
        PE_MESSAGE_MAP.put("PEConnection_Warn_IRLegacy_", Messages.ReassignOSValidation_PE_Warn_IRLegacy);
        PE_MESSAGE_MAP.put("PEConnection_Error_IRMissingOS_", Messages.ReassignOSValidation_PE_Error0_IRMissingOS);

        PE_MESSAGE_MAP.put("PEConnection_Error_IRNotSupported_", Messages.ReassignOSValidation_PE_Error1_IRNotSupported);
        PE_MESSAGE_MAP.put("PEConnection_Error_IRNotSupported_", Messages.ReassignOSValidation_PE_Error2_IRNotSupported);
        PE_MESSAGE_MAP.put("PEConnection_Error_CPNotSupported_", Messages.ReassignOSValidation_PE_Error3_CPNotSupported);
        PE_MESSAGE_MAP.put("PEConnection_Error_OSLegacyIR_", Messages.ReassignOSValidation_PE_Error4_IRLegacy);
    }

    private String getPEConnMsg(String key) {
        String message = "";
        // An unknown key gives an empty template, so NLS.bind produces an empty bold list item.
        if (PE_MESSAGE_MAP.containsKey(key)) {
            message = PE_MESSAGE_MAP.get(key);
        }
        return message;
    }

    //
    //  Get properties for PE Connection
    //
    private HashMap<String, String> getPEConnText(String status) {
        HashMap<String, String> items = new HashMap<String, String>();

        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        while (it.hasNext()) {
            String propName = it.next();
            // Only properties named PEConnection_<status>_... are collected, where status is the
            // collapsed value from addPEConnectionSection.
            if (propName.indexOf("PEConnection_" + status + '_') == 0) {
                String item = properties.getProperty(propName);
                // For the three database-connection kinds, a localized label is appended as one
                // more @@@-separated argument for the shared template.
                if (propName.indexOf("PEConnection_Pass_OSDBCIncluded_") == 0) {
                    item = item + "@@@" + com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_SDC_Message_OS;
                } else if (propName.indexOf("PEConnection_Pass_IRDBCIncluded_") == 0) {
                    item = item + "@@@" + com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_SDC_Message_IR;
                } else if (propName.indexOf("PEConnection_Pass_EESDBCIncluded_") == 0) {
                    item = item + "@@@" + com.fentanix.deployment.rcp.Messages.ReassignOSWizardPageValidation_SDC_Message_EES;
                }
                items.put(propName, item);
            }
        }

        return items;
    }

    // 
    //  Format SharedDatabaseConnectionValidator sections
    //
    private String formatSDCText(String text, String status) {
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        // Built the same way as formatPEConnText, but with SharedDBConn_<status>_ properties and
        // the SDC template map.
        sb.append("<p>" + XPathUtil.addCleanXMLText(text) + "</p>");

        HashMap<String, String> sdcProps = getSDCText(status);
        Iterator<Map.Entry<String, String>> it = sdcProps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String item = entry.getValue();
            String[] args = item.split("@@@");

            String key = entry.getKey();
            // For example SharedDBConn_Error_MissingOS_3 becomes SharedDBConn_Error_MissingOS_,
            // and its value is split on @@@ to fill that template.
            key = key.substring(0, key.lastIndexOf('_') + 1);  // get rid of the last item
            sb.append("<li><b> " + XPathUtil.addCleanXMLText(NLS.bind(getSDCMsg(key), (Object[])args)) + "</b></li>");
        }

        sb.append("</form>");
        return sb.toString();
    }

    //
    //  Get properties for SharedDatabaseConnection
    //
    private HashMap<String, String> getSDCText(String status) {
        HashMap<String, String> items = new HashMap<String, String>();

        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        while (it.hasNext()) {
            String propName = it.next();
            // The collected values are used unchanged as template arguments; no extra label is
            // appended here.
            if (propName.indexOf("SharedDBConn_" + status + '_') == 0) {
                String item = properties.getProperty(propName);
                items.put(propName, item);
            }
        }
        return items;
    }

    // 
    //  Map SharedDatabaseConnectionValidator message
    //
    private static final HashMap<String, String> SDC_MESSAGE_MAP = new HashMap<String, String>();

    static {
        // Keys end with an underscore to match the names trimmed in formatSDCText; each error kind
        // has its own template.
        SDC_MESSAGE_MAP.put("SharedDBConn_Pass_IRIncluded_", Messages.ReassignOSValidation_SDC_Info_IRIncluded);
        SDC_MESSAGE_MAP.put("SharedDBConn_Pass_EESIncluded_", Messages.ReassignOSValidation_SDC_Info_EESIncluded);

        SDC_MESSAGE_MAP.put("SharedDBConn_Error_MissingOS_", Messages.ReassignOSValidation_SDC_Error0_DBCMissingOS);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_LegacyIR_", Messages.ReassignOSValidation_SDC_Error1_DBCLegacyIR);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_IRMissingOS_", Messages.ReassignOSValidation_SDC_Error2_IRMissingOS);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_IRNotIncluded_", Messages.ReassignOSValidation_SDC_Error3_IRNotIncluded);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_EESMissingOS_", Messages.ReassignOSValidation_SDC_Error4_EESMissingOS);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_EESNotIncluded_",  Messages.ReassignOSValidation_SDC_Error5_EESNotIncluded);

        SDC_MESSAGE_MAP.put("SharedDBConn_Error_CPExists_",  Messages.ReassignOSValidation_SDC_Error6_CPExists);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_IRExists_", Messages.ReassignOSValidation_SDC_Error7_IRExists);
        SDC_MESSAGE_MAP.put("SharedDBConn_Error_EESExists_", Messages.ReassignOSValidation_SDC_Error8_EESExists);
    }

    private String getSDCMsg(String key) {
        String message = "";
        // An unknown key gives an empty template, so NLS.bind produces an empty bold list item.
        if (SDC_MESSAGE_MAP.containsKey(key)) {
            message = SDC_MESSAGE_MAP.get(key);
        }
        return message;
    }

    // 
    //  Format OS sections, listing the object store symbolic names found under the given prefix.
    //
    private String formatOSText(String text, String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        // The text and the listed names go into the markup as is.
        sb.append("<p>" + text + "</p>");

        // One bold item is added for each property value whose name starts with the prefix; with
        // no matches only the paragraph remains.
        Iterator<String> it = getOSText(prefix).iterator();
        while (it.hasNext()) {
            String item = it.next();
            sb.append("<li><b>" + item + "</b></li>");
        }
        sb.append("</form>");
        return sb.toString();
    }

    //
    //  Get properties for OS
    //
    private ArrayList<String> getOSText(String prefix) {
        ArrayList<String> items = new ArrayList<String>();

        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        while (it.hasNext()) {
            String propName = it.next();
            // indexOf == 0 is a prefix test on the property name; the order follows the set and is
            // not fixed.
            if (propName.indexOf(prefix) == 0) {
                String item = properties.getProperty(propName);
                items.add(item);
            }
        }
        return items;
    }

    //
    // Format Text into <p>
    //
    private String formatText(String text) {
        // Produces the same form and p wrapper as formatDBCText, with the text inserted as is.
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        sb.append("<p>" + text + "</p>");
        sb.append("</form>");
        return sb.toString();
    }

    /*
     *  Register the help handlers
     */
    public void performHelp() {
        // The page help context's text is used as the location of the help to launch.
        IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.reassign_os_validation_wizard_pages");
        Help.launchHelp(context.getText());
    }
    
    /**
     * Turns a help context id into a link target for addSection. It returns null when Help reports
     * no help file location, and the link listener then does nothing.
     */
    public String performLearnMoreHelp(String id) {
        IContext context = HelpSystem.getContext(id);
        String helpFileLocation = Help.getHelpFileLocation();
        if (helpFileLocation != null) {
            helpFileLocation = helpFileLocation + context.getText();
        }
        return helpFileLocation;
    }

    public void dispose() {
        // The toolkit's resources and the registry's images are freed first, then the page itself
        // through super.dispose.
        formToolkit.dispose();
        ir.dispose();
        super.dispose();
    }

}
