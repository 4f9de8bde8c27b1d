/*
 * Sets default values for the deployment tool's preferences in the plug-in's preference store,
 * then pushes the current values to the command-line preferences. All five boolean options default
 * to true. The add-on asset export option defaults to "Always" only when the system property
 * com.fentanix.fdm.exportUnmodifiedAddOnAssets equals "true" in any case, and to "IfModified"
 * otherwise.
 */
package com.fentanix.deployment.rcp.preferences;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
     */
    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();

        store.setDefault(PreferenceConstants.P_PROMPT_FOR_DEPLOYMENT_TREE, true);

        store.setDefault(PreferenceConstants.P_ENABLE_FIPS140_MODE, true);

        store.setDefault(PreferenceConstants.P_ENABLE_N_TO_ONE_PRINCIPAL_WARNING, true);

        store.setDefault(PreferenceConstants.P_ENABLE_N_TO_ONE_CONNECTION_POINT_WARNING, true);

        //Check if the system property to always export add-on metadata when exporting is specified.
        boolean exportAlways = System.getProperty("com.fentanix.fdm.exportUnmodifiedAddOnAssets", "false") //$NON-NLS-1$ //$NON-NLS-2$
                               .equalsIgnoreCase("true"); //$NON-NLS-1$

        // Example: launching with -Dcom.fentanix.fdm.exportUnmodifiedAddOnAssets=TRUE selects
        // Always, while an absent property reads as "false" and selects IfModified; Never is never
        // chosen as a default.
        if (exportAlways)
            store.setDefault(PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION, PreferenceConstants.ALWAYS_EXPORT_ADDON_ASSETS);
        else
            store.setDefault(PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION, PreferenceConstants.EXPORT_ADDON_ASSETS_IF_MODIFIED);

        store.setDefault(PreferenceConstants.P_REMOVE_DESTINATION_FILES_ON_ERROR_DURING_CONVERT_ASSETS, true);

        store.setDefault(PreferenceConstants.P_HELP_FILE_LOCATION, getPublicHelpUrl());

        // Runs after every default is set, so the values copied to the command-line side fall back
        // to these defaults when the user has stored none.
        Preferences.copyToCLI();
    }

    /**
     * Supplies the default help location as a fixed string, not read from any setting.
     */
    private String getPublicHelpUrl() {
            String helpURL = "http://www.ibm.com/support/knowledgecenter/SSNW2F_5.5.0/";
            return helpURL;
           }
}
