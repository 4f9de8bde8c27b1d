package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.DeploymentConstants;

/**
 * The IEnums interface defines enumeration types common to the different deployment operations,
 * along with convenience constants(such self-describing Strings) for their possible values. It also
 * defines tag constants common to manifest, descriptor and configuration documents.
 */
public interface IEnums
    extends DeploymentConstants
{
    /**
     * final class listing XML file common tags for the Configuration Files (configSource, configDest and
     * mapping file)
     */
    public final static class ConfigXMLTags
    {
        // root element of a DeploymentMap XML
        public static final String DEPLOYMENTMAPROOT = "DeploymentMap";

        // root element version number
        public static final String VERSION = "version";

        // name of CE export descriptor
        public final static String EXPORTDESCRIPTORFILENAME = "ExportDescriptorFileName";

        // the string to use as the file name suffix for the deployment
        // descriptor, manifest, and other deployment-related files
        public final static String DESTINATIONFILESUFFIX = "DestinationFileSuffix";

        // the directory in which the deployment package files are placed
        public final static String DESTINATIONDIRECTORY = "DestinationDirectory";

        // Boolean string specifying if the Content Files are located externally
        public final static String CONTENTISEXTERNAL = "ContentIsExternal";

        // the absolute path we to the directory where the external content files will be saved
        // after conversion
        public final static String EXTERNALCONTENTDESTINATIONDIRECTORY = "ExternalContentDestinationDirectory";

        // the absolute path we to the external content files source location
        public final static String EXTERNALCONTENTSOURCEDIRECTORY = "ExternalContentSourceDirectory";

        // XPath expression to get all the list of principal map files
        public final static String MAP_FILE_PRINCIPALS = "//MapFile[@type='SecurityPrincipal']/text()";

        // XPath expression to get all the list of objectstore map files
        public final static String MAP_FILE_OBJECTSTORES = "//MapFile[@type='ObjectStore']/text()";

        // XPath expression to get all the list of services map files
        public final static String MAP_FILE_SERVICE = "//MapFile[@type='Service']/text()";
    }
    
    public final static class DeploymentOperationXMLTags
    {
        // root element name of a DeploymentOperation XML
        public static final String DEPLOYMENTOPERATION = "DeploymentOperation";

        public static final String OPERATION = "operation";

        public static final String DEPLOYMENTTREELOCATION = "deploymentTreeLocation";

        public static final String VERSION = "version";

        public final static String CONVERT = "Convert";

        public final static String PAIR = "Pair";

        public final static String NAME = "name";

        public final static String CONVERTCEEXPORTXML = "ConvertCEExportXML";

        public final static String CEEXPORTXML = "CEExportXML";

        public final static String EXPORTDESCRIPTORFILENAME = "ExportDescriptorFileName";

        public final static String EXTERNALCONTENTSOURCEDIRECTORY = "ExternalContentSourceDirectory";

        public final static String CECONVERTDESTINATION = "CEConvertDestination";

        public final static String DESTINATIONDIRECTORY = "DestinationDirectory";

        public final static String CONTENTISEXTERNAL = "ContentIsExternal";

        public final static String EXTERNALCONTENTDESTINATIONDIRECTORY = "ExternalContentDestinationDirectory";
    
    }    

    // Tag specific to the Export Descriptor File
    public final static class ExportDescriptorXMLTags
    {
        // the name of the root element
        public static final String EXPORTDESCRIPTORROOT = "ExportDescriptor";

        // the version of the CE with which this data was exported
        public final static String VERSION = "SourceSysVersion";
    }

    // Tag specific to the XPath
    public final static class XPathUtilXMLTags
    {
        public static final String ID = "ID";
    }

    /**
     * This enumerated type lists the deployment operations supported internally.
     */
    enum InternalOpType
    {
        CREATE_SAMPLES,
        CREATE_HALFMAP,
        CREATE_DATAMAP,
        CONVERT_DATA,
        MAP_DATA,
        VALIDATE_FOR_IMPORT,
        EXPORT,
        IMPORT,
        CREATE_DEPLOY_PACKAGE,
        EXPAND_DEPLOY_PACKAGE,
        REASSIGN_OBJECT_STORE,
        CREATE_ENVIRONMENT,
        GENERATE_AUDIT_REPORT
    };

    /**
     * This enumerated type lists possible statuses of deployment operations.
     */
    enum OpStatus
    {
        /**
         * The operation completed successfully without any warnings or errors.
         */
        COMPLETED_SUCCESSFULLY,

        /**
         * The operation completed successfully, but with non-fatal warnings.
         */
        COMPLETED_WITH_WARNINGS,

        /**
         * The operation completed but with significant problems (for example, a
         * higher-than-acceptable failure rate, or exceptions that interrupted
         * the processing).
         */
        COMPLETED_WITH_ERRORS,

        /**
         * The operation was cancelled at the user's request.
         */
        CANCELLED_BY_USER,

        /**
         * The operation could not be completed due to an error. This is a 
         * special situation that prevents even the creation of an operation 
         * status object. Typically no report is generated.
         */
        FAILED,
    };

    final class   ExecutorXMLTags
    {
        public static final String SOURCE      = "Source";
        public static final String DESTINATION = "Destination";
    }
    
}
