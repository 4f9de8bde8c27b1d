package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.LabelEntry;
import com.fentanix.deployment.common.LabelFileLoader;
import com.fentanix.deployment.common.Principal;
import com.fentanix.deployment.common.PrincipalHashMap;
import com.fentanix.deployment.common.PrincipalList;
import com.fentanix.deployment.common.PrincipalLoader;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * The RetrievePrincipalInfoFromDomain deployment operation will harvest
 * principal information from a domain and record them as part of the PD
 * HalfMap. The mode attribute tells us if we should overwrite the HalfMap
 * with new mapping data, or if we should add to it. Part of the function in
 * creating the new mapping information is to query an environment to select
 * which principals we want to defining in the mappings.
 * 
 * This deployment operation can choose to retrieve information from an
 * environment in one of three ways. No filtering, filtering using a HalfMap
 * file, or filtering using a "label" file.
 *
 */
public class RetrievePrincipalInfoFromDomain extends DeploymentOpCreateHalfMapIPO
{

    /**
     * The name of this operation.
     */
    public static String OPERATION_NAME =
            RetrievePrincipalInfoFromDomain.class.getSimpleName();

    private String environmentName;
    private String filterType;
    private String filterValue;
    private String halfmapEnvironment;
    private String labelFile;
    private String pdFileName;
    private String deployDataSetCatalogFileName;
    Vector<String> realmNames;


    /**
     * @return the filterType
     */
    public String getFilterType()
    {
        return filterType;
    }

    /**
     * @return the filterValue
     */
    public String getFilterValue()
    {
        return filterValue;
    }

    /**
     * 
     * @return the HalfMap environment name
     */
    public String getHalfMapEnvironment()
    {
        return halfmapEnvironment;
    }

    /**
     * @return the environment
     */
    @Override
    public String getEnvironment()
    {
        return environmentName;
    }


    public String getDeployDataSetCatalogFileName()
    {
        return deployDataSetCatalogFileName;
    }

    /**
     * 
     * @return label file name
     */
    public String getLabelFile()
    {
        return labelFile;
    }

    private static BaseLogger logger = BaseLogger
            .getBaseLogger(RetrievePrincipalInfoFromDomain.class,
                    SubSystem.FDM);

    /**
     * Constructor for the RetrievePrincipalInfoFromDomain Class
     * 
     * @param deploymentOperationNode The root DOM node for the deployment
     *            operation
     * @throws XPathExpressionException
     */
    public RetrievePrincipalInfoFromDomain(Node deploymentOperationNode)
            throws XPathExpressionException
    {
        super(DeploymentConstants.MapType.PRINCIPAL, deploymentOperationNode);

        Node node = null;

        // Get this deployment operation's node name from the IPO
        String opName = deploymentOperationNode.getNodeName();

        node = XPathUtil.getNodeUsingXPath(deploymentOperationNode, "@mode");
        // writeHalfMapFile later treats only "overwrite" as a replace and every other value as an
        // append.
        this.mode = valueOf(node);

        // derive filterType
        node = XPathUtil.getNodeUsingXPath(deploymentOperationNode,
                "LDAPDataSource/Filter/@type");
        this.filterType = valueOf(node);

        // Take note of the in-scope environment (upon which this
        // import/export operation is to apply)
        node = XPathUtil.getNodeUsingXPath(deploymentOperationNode,
                "/DeploymentOperation/" + opName + "/Environment");
        // Environment and the Filter text use absolute paths built from opName, so they resolve
        // only when the operation node is a direct child of the DeploymentOperation root. The type
        // attribute and the catalog name are read relative to the node. environmentName must be
        // set before pdFileName is built below, since getEnvironment() returns it.
        this.environmentName = valueOf(node);

        // Declare filter value to be the contents of the Filter node
        // (could be a path to a HalfMap or a path to a list of name labels
        node = XPathUtil
                .getNodeUsingXPath(deploymentOperationNode,
                        "/DeploymentOperation/" + opName
                                + "/LDAPDataSource/Filter");
        // The Filter text is stored in both halfmapEnvironment and labelFile, and filterType
        // decides which one is read. Under HalfMap it names an environment folder under
        // Environments. Under LabelFile it is a label file path. Under None it is ignored.
        this.filterValue = valueOf(node);

        // set the HalfMap environment to be the one given at the Filter node
        this.halfmapEnvironment = filterValue;

        // set label file to be the file name given at the Filter node
        this.labelFile = filterValue;

        // Build the PD file name with a path
        String principalHalfMapFileName = this.getTreeLocation()
                + File.separator + "Environments" + File.separator
                + this.getEnvironment() + File.separator
                + "HalfMap_Principal.xml";

        // For example, tree location /deploy and environment Prod give
        // /deploy/Environments/Prod/HalfMap_Principal.xml. All three builders write to this file.
        this.pdFileName = principalHalfMapFileName;

        // get the list of realms from the iop file
        NodeList nodeListRealmNames = XPathUtil.getNodesUsingXPath(
                deploymentOperationNode, "/DeploymentOperation/" + opName
                        + "/LDAPDataSource/Realms/Realm");

        // build our realm names
        retrieveRealmNames(nodeListRealmNames);

        // deployDataSetCatalogFileName node
        node = XPathUtil.getNodeUsingXPath(deploymentOperationNode,
                "DeployDataSetCatalogFileName");
        this.deployDataSetCatalogFileName = valueOf(node);


        logger.info("environment: " + this.getEnvironment() + "\n" + "filter: "
                + this.getFilterType() + "\n" + "filter value: "
                + this.getFilterValue() + "\n" + "realms: "
                + this.getRealmNames());

    }


    public String getSourceContentFolderName()
    {
        String srcContentFolder =
                Util.useSamePathAsFirstFile(
                    this.deployDataSetCatalogFileName, "Content");
        return srcContentFolder;
    }


    /**
     * Create an XML document containing the deployment operation steps
     * 
     * @param deploymentOperationFilename name of the deploy operation to save
     * @param deploymentTreeLocation directory where deploymentOperationFilename
     *            will reside
     * @param mode mode is either OverWrite or Append
     * @param environment environment section to be used for the operation
     * @param filterType filter type could be: None, HalfMap, or LabelFile
     * @param filterValue filter value is the environment when filterType is
     *            HalfMap, or it is the labelFile name when filterType is
     *            LabelFile
     * @param realms Realms is a vector containing an optional list of realms to
     *            process
     * @throws AbortOperationException
     */

    public static void createDeployOpFile(String deploymentOperationFilename,
            String deploymentTreeLocation, String mode, String environment,
            String filterType, String filterValue, Vector realms)
            throws AbortOperationException
    {

        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

        StringBuffer sb = new StringBuffer();
        sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
        sb.append("\t<" + OPERATION_NAME + " mode=\""
                + XPathUtil.addCleanXMLText(mode) + "\">").append(newLine);
        sb.append("\t\t<Environment>"
                + XPathUtil.addCleanXMLText(environment) + "</Environment>")
                .append(newLine);
        // This element layout must stay in step with the XPaths the constructor reads:
        // Environment, LDAPDataSource/Filter with its type attribute, and
        // LDAPDataSource/Realms/Realm.
        sb.append("\t\t"
                + "<LDAPDataSource>\n\t\t\t<Filter type=\"" + filterType
                + "\">"
                + XPathUtil.addCleanXMLText(filterValue) + "</Filter>")
                .append(newLine);
        sb.append("\t\t\t" + "<Realms>").append(newLine);

        // realms must not be null. An empty vector writes an empty Realms element. Entries go
        // through String.valueOf, so a null entry is written as the text "null".
        for (int i = 0; i < realms.size(); i++)
        {
            sb.append("\t\t\t\t" + "<Realm>"
                    + XPathUtil.addCleanXMLText(String.valueOf(realms.get(i)))
                    + "</Realm>")
                    .append(newLine);
        }

        sb.append("\t\t\t" + "</Realms>").append(newLine);
        sb.append("\t\t" + "</LDAPDataSource>").append(newLine);
        sb.append("\t</" + OPERATION_NAME + ">").append(newLine);
        sb.append(DeploymentOp.getOperationXmlFooter());

        String xmlContent = sb.toString();

        writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
    }


    /**
     * 
     * {@inheritDoc} This implementation will run a filter against an LDAP
     * server. The filter will be one of: no filter, half map, or label file.
     */
    @Override
    public void performOperation(Executor executor, Shell shell,
            Display display, IProgressMonitor progressMonitor,
            String... passwords) throws AbortOperationException
    {

        super.performOperation(executor, shell, display, progressMonitor,
                passwords);

        logger.info("In performOperation\n" + "environment: "
                + this.getEnvironment() + "\n" + "filter: "
                + this.getFilterType() + "\n" + "realms: "
                + this.getRealmNames());

        String filter = getFilterType();

        // The filter type is matched ignoring case. Any other value, or null, skips all three
        // builders, so no half map is written and no exception is raised.
        if ("None".equalsIgnoreCase(filter))
        {
            buildPrincipalHalfMapFromLDAPWithNoFiltering();
        }
        else if ("HalfMap".equalsIgnoreCase(filter))
        {
            buildPrincipalHalfMapFromLDAPFilteredOnHalfMap();
        }
        else if ("LabelFile".equalsIgnoreCase(filter))
        {
            buildPrincipalHalfMapFromLDAPFilteredOnLabelFile();
        }

    }


    /**
     * This method will contact the targeted domain and harvest new principal
     * names. To retrieve the data, we get our realmNames from the deployment
     * operation XML, then call
     * {@link PrincipalList#populatePrincipalList(Vector, Vector)}
     * 
     * The list of principal data retrieved from the domain is then written to
     * the PD HalfMap file specified in this deployment operation.
     * 
     * We also load the environment XML so we can provide the Application
     * Server, URL, and credentials needed to connect to the domain.
     * 
     * @throws AbortOperationException
     */
    private void buildPrincipalHalfMapFromLDAPWithNoFiltering()
            throws AbortOperationException
    {

        // Retrieve realm names
        Vector<String> realmNames = this.getRealmNames();


        // retrieve the environment XML object so we can use its methods
        EnvironmentXmlConfig environmentConfig =
                getEnvironmentConfig(this.deploymentTreeLocation,
                    this.environmentName);

        // retrieve the values we need from the XML file
        String applicationServer = environmentConfig.getApplicationServer();
        String url = environmentConfig.getURL();
        String username = environmentConfig.getUsername();
        String password = getPassword(environmentConfig);


        // harvest the principal list from the domain specified in the
        // enviroment XML file
        PrincipalList principalList =
                new PrincipalList(applicationServer, username, password, url,
                        this.monitor);
        // populate the list using the realmNames we have
        principalList.populatePrincipalList(realmNames, null);

        HashMap<String, Principal> principalHashMap =
                principalList.getPrincipalsInHashMap();

        // The two-argument overload applies the mode read from the operation file.
        writeHalfMapFile(new PrincipalHashMap(principalHashMap, null),
                this.pdFileName);

        logger.info("Successfully created PD File: " + this.pdFileName);
        // Environment info is updated only after the half map is written, because a failed write
        // throws before this line.
        environmentConfig.updateInfo(DeploymentConstants.MapType.PRINCIPAL);

    }


    /**
     * Return the realm names represented in the operation XML file
     * 
     * @return
     */
    private Vector<String> getRealmNames()
    {
        return this.realmNames;
    }


    /**
     * Build and return a vector of realmNames
     * 
     * @param nodeListRealmNames list of realm nodes in this xml file
     * @return a list of realmNames
     */
    private Vector<String> retrieveRealmNames(NodeList nodeListRealmNames)
    {
        // The field is replaced on each call. A null node list leaves an empty vector, so
        // getRealmNames never returns null after construction.
        this.realmNames = new Vector<String>();

        if (nodeListRealmNames != null)
        {
            int numNames = nodeListRealmNames.getLength();

            for (int i = 0; i < numNames; i++)
            {
                Node nodeRealmName = nodeListRealmNames.item(i);
                // Names are kept as read, so duplicates and empty values pass straight to
                // populatePrincipalList.
                String name = valueOf(nodeRealmName);
                this.realmNames.add(name);
            }
        }

        return this.realmNames;

    }


    /**
     * This method will use the given Half Map file as a data filter against the
     * domain. The fully qualified PD HalfMap file will have the environment
     * embedded, so we build the file name and path, then load the file.
     * 
     * When we load the HalfMap, we will then build a candidate principal list
     * in order to filter the domain query.
     * 
     * We then create a list of distinct principals and insert them into the
     * target PD file name.
     * 
     * This method also updates the principal information of the PD
     * environment.
     * 
     * @throws AbortOperationException
     */
    private void buildPrincipalHalfMapFromLDAPFilteredOnHalfMap()
            throws AbortOperationException
    {

        // Retrieve realm names
        Vector<String> realmNames = this.getRealmNames();


        // retrieve the environment XML object so we can use its methods
        EnvironmentXmlConfig environmentConfig =
                getEnvironmentConfig(this.deploymentTreeLocation,
                    this.environmentName);

        // retrieve the values we need from the XML file
        String applicationServer = environmentConfig.getApplicationServer();
        String url = environmentConfig.getURL();
        String username = environmentConfig.getUsername();
        String password = getPassword(environmentConfig);


        // get the HalfMap environment, we have to build the file name from
        // the deployment tree location, environments folder, and the
        // environment we found in the operation file
        String halfMapEnvironment = getHalfMapEnvironment();
        // This uses the same layout as pdFileName but is keyed on the Filter text. For example,
        // tree location /deploy with Filter Dev reads
        // /deploy/Environments/Dev/HalfMap_Principal.xml. If Filter names the same environment as
        // Environment, the file read here is the one written later.
        String halfMapFilename = this.getTreeLocation() + File.separator
                + "Environments" + File.separator + halfMapEnvironment
                + File.separator + "HalfMap_Principal.xml";
        Vector<LabelEntry> principalList = new Vector<LabelEntry>();

        // load the HalfMap
        PrincipalLoader principalLoader = new PrincipalLoader(halfMapFilename);
        TreeSet<Principal> principalTree =
                principalLoader.loadPrincipalDataFromHalfMap();


        // use the half map we loaded to build our principal names list
        Iterator<Principal> itPrincipals = principalTree.iterator();

        // Each loaded principal becomes one filter entry. A non-empty short name wins; otherwise a
        // non-empty SID is used, with an empty middle value. Principals with neither are dropped
        // from the query.
        while (itPrincipals.hasNext())
        {
            Principal principal = itPrincipals.next();

            String shortName = principal.getShortName();
            String sid = principal.getSID();
            String label = principal.getLabel();

            // if the principal has a shortname, we use it as a filter
            // criteria
            if (shortName != null && shortName.length() > 0)
            {

                principalList.add(new LabelEntry(shortName, label));

            }
            // the principal has a SID, and we use it for our filter criteria
            else if (sid != null && sid.length() > 0)
            {
                principalList.add(new LabelEntry(sid, "", label));

            }

        }

        // Harvest the data from the domain
        PrincipalList principals =
                new PrincipalList(applicationServer, username, password, url,
                        this.monitor);

        // populate the list using the realmNames we have and the principal
        // list
        principals.populatePrincipalList(realmNames, principalList);

        HashMap<String, Principal> principalHashMap =
                principals.getPrincipalsInHashMap();

        writeHalfMapFile(new PrincipalHashMap(principalHashMap, null),
            this.pdFileName);

        logger.info("Successfully created PD File: " + this.pdFileName);
        environmentConfig.updateInfo(DeploymentConstants.MapType.PRINCIPAL);

    }


    /**
     * This method will use the given Label File as a data filter. The label
     * file contains a list of users and/or groups that we want included in the
     * new PD HalfMap. This is our way of defining a sub set of principals we
     * want in the HalfMap file.
     * 
     * We take the list and use it to filter the actual query to the domain.
     * We go and harvest only the principals we listed in the label file.
     * 
     * This method also updates the principal information of the PD
     * environment.
     * 
     * @throws AbortOperationException
     */
    private void buildPrincipalHalfMapFromLDAPFilteredOnLabelFile()
            throws AbortOperationException
    {

        // Retrieve realm names
        Vector<String> realmNames = this.getRealmNames();


        // retrieve the environment XML object so we can use its methods
        EnvironmentXmlConfig environmentConfig =
                getEnvironmentConfig(this.deploymentTreeLocation,
                    this.environmentName);
        // retrieve the values we need from the XML file
        String applicationServer = environmentConfig.getApplicationServer();
        String url = environmentConfig.getURL();
        String username = environmentConfig.getUsername();
        String password = getPassword(environmentConfig);

        // get the labelFile name
        String labelFilename = this.getLabelFile();

        // load our label file
        LabelFileLoader labelFileLoader = new LabelFileLoader(labelFilename);
        // load() runs before getLabelEntries() is called below.
        labelFileLoader.load();


        // get the label entries out
        Vector<LabelEntry> principalList = labelFileLoader.getLabelEntries();

        // Harvest the data from the domain
        PrincipalList principals =
                new PrincipalList(applicationServer, username, password, url,
                        this.monitor);

        // populate the list using the realmNames we have and the principal
        // list
        principals.populatePrincipalList(realmNames, principalList);


        HashMap<String, Principal> principalHashMap =
                principals.getPrincipalsInHashMap();

        writeHalfMapFile(new PrincipalHashMap(principalHashMap, null),
            this.pdFileName);

        logger.info("Successfully created PD File: " + this.pdFileName);
        environmentConfig.updateInfo(DeploymentConstants.MapType.PRINCIPAL);

    }


    /**
     * {@inheritDoc) but for PrincipalHashMap objects For adding or overwriting
     * principal details to the half map file with the principals principalHashMap
     * 
     * @throws AbortOperationException
     */
    @Override
    protected void writeHalfMapFile(String mode,
            PrincipalHashMap principalMap, String pdFileName)
            throws AbortOperationException
    {
        TreeSet<Principal> tree = null;
        String xmlPrincipalData = "";

        // Only "overwrite", in any case, replaces the file with the new principals alone. Every
        // other mode, including null, takes the append path and merges with what the existing file
        // holds.
        if ("overwrite".equalsIgnoreCase(mode))
        {
            // Make sure we do not have duplicates
            if (!principalMap.duplicatesRemoved())
            {
                // The duplicatesRemoved check avoids repeating the SID-keyed pass on a map that is
                // already cleaned.
                principalMap.removeDuplicatePrincipalsKeyedOnSID();
            }
            xmlPrincipalData = Principal.getPrincipalDataAsXML(principalMap);
        }
        else
        {
            // Load the current binding data into a TreeSet
            PrincipalLoader pl = new PrincipalLoader(pdFileName);
            // The existing file at pdFileName must be read here, before the write at the end of
            // this method replaces it. Moving the read after the write would lose the old entries.
            tree = pl.loadPrincipalDataFromHalfMap();

            // Add any current data not previously registered
            if (tree != null)
            {
                Iterator<Principal> it = tree.iterator();
                while (it.hasNext())
                {
                    Principal oldPrincipal = it.next();
                    principalMap.registerPrincipal(oldPrincipal);
                }
            }

            // Make sure we do not have duplicates
            if (!principalMap.duplicatesRemoved())
            {
                // Duplicates are removed after the old entries are registered, so the SID-keyed
                // pass covers both the harvested and the previously stored principals.
                principalMap.removeDuplicatePrincipalsKeyedOnSID();
            }

            // get the TreeSet back
            tree = principalMap.getPrincipalTreeSet();
            // The output follows the TreeSet's ordering of Principal, not the order in which
            // entries were harvested or loaded.
            xmlPrincipalData = Principal.getPrincipalDataAsXML(tree);
        }

        // Save the binding set off to disk
        Document principalXML =
                XPathUtil.createXMLDocumentFromString(xmlPrincipalData);

        XPathUtil.writeXMLDocumentToFile(principalXML, pdFileName, false);

    }


    /**
     * Writes principal details to the half map file with the principals in
     * the PrincipalHashMap, using this operation's mode
     * 
     * @param principalMap storage to write to half map
     * @param pdFileName name of half map
     * @throws AbortOperationException if we experience a problem populating
     *             half map
     */
    protected void writeHalfMapFile(PrincipalHashMap principalMap,
            String pdFileName) throws AbortOperationException
    {

        // This delegates with the mode read from the operation node, so every builder honours
        // overwrite or append without passing the mode itself.
        writeHalfMapFile(getMode(), principalMap, pdFileName);


    }

}
