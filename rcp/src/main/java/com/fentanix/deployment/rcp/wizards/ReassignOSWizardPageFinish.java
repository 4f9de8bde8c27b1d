/*
 * Builds the wizard's last page, which reports the outcome of an object store reassignment. When
 * its control is created, it pulls two lists of object store symbolic names from the wizard's
 * object store page. It also reads a properties file named by the wizard's action and tallies each
 * property value as pass, warning or error. Those tallies choose one of three FormText markup
 * builders: any error yields a fixed failure paragraph, while warnings or a clean run produce the
 * same two lists with different page descriptions. The same choice is made again when the FormText
 * raises an event, and events from the container recompute the scroll bars' page increments.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.VStatus;
import com.fentanix.deployment.common.operations.ReassignObjectStore;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.action.DeployAction_Reassign;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Summary page of the ReassignOS wizard. Lists the object stores already in and reassigned to
 * the destination domain, or a failure message if the validation reported errors.
 */
public class ReassignOSWizardPageFinish extends WizardPage implements Listener {
    /**
     * Form toolkit.
     */
    private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
    private static BaseLogger logger = BaseLogger.getBaseLogger(ReassignOSWizardPageFinish.class, SubSystem.FDM);
    /**
     * Path read from the wizard's action in createControl; it stays empty when the wizard has no
     * action.
     */
    private String propertiesFile = "";
    /**
     * Validation results loaded from that file; each value is matched against the
     * ReassignObjectStore.VALIDATE_STATUS strings.
     */
    private Properties properties = new Properties();
    /**
     * Tallies filled by propertiesCount. nErrors takes precedence over nWarnings when the summary
     * is chosen, and all stay zero if the file is missing or unreadable, which leads to the
     * success summary.
     */
    private int nOKs = 0;
    private int nWarnings = 0;
    private int nErrors = 0;
    
    /**
     * Symbolic names to be reassigned and names already in the destination domain. Both are
     * replaced in createControl with the lists from the wizard's object store page, so they are
     * empty until then.
     */
    ArrayList<String> reassignOSs = new ArrayList<String> ();
    ArrayList<String> existingOSs = new ArrayList<String> ();
    

    /**
     * Create the wizard.
     */
    public ReassignOSWizardPageFinish()
    {
        // Title and description come from Messages; the description is later replaced by
        // successMsg or warningMsg, but not by errorMsg.
        super("wizardPage");
        setTitle(Messages.ReassignOSWizardPageFinish_text);
        setDescription(Messages.ReassignOSWizardPageFinish_desc);
    }

    /**
     * Releases the form toolkit along with the page.
     */
    public void dispose()
    {
        super.dispose();
        // The toolkit was built on the default display and is released after the page's own
        // controls.
        formToolkit.dispose();
    }


    /**
     * A Listener for all events triggered by the wizard.
     */
    public void handleEvent( final Event e )
    {
        // Events from the FormText re-render the summary with the same error, warning, success
        // precedence used in createControl, but with URL expansion turned off (third argument
        // false).
        if (e.widget == formText) 
        {
            try 
            {
                if (nErrors != 0) {
                    formText.setText( errorMsg(), true, false );
                } else if (nWarnings != 0) {
                    formText.setText( warningMsg(), true, false );
                } else {
                    formText.setText( successMsg(), true, false );
                }
                // Flushes pending paints so the new text is shown before the container is set as
                // the page control again.
                Display.getCurrent().update();
                setControl( container );
            }
            catch (SWTException ex){
                //trap improper handle after disposal
            }
        }
        // Events from the container refresh the page increment of both of the scrolled form's
        // bars.
        if (e.widget == container)
        {
            setScrollBarPageSize( mainForm.getHorizontalBar() );
            setScrollBarPageSize( mainForm.getVerticalBar() );
        }
    }

    /**
     * Sets the page increment so that one page step covers the same share of the scroll range as
     * the thumb covers of the bar. Returns false without changing anything when the bar has zero
     * length, which would otherwise divide by zero.
     */
    private boolean setScrollBarPageSize( final ScrollBar bar )
    {
        final int style = bar.getStyle();
        // Only an exact SWT.HORIZONTAL style value counts as horizontal; any other value uses the
        // vertical measurements.
        final boolean isHorizontal = style == SWT.HORIZONTAL;

        final Rectangle thumbRect = bar.getThumbBounds();
        final int thumbSize = isHorizontal ? thumbRect.width : thumbRect.height;
        final int barSize = isHorizontal ? bar.getSize().x : bar.getSize().y;

        if (barSize == 0) {
            return false;
        }

        final int barMax = bar.getMaximum();
        final int barMin = bar.getMinimum();
        // Multiplying before dividing keeps integer precision: a range of 0 to 100 with a 40 pixel
        // thumb on a 200 pixel bar gives 100 * 40 / 200 = 20.
        final int pageInc = (barMax - barMin) * thumbSize / barSize;
        bar.setPageIncrement( pageInc );

        return true;
    }

    /**
     * Composite
     */
    Composite container;

    /**
     * The ScrolledForm.
     */
    private ScrolledForm mainForm = null;

    /**
     * The FormText.
     */
    FormText formText;


    /**
     * Create contents of the wizard.
     * @param parent
     */
    public void createControl( final Composite parent )
    {
        // Get the List of OS Symbolic names which they want to reassign to the destination domain
        reassignOSs  = ((ReassignOSWizard) getWizard()).pageObjectStores.getObjectStoreSymbs();
        // Names already in the destination domain, which are listed first in the summary.
        existingOSs  = ((ReassignOSWizard) getWizard()).pageObjectStores.getExistingObjectStoreSymbs();

        // The properties file is read only when the wizard has an action, the path is non-empty
        // and the file exists; an IOException is swallowed, leaving all counts at zero.
        DeployAction_Reassign action = ((ReassignOSWizard) getWizard()).action;
        if (action != null) {
            propertiesFile = action.getPropertiesFile();
            if (propertiesFile != null && propertiesFile.length() > 0) {
                File fProp = new File(propertiesFile);
                if (fProp.exists()) {
                    try {
                        FileInputStream fStream = new FileInputStream(propertiesFile);
                        try {
                            properties.load(fStream);
                        } finally {
                            // Closing in finally releases the stream even when load throws.
                            fStream.close();
                        }
                        // Counting runs only after a successful load, so a failed read never adds
                        // partial counts.
                        propertiesCount(properties);
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        // The container becomes the page control, and its FillLayout makes the scrolled form fill
        // it.
        container = new Composite( parent, SWT.NONE );
        container.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        setControl( container );
        {
            final FillLayout fl_container = new FillLayout( SWT.HORIZONTAL );
            container.setLayout( fl_container );
        }


        mainForm = formToolkit.createScrolledForm( container );
        mainForm.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        formToolkit.paintBordersFor( mainForm );
        {
            final FormLayout fl_mainForm = new FormLayout();
            mainForm.getBody().setLayout( fl_mainForm );
        }

        {
            formText = formToolkit.createFormText( mainForm.getBody(), false );
            formText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            final FormData fd_formText = new FormData();
            // The text sits 5 pixels from the top, 20 from the left and 20 above the bottom, while
            // its right edge is fixed at 650 pixels from the left rather than following the page
            // width.
            fd_formText.top = new FormAttachment( 0, 5 );
            fd_formText.left = new FormAttachment( 0, 20 );
            fd_formText.bottom = new FormAttachment( 100, -20 );
            fd_formText.right = new FormAttachment( 0, 650 );
            formText.setLayoutData( fd_formText );
            formToolkit.paintBordersFor( formText);
            // Setting the toolkit's border key to FALSE keeps the border painting set up on the
            // parent from drawing around this text.
            formText.setData("FormWidgetFactory.drawBorder", Boolean.FALSE);
            
            // Markup tags are parsed and URLs expanded here; errors win over warnings, which win
            // over success.
            if (nErrors != 0) {
                formText.setText( errorMsg(), true, true );
            } else if (nWarnings != 0) {
                formText.setText( warningMsg(), true, true );
            } else {
                formText.setText( successMsg(), true, true );
            }

        }
    }
    
    /**
     * Walks every property name and counts its value into nOKs, nWarnings or nErrors; an index
     * that matches none of the three VStatus cases is not counted.
     */
    private void propertiesCount(Properties properties) {
        Set<String> propNames = properties.stringPropertyNames();
        Iterator<String> it = propNames.iterator();
        String[] ss = ReassignObjectStore.VALIDATE_STATUS;
        while (it.hasNext()) {
            String propName = it.next();
            String value = properties.getProperty(propName);

            // Index into ReassignObjectStore.VALIDATE_STATUS
            switch (validateValue(value)) {
                case VStatus.PASS:
                    nOKs++;
                    break;
                case VStatus.WARN:
                    nWarnings++;
                    break;
                case VStatus.ERROR:
                    nErrors++;
                    break;
            }
        }
    }

    /**
     * Returns the position of value in VALIDATE_STATUS by exact, case-sensitive match. A value
     * that is not in the array also yields 0, so it is counted like the first entry.
     */
    private int validateValue(String value) {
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

    /**
     * Builds FormText markup from the quoted domain names. It adds an optional bold list of stores
     * already in the destination, then the bold list of reassigned stores or, if that list is
     * empty, a message naming the source and destination domains. It also sets the page
     * description as a side effect.
     */
    private String successMsg() 
    {
        String destDomain = "'" + ((ReassignOSWizard) getWizard()).destDomainName + "'";
        String srcDomain  = "'" + ((ReassignOSWizard) getWizard()).srcDomainName + "'";

        setDescription( Messages.ReassignOSWizardPageFinish_Summary_Success);
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");

        if (existingOSs.size() > 0) {
            sb.append ( "<p>" + NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_1, destDomain)  + "</p>" );
            Iterator<String> idx = existingOSs.iterator();
            while ( idx.hasNext() )
            {
                final String osName = idx.next();
                sb.append ( "<li><b>" + osName + "</b></li>" );
            }            
            sb.append("<p/>");
        }

        if ( reassignOSs.size() > 0 )
        {
            sb.append ( "<p/><p>" + NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_0, destDomain)  + "</p>" );

            Iterator<String> idx = reassignOSs.iterator();
            while ( idx.hasNext() )
            {
                final String osName = idx.next();
                sb.append ( "<li><b>" + osName + "</b></li>" );
            }
        } else {
            sb.append ("<p/><p>" + NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_2, new String[]{srcDomain, destDomain}) + "</p>");
        }

        sb.append ( "<p/><p/>" );
        sb.append("</form>");
        return sb.toString();
    }	

    /**
     * Produces the same markup as successMsg; only the page description differs, with the
     * destination domain bound into the warning text.
     */
    private String warningMsg() 
    {
        String destDomain = "'" + ((ReassignOSWizard) getWizard()).destDomainName + "'";
        String srcDomain  = "'" + ((ReassignOSWizard) getWizard()).srcDomainName + "'";

        setDescription( NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_Warning, destDomain));
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");

        if (existingOSs.size() > 0) {
            sb.append ( "<p>" + NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_1, destDomain)  + "</p>" );
            Iterator<String> idx = existingOSs.iterator();
            while ( idx.hasNext() )
            {
                final String osName = idx.next();
                sb.append ( "<li><b>" + osName + "</b></li>" );
            }            
            sb.append("<p/>");
        }

        if ( reassignOSs.size() > 0 )
        {
            sb.append ( "<p/><p>" + NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_0, destDomain)  + "</p>" );

            Iterator<String> idx = reassignOSs.iterator();
            while ( idx.hasNext() )
            {
                final String osName = idx.next();
                sb.append ( "<li><b>" + osName + "</b></li>" );
            }
        } else {
            sb.append ("<p/><p>" + NLS.bind(Messages.ReassignOSWizardPageFinish_Summary_2, new String[]{srcDomain, destDomain}) + "</p>");
        }

        sb.append ( "<p/><p/>" );
        sb.append("</form>");
        return sb.toString();
    }	

    /**
     * Reports only the fixed failure paragraph, with no object store lists, and leaves the page
     * description unchanged.
     */
    private String errorMsg() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        sb.append ("<p>" + Messages.ReassignOSWizardPageFinish_Summary_Fail + "</p>");
        sb.append("</form>");

        return sb.toString();
    }	

    /**
     * Launch the help.
     */
    public void performHelp()
    {
        // Looks up this wizard's pages help context and opens its text through Help.
        final IContext context = HelpSystem.getContext( "com.fentanix.deployment.rcp.reassign_os_wizard_pages" );
        Help.launchHelp( context.getText() );
    }
}
