/*
 * Collects the destination connection and blocks moving on when its URL equals the source page's
 * URL, ignoring case, while showing an error on the status line. After the inherited connection
 * checks pass, it loads the named environment config and copies the connection results into the
 * wizard's dest fields. On success it builds a fresh object-store page, registers it on the wizard
 * and returns it as the next page.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * This page is for getting connection information to the destination domain.
 *
 */
public class ReassignOSWizardPageConnectionDestination
        extends ReassignOSWizardPageConnection {

    private static BaseLogger logger =
        BaseLogger.getBaseLogger(ReassignOSWizardPageConnectionDestination.class, SubSystem.FDM);

    /**
     * Constructor
     */
    public ReassignOSWizardPageConnectionDestination() {
        setTitle(Messages.ReassignOSWizardPageConnection_Destination_Title);
        setDescription(Messages.ReassignOSWizardPageConnection_Destination_Desc);
    }

    /*
    * (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
    */
    @Override
    public IWizardPage getNextPage() {
        // Can't select same domain for source and destination.
        if (strUrl.compareToIgnoreCase(((ReassignOSWizard)getWizard()).pageSrcConn.strUrl)==0)
        {
        	// For example, URLs that differ only in letter case compare as equal here and are
        	// rejected, and returning null keeps the user on this page.
        	String msg = Messages.ReassignOSWizardPageConnection_Error_Same_Domain;
            Status status = new Status(IStatus.ERROR, "not_used", 0, msg, null);
            applyToStatusLine(status);
            return null;
        }

        //Call parent's getNextPage function
        if (super.getNextPage() == null)
            return null;

        // Try to load the environment specified by the user.
        EnvironmentXmlConfig environmentConfigObj;
        try {
            // The wizard's dest fields are assigned only after load succeeds. On failure the
            // exception is logged and null keeps the user here, so earlier destination values stay
            // untouched.
            environmentConfigObj =
                new EnvironmentXmlConfig(deploymentTree.getDeploymentTreePath(), envName);
            environmentConfigObj.load();
            ((ReassignOSWizard)getWizard()).destEnvName = envName;
            ((ReassignOSWizard)getWizard()).destPassword = strPassword;
            ((ReassignOSWizard)getWizard()).destEnvConfig = environmentConfigObj;
            ((ReassignOSWizard)getWizard()).destDomain = ecmdom;
            ((ReassignOSWizard)getWizard()).destDomainName = domainName;
            ((ReassignOSWizard)getWizard()).destObjectStores = objectStores;
        }
        catch (AbortOperationException e) {
            logger.info("Exception " + e.toString());
            return null;
        }

        // Each successful Next adds a new object-store page and replaces the wizard's
        // pageObjectStores, so performFinish and performCancel read the newest one.
        ReassignOSWizardPageObjectStores page = new ReassignOSWizardPageObjectStores();
        ((ReassignOSWizard)getWizard()).pageObjectStores = page;
        ((ReassignOSWizard)getWizard()).addPage(page);

        getShell().setFocus();

        return page;
    }

}
