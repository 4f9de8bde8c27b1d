/*
 * Shared string constants: a domain file name, JAAS configuration keys for several application
 * servers, two JAAS login stanza names, and JNDI initial context factory class names; classes that
 * implement this interface inherit them unqualified.
 */
package com.fentanix.deployment.common;

/**
 * Enterprise Acceptance specific string related constants
 */
public interface IEAStringRes
{
    // Enterprise Acceptance domain file
    static final String STR_EA_FILE_DOMAINS = "CEDomains.xml";

    // JAAS file strings
    static final String STR_EA_JAAS_CONFIG_WSI = "jaas.config.WSI";

    /**
     * Each of these keys has the jaas.config. prefix followed by a server name.
     */
    static final String STR_EA_JAAS_CONFIG_ORACLE = "jaas.config.Oracle";

    static final String STR_EA_JAAS_CONFIG_JBOSS = "jaas.config.JBoss";

    static final String STR_EA_JAAS_CONFIG_WEBLOGIC = "jaas.config.WebLogic";

    static final String STR_EA_JAAS_CONFIG_WEBSPHERE = "jaas.config.WebSphere";

    static final String STR_EA_JAAS_STANZA_WSI = "FileNetP8WSI";

    static final String STR_EA_JAAS_STANZA_P8 = "FileNetP8";

    // JNDI driver strings
    static final String STR_NAMING_FACTORY_SYSTINET = "com.idoox.jndi.InitialContextFactoryImpl";

    /**
     * Fully qualified class names of JNDI initial context factories.
     */
    static final String STR_NAMING_FACTORY_WEBSPHERE = "com.ibm.websphere.naming.WsnInitialContextFactory";

    static final String STR_NAMING_FACTORY_JBOSS = "org.jnp.interfaces.NamingContextFactory";

    static final String STR_NAMING_FACTORY_WEBLOGIC = "weblogic.jndi.WLInitialContextFactory";
}
