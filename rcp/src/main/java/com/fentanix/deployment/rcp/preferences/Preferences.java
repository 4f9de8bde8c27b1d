/*
 * Static accessors over the plug-in's preference store for FIPS 140 mode, the two N-to-one
 * warnings and the add-on asset export option. copyToCLI forwards both warning flags and the
 * export option string to CLIPreferences. Each call fetches the store afresh through
 * Plugin.getDefault(), so nothing is cached here. Reads return the stored value, or the default
 * seeded by PreferenceInitializer when the user has set none.
 */
package com.fentanix.deployment.rcp.preferences;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CLIPreferences;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.preference.IPreferenceStore;

public class Preferences {
    private static BaseLogger logger = BaseLogger.getBaseLogger(Preferences.class, SubSystem.FDM);

    public static boolean isFIPS140ModeEnabled() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        final boolean bFIPS140Enabled = store.getBoolean(PreferenceConstants.P_ENABLE_FIPS140_MODE);
        return bFIPS140Enabled;
    }

    public static boolean isNtoOnePrincipalWarningEnabled() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        final boolean manyToOnePrincipalWarningEnabled = store
                .getBoolean(PreferenceConstants.P_ENABLE_N_TO_ONE_PRINCIPAL_WARNING);
        return manyToOnePrincipalWarningEnabled;

    }

    /**
     * Writes an explicit false that overrides the true default; the check box on the preference
     * page can set it back.
     */
    public static void disableNToOnePrincipalWarning() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        store.setValue(PreferenceConstants.P_ENABLE_N_TO_ONE_PRINCIPAL_WARNING, false);
    }

    public static boolean isNtoOneConnectionPointWarningEnabled() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        final boolean manyToOneConnectionPointWarningEnabled = store
                .getBoolean(PreferenceConstants.P_ENABLE_N_TO_ONE_CONNECTION_POINT_WARNING);
        return manyToOneConnectionPointWarningEnabled;

    }

    public static void disableNToOneConnectionPointWarning() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        store.setValue(PreferenceConstants.P_ENABLE_N_TO_ONE_CONNECTION_POINT_WARNING, false);
    }

    /**
     * The three export-option tests compare case-insensitively against the stored string, so at
     * most one is true; if the store holds anything else, such as an empty string, all three
     * return false.
     */
    static boolean alwaysExportAddOnMetadata() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        String val = store.getString(PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION);
        return val.equalsIgnoreCase(PreferenceConstants.ALWAYS_EXPORT_ADDON_ASSETS);
    }

    static boolean neverExportAddOnMetadata() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        String val = store.getString(PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION);
        return val.equalsIgnoreCase(PreferenceConstants.NEVER_EXPORT_ADDON_ASSETS);
    }

    static boolean exportAddOnMetadataIfModified() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        String val = store.getString(PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION);
        return val.equalsIgnoreCase(PreferenceConstants.EXPORT_ADDON_ASSETS_IF_MODIFIED);
    }

    /**
     * Returns the raw stored string, such as "IfModified", without validating it; copyToCLI passes
     * it on unchanged.
     */
    static String getExportAddOnMetadata() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        return store.getString(PreferenceConstants.P_ADDON_ASSET_EXPORT_OPTION);
    }

    /**
     * Called by PreferenceInitializer after defaults are set and by the preference page after a
     * save, which keeps the command-line copy in step with the UI store.
     */
    public static void copyToCLI() {
        try {
            // If one setter throws AbortOperationException, the setters after it are skipped and
            // the failure is only logged, so the command-line copy can be left partly updated and
            // the caller is not told.
            CLIPreferences.setManyToOnePrincipalWarningEnabled(Preferences.isNtoOnePrincipalWarningEnabled());
            CLIPreferences.setManyToOneConnectionPointWarningEnabled(Preferences.isNtoOneConnectionPointWarningEnabled());
            CLIPreferences.setAddOnMetadataExportOption(Preferences.getExportAddOnMetadata());
        }
        catch (AbortOperationException e) {
            logger.error("Unable to save preference(s).");
            logger.error(e.getMessage());
        }

    }
}
