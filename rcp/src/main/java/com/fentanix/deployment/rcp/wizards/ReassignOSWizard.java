/*
 * Drives a JFace wizard that moves selected object stores from a domain reached through a source
 * environment to one reached through a destination environment. The connection pages write
 * environment names, passwords, configs, domains and object-store lists straight into this
 * wizard's package-visible fields. performFinish then takes the selection from the object-store
 * page and hands everything to the owning DeployAction_Reassign. After a successful reassignment,
 * showSummary reads the result properties file named by the action and shows a report dialog. On
 * cancel, environment folders the connection pages flagged as createNew are deleted, the tree is
 * reloaded, and the deployment operation file is rewritten.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.ReassignObjectStore;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.SelectDeploymentTreeDialog;
import com.fentanix.deployment.rcp.action.DeployAction_Reassign;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The wizard to reassign selected object stores to another domain
 *
 */
public class ReassignOSWizard extends Wizard implements INewWizard {
    String title = Messages.ReassignOSWizard_0;

    /**
     * Taken from the static Application tree at construction; performCancel uses it to turn
     * environment names into folder paths for deletion.
     */
    DeploymentTree deploymentTree = null;

    /**
     * Filled in by the connection pages' getNextPage once their environment loads, and passed to
     * the action on finish and to createDeployOpFile on cancel.
     */
    String srcEnvName = "";
    String destEnvName = "";

    ECMDomain srcDomain = null;
    ECMDomain destDomain = null;

    String srcDomainName = "";
    String destDomainName = "";

    Vector<ObjectStoreInfo> srcObjectStores = new Vector<ObjectStoreInfo>();
    Vector<ObjectStoreInfo> destObjectStores = new Vector<ObjectStoreInfo>();

    /**
     * Copied from the connection pages and passed unchanged to doReassignObjectStores.
     */
    String srcPassword = "";
    String destPassword = "";

    EnvironmentXmlConfig srcEnvConfig = null;
    EnvironmentXmlConfig destEnvConfig = null;

    /**
     * The owning action supplies tmpFolder, deploymentOperationFilename and the result properties
     * file, and carries out the reassignment itself.
     */
    public DeployAction_Reassign action = null;

    // Wizard Pages
    ReassignOSWizardPageObjectStores pageObjectStores  = null;
    /**
     * Page references stay reachable so other methods and pages can read their state;
     * pageObjectStores and pageDestConn can be swapped for new instances by the connection pages'
     * getNextPage.
     */
    ReassignOSWizardPageIntro pageIntro = null;
    ReassignOSWizardPagePassword pagePassword = null;
    ReassignOSWizardPageConnectionSource pageSrcConn = null;
    ReassignOSWizardPageConnectionDestination pageDestConn = null;
    ReassignOSWizardPageValidation pageValidation = null;
    ReassignOSWizardPageFinish pageFinish = null;

    private static BaseLogger logger =
            BaseLogger.getBaseLogger(ReassignOSWizard.class, SubSystem.FDM);

    String EOL = System.getProperty("line.separator");

    String tmpFolder = "";

    /**
     * Constructor
     * @param action
     */
    public ReassignOSWizard(DeployAction_Reassign action) {
        setWindowTitle(title);
        this.action = action;
        // The action's temp folder is read here, and performFinish later sets it to null on the
        // action.
        tmpFolder = action.tmpFolder;

        deploymentTree = Application.deploymentTree;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    public void addPages() {
        // Add introduction page.
        pageIntro = new ReassignOSWizardPageIntro();
        // The order of addPage calls sets the Next sequence: intro, source connection, destination
        // connection, object stores, validation, finish.
        addPage(pageIntro);

        // Add source connection page.
        pageSrcConn = new ReassignOSWizardPageConnectionSource();
        addPage(pageSrcConn);

        // Add Destination connection page.
        pageDestConn = new ReassignOSWizardPageConnectionDestination();
        addPage(pageDestConn);

        // Add page for selecting the object stores.
        pageObjectStores = new ReassignOSWizardPageObjectStores();
        addPage(pageObjectStores);

        // Add validation Page
        pageValidation = new ReassignOSWizardPageValidation();
        addPage(pageValidation);

        // Final page, last.
        pageFinish = new ReassignOSWizardPageFinish();
        addPage(pageFinish);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     * org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection selection) {

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#canFinish()
     */
    public boolean canFinish() {
        // Finish is enabled only while the finish page is showing and its reassignOSs list has at
        // least one entry.
        if (getContainer().getCurrentPage() == pageFinish &&
            pageFinish.reassignOSs.size() > 0) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        // The selection comes from whichever object-store page the wizard currently holds. With an
        // empty selection the && short-circuits, so doReassignObjectStores is never called, and
        // showSummary runs only when that call returns true.
        ArrayList<String> objectStores = pageObjectStores.getObjectStores();
        boolean removeFromSource = pageObjectStores.getRemoveFromSource();
        boolean reassignIRsAndEESs = pageObjectStores.getReassignIRsAndEESs();

        // Nothing is reassigned when no object store is selected.
        if (0 != objectStores.size()
                && action.doReassignObjectStores(1,
                srcEnvName, destEnvName,
                objectStores, removeFromSource,
                reassignIRsAndEESs, srcPassword,
                destPassword) == true) {
            //Reassign sucessfully without exception, Show summary.
            showSummary();
        }

        // This is cleared whether or not the reassignment ran or succeeded, and returning true
        // closes the wizard in every case.
        action.tmpFolder = null;

        return true;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.wizard.IWizard#performCancel()
     */
    public boolean performCancel() {
        // An environment folder is deleted only when its connection page set createNew and has a
        // non-empty name. The tree is reloaded only if something was deleted, and any exception is
        // logged so the remaining cleanup still runs.
        boolean delete = false;
        try {
            if (pageSrcConn.createNew && pageSrcConn.envName.length()!=0) {
                logger.info("PerformCancel delete environment "+pageSrcConn.envName);
                String srcEnvPath = deploymentTree.getEnvironmentPath(pageSrcConn.envName);
                deleteDir(new File(srcEnvPath));
                delete = true;
            }
            if ( pageDestConn.createNew && pageDestConn.envName.length()!=0) {
                logger.info("PerformCancel delete environment "+pageDestConn.envName);
                String destEnvPath = deploymentTree.getEnvironmentPath(pageDestConn.envName);
                deleteDir(new File(destEnvPath));
                delete = true;
            }
            if (delete) {
                SelectDeploymentTreeDialog.loadTree(Plugin.getShell());
            }
        } catch (Exception e) {
            logger.info("PerformCancel "+e.toString());
        }

        // Any existing deployment operation file is removed and then written again from the
        // current object-store list, passing -1 and nulls. An AbortOperationException from that
        // step is swallowed, so cancel always closes the wizard.
        File dopF = new File(action.deploymentOperationFilename);
        if (dopF.exists()) {
            dopF.delete();
        }

        try {
            ArrayList<String> objectStores = pageObjectStores.getObjectStores();
            String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
            ReassignObjectStore.createDeployOpFile(
                    action.deploymentOperationFilename,
                    deploymentTreePath, -1,
                    null, null, srcEnvName, destEnvName,
                    objectStores);
        }
        catch (AbortOperationException e) { }

        return true;
    }

    /**
     * After Reassign object stores sucessfully, this result summary will display automatically
     */
    private void showSummary() {
        // A null or empty path shows an error and produces no report. A path to a missing file is
        // not an error: the properties stay empty, so both lists stay empty and the summary shows
        // the all-success heading with no names.
        String propertiesFile = action.getPropertiesFile();
        Properties properties = new Properties();
        if (propertiesFile == null || propertiesFile.length()<=0)
        {
            logger.error(Messages.ReassignOSWizard_2);
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.ReassignOSWizard_0,
                    Messages.ReassignOSWizard_2);
            return;
        }

        File fProp = new File(propertiesFile);
        if (fProp.exists()) {
            FileInputStream fStream = null;
            try {
                fStream = new FileInputStream(propertiesFile);
                properties.load(fStream);
            }
            catch (IOException e) {
                logger.error("Unable to load properties file, exception: " +
                        e.toString());
                String message = NLS.bind(Messages.ReassignOSWizard_1,
                    e.getLocalizedMessage());
                Plugin.openDialog(Plugin.DlgType.ERROR, Messages.ReassignOSWizard_0,
                        message);
                return;
            }
            finally {
                Util.closeQuietly(fStream);
            }
        }

        // Keys only mark the outcome and their values are the object store names. For example,
        // ObjectStore_Fail_1=OS2 adds OS2 to failOSs, and OS2's error text is later read from key
        // OS2. The Set's order is unspecified, so names may not appear in run order.
        ArrayList<String> succOSs = new ArrayList<String>();
        ArrayList<String> failOSs = new ArrayList<String>();
        Set<String> props = properties.stringPropertyNames();
        Iterator<String> it = props.iterator();
        while(it.hasNext()) {
            String propName = it.next();
            String propValue = null;
            if (propName.indexOf("ObjectStore_Success_")==0) {
                propValue = properties.getProperty(propName);
                succOSs.add(propValue);
            } else if (propName.indexOf("ObjectStore_Fail_")==0) {
                propValue = properties.getProperty(propName);
                failOSs.add(propValue);
            }
        }

        String reportFilePath = null;
        String msg = null;
        int msgType = SWT.ICON_INFORMATION;

        StringBuffer sb = new StringBuffer();
        sb.append("<form>");
        try {
            // The report is expected beside the properties file. For example,
            // /work/run/op.properties gives /work/run/ReassignOSReport.xml; if canonicalising
            // fails, the path falls back to the properties path followed by .. and the report
            // name.
            reportFilePath = new File(propertiesFile).getParentFile().getCanonicalPath();
            reportFilePath = reportFilePath+ File.separator+"ReassignOSReport.xml";
        }
        catch(IOException e) {
            reportFilePath = propertiesFile+File.separator+".."+File.separator+"ReassignOSReport.xml";
        }

        // Every path, name and error message is escaped with addCleanXMLText because the text is
        // embedded in the form markup the dialog renders.
        sb.append("<p>"+NLS.bind(Messages.ReassignOSWizard_Summary_1, XPathUtil.addCleanXMLText(reportFilePath))+"</p><p/>");

        if (succOSs.size()!=0) {
            sb.append("<p><b>"+Messages.ReassignOSWizardPageIntro_text_9+"</b></p><p/>");
        }

        // With no failures, the information icon is used and only the success list is shown.
        // Otherwise the error icon is used, the failed stores are listed first, each followed by
        // its error message when one exists, and then the succeeded stores.
        if (failOSs.size()==0) {
            sb.append("<p><b>"+Messages.ReassignOSWizard_Summary_All+"</b></p>");
            for (int i=0; i<succOSs.size(); i++) {
                sb.append("<p><b>"+XPathUtil.addCleanXMLText(succOSs.get(i))+"</b></p>");
            }
            sb.append("<p/>");
            sb.append("<p/>");
            msgType = SWT.ICON_INFORMATION;
        }
        else {
            if (failOSs.size()!=0) {
                msgType = SWT.ICON_ERROR;
                sb.append("<p><b>"+Messages.ReassignOSWizard_Summary_Failed+"</b></p>");
                for (int i=0; i<failOSs.size(); i++) {
                    String osName = failOSs.get(i);
                    sb.append("<p><b>"+XPathUtil.addCleanXMLText(osName)+"</b></p>");
                    // A failed store's error text is stored under the store's own name as key, and
                    // an empty message adds no line.
                    String errMsg = properties.getProperty(osName);
                    if (errMsg.length()>0)
                    {
                        sb.append("<p>[Error] "+XPathUtil.addCleanXMLText(errMsg)+"</p>");
                    }
                }
                sb.append("<p/>");
            }

            if (succOSs.size()!=0) {
                sb.append("<p><b>"+Messages.ReassignOSWizard_Summary_Success+"</b></p>");
                for (int i=0; i<succOSs.size(); i++) {
                    sb.append("<p><b>"+XPathUtil.addCleanXMLText(succOSs.get(i))+"</b></p>");
                }
                sb.append("<p/>");
            }
        }
        sb.append("</form>");

        msg = sb.toString();
        // The log gets the raw report path, not the escaped form used in the markup.
        logger.info(NLS.bind(Messages.ReassignOSWizard_Summary_1, reportFilePath));
        ReassignOSExitDlg dlg = new ReassignOSExitDlg(Plugin.getShell(), msg, msgType);
        dlg.open();
    }

    /**
     * @param domain
     *            the source domain
     */
    public void setSrcDomain(ECMDomain domain) {
        srcDomain = domain;
    }

    /**
     * @param domain
     *            the destination domain
     */
    public void setDestDomain(ECMDomain domain) {
        destDomain = domain;
    }

    /**
     * @return the source domain
     */
    public ECMDomain getSrcDomain() {
        return srcDomain;
    }

    /**
     * @return the destination domain
     */
    public ECMDomain getDestDomain() {
        return destDomain;
    }

    /**
     * Auxiliary method to delete a directory recursively.
     *
     * @param dir The directory to be deleted.
     * @return True if successful, false otherwise.
     */
    private boolean deleteDir(File dir) {
        // Deletion is depth-first because File.delete fails on a non-empty directory. It stops at
        // the first child that cannot be deleted and leaves the rest in place, and a plain file or
        // missing path goes straight to delete.
        if (dir.isDirectory()) {
            String[] files = dir.list();
            for (int i=0; i<files.length; i++) {
                boolean success = deleteDir(new File(dir, files[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else {
            return dir.delete();
        }
    }
}
