/*
 * Collects the source connection and, once the inherited connection checks pass, loads the named
 * environment config. It then copies the environment name, password, config, domain, domain name
 * and object-store list into the wizard's src fields. The next page is a newly added destination
 * page when createNew is set, otherwise the wizard's existing destination page.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * This page is for getting connection information to the source domain.
 *
 */
public class ReassignOSWizardPageConnectionSource
        extends ReassignOSWizardPageConnection {
    private static BaseLogger logger =
        BaseLogger.getBaseLogger(ReassignOSWizardPageConnectionSource.class, SubSystem.FDM);

    /**
     * Constructor.
     */
    public ReassignOSWizardPageConnectionSource() {
        setTitle(Messages.ReassignOSWizardPageConnection_Source_Title);
        setDescription(Messages.ReassignOSWizardPageConnection_Source_Desc);
    }

    /*
    * (non-Javadoc)
    * @see org.eclipse.jface.wizard.IWizardPage#getNextPage()
    */
    @Override
    public IWizardPage getNextPage() {
        if (super.getNextPage()==null)
            return null;

        // Try to load the environment specified by the user.
        EnvironmentXmlConfig environmentConfigObj;
        // The wizard's fields change only after the environment loads. A load failure returns null
        // without logging and keeps the user on this page.
        try {
            environmentConfigObj =
                new EnvironmentXmlConfig(deploymentTree.getDeploymentTreePath(), envName);
            environmentConfigObj.load();
            ((ReassignOSWizard) getWizard()).srcEnvName = envName;
            ((ReassignOSWizard) getWizard()).srcPassword = strPassword;
            ((ReassignOSWizard) getWizard()).srcEnvConfig = environmentConfigObj;
            ((ReassignOSWizard) getWizard()).srcDomain = ecmdom;
            ((ReassignOSWizard) getWizard()).srcDomainName = domainName;
            ((ReassignOSWizard) getWizard()).srcObjectStores = objectStores;
        }
        catch (AbortOperationException e) {
            return null;
        }

        getShell().setFocus();

        // If a new environment is being created, add a new destination page.
        // Otherwise, return the preexisting instance.
        ReassignOSWizardPageConnectionDestination page = null;
        // A new destination page replaces the wizard's pageDestConn, so later steps, including the
        // createNew check in performCancel, use that new instance.
        if (createNew) {
          page = new ReassignOSWizardPageConnectionDestination();
            ((ReassignOSWizard)getWizard()).pageDestConn = page;
            ((ReassignOSWizard)getWizard()).addPage(page);
        }
        else {
            page = ((ReassignOSWizard)getWizard()).pageDestConn;
        }

        return page;
    }
}
