package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;

/**
 * Deployment Manager's command line preferences.
 */
public class CLIPreferences {
    /**
     * Preferences are stored under this node in the Eclipse configuration scope.
     */
    private static final String DEPLOYMENT_MANAGER_CONFIGURATION = "DeploymentManager"; //$NON-NLS-1$
    private static final String ENABLEMANYTOONEPRINCIPALWARNING = "EnableManyToOnePrincipalWarning"; //$NON-NLS-1$
    private static final String ENABLEMANYTOONECONNECTIONPOINTWARNING = "EnableManyToOneConnectionPointWarning"; //$NON-NLS-1$
    private static final String EXPORT_ADDON_METADATA = "ExportAddOnMetadata"; //$NON-NLS-1$
    private static final String ALWAYS_EXPORT_ADDON_ASSETS = "Always"; //$NON-NLS-1$
    private static final String NEVER_EXPORT_ADDON_ASSETS = "Never"; //$NON-NLS-1$
    private static final String EXPORT_ADDON_ASSETS_IF_MODIFIED = "IfModified"; //$NON-NLS-1$
    
    // Get preference node
    private static IEclipsePreferences preferences = null;
    static {
        try {
            // Any failure leaves preferences null. The getters then return their defaults.
            preferences = ConfigurationScope.INSTANCE.getNode(DEPLOYMENT_MANAGER_CONFIGURATION);
        } catch (Exception e) {
            preferences = null;   
        }
    }
    
    /**
     * Returns true if the Many to One principal warning is enabled
     * @return true if the Many to One principal warning is enabled
     */
    public static boolean isManyToOnePrincipalWarningEnabled() {
        // Enabled by default, both when the key is absent and when there is no preference node.
        return preferences != null ? preferences.getBoolean(ENABLEMANYTOONEPRINCIPALWARNING, true) : true;
    }

    /**
     * Returns true if the Many to One connection point warning is enabled
     * @return true if the Many to One connection point warning is enabled
     */
    public static boolean isManyToOneConnectionPointWarningEnabled() {
        return preferences != null ? preferences.getBoolean(ENABLEMANYTOONECONNECTIONPOINTWARNING, true) : true;
    }

    /**
     * Enable/Disable the Many to One principal warning message
     * @param enabled True enables the warning and false disables it
     * @throws AbortOperationException Unable to write the preference
     */
    public static void setManyToOnePrincipalWarningEnabled(boolean enabled) throws AbortOperationException {
        try {
            // With a null preference node, the resulting NullPointerException is rethrown as an
            // AbortOperationException whose message may be null.
            preferences.putBoolean(ENABLEMANYTOONEPRINCIPALWARNING, enabled);
            // Without flush the value is kept only in memory and is not persisted.
            preferences.flush();
        } catch (Exception e) {
            throw new AbortOperationException(e.getMessage(), e);
        } 
    }

    /**
     * Enable/Disable the Many to One connection point warning message
     * @param enabled True enables the warning and false disables it
     * @throws AbortOperationException Unable to write the preference
     */
    public static void setManyToOneConnectionPointWarningEnabled(boolean enabled) throws AbortOperationException {
        try {
            preferences.putBoolean(ENABLEMANYTOONECONNECTIONPOINTWARNING, enabled);
            preferences.flush();
        } catch (Exception e) {
            throw new AbortOperationException(e.getMessage(), e);
        } 
    }
    
    /**
     * Tests to see if the add-on metadata export option is set to always
     * @return True the add-on metadata export option is set to always
     */
    static boolean alwaysExportAddOnMetadata() {
        if (preferences == null) {
            return false;
        } else {
		    // The default is IfModified and the comparison ignores case. A stored value matching
		    // none of the three options makes all three tests return false.
		    String val = preferences.get(EXPORT_ADDON_METADATA, EXPORT_ADDON_ASSETS_IF_MODIFIED);
		    return val.equalsIgnoreCase(ALWAYS_EXPORT_ADDON_ASSETS);
        }
    }
    
    /**
     * Tests to see if the add-on metadata export option is set to never
     * @return True the add-on metadata export option is set to never
     */
    static boolean neverExportAddOnMetadata() {
        if (preferences == null) {
            return false;
        } else {
            String val = preferences.get(EXPORT_ADDON_METADATA, EXPORT_ADDON_ASSETS_IF_MODIFIED);
            return val.equalsIgnoreCase(NEVER_EXPORT_ADDON_ASSETS);
        }
    }
    
    /**
     * Tests to see if the add-on metadata export option is set to ifmodified
     * @return True the add-on metadata export option is set to ifmodified
     */
    static boolean exportAddOnMetadataIfModified() {
        if (preferences == null) {
            // With no preference node, IfModified is the effective setting, so only this test
            // returns true.
            return true;
        } else {
            String val = preferences.get(EXPORT_ADDON_METADATA, EXPORT_ADDON_ASSETS_IF_MODIFIED);
            return val.equalsIgnoreCase(EXPORT_ADDON_ASSETS_IF_MODIFIED);
        }
    }
    
    /**
     * Sets the export add-on metadata preference to the specified option: always, ifmodified, or never.
     * @param option The option to set
     * @throws AbortOperationException If invalid option is specified
     */
    public static void setAddOnMetadataExportOption(String option) throws AbortOperationException {
        // The option is stored with the caller's case, e.g. "always", and matched
        // case-insensitively when read. A null option throws NullPointerException here before any
        // check.
        if (option.equalsIgnoreCase(ALWAYS_EXPORT_ADDON_ASSETS) || option.equalsIgnoreCase(NEVER_EXPORT_ADDON_ASSETS) || option.equalsIgnoreCase(EXPORT_ADDON_ASSETS_IF_MODIFIED)) { 
            try {
                preferences.put(EXPORT_ADDON_METADATA, option);
                preferences.flush();
            } catch (Exception e) {
                throw new AbortOperationException(e.getMessage(), e);
            }
        } else {
            throw new AbortOperationException(NLS.bind(Messages.CLIPreferences_0, option));
        }
    }
}
