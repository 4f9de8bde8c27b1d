package com.fentanix.deployment.rcp.preferences;

/**
 * Preference keys and stored values shared by the initializer, the accessors in Preferences and
 * the preference page.
 */
public class PreferenceConstants {

	public final static String P_PROMPT_FOR_DEPLOYMENT_TREE = "bPromptForDeploymentTree"; //$NON-NLS-1$

	public final static String P_ENABLE_FIPS140_MODE = "bEnableFIPS140Mode"; //$NON-NLS-1$

	public final static String P_ENABLE_N_TO_ONE_PRINCIPAL_WARNING = "bEnableNToOnePrincipalWarning"; //$NON-NLS-1$

	public final static String P_ENABLE_N_TO_ONE_CONNECTION_POINT_WARNING = "bEnableNToOneConnectionPointWarning"; //$NON-NLS-1$

	public final static String P_REMOVE_DESTINATION_FILES_ON_ERROR_DURING_CONVERT_ASSETS = "bCleanUpFiles"; //$NON-NLS-1$

	// Whether to export Add-on metadata for unmodified Add-on Objects while
	// exporting.
	// The below variable stores the enum values directly instead of boolean values.
	public final static String P_ADDON_ASSET_EXPORT_OPTION = "AddonAssetExportOption"; //$NON-NLS-1$
	/**
	 * These three strings are the stored values of P_ADDON_ASSET_EXPORT_OPTION. They must match
	 * the radio values on the preference page, and reads compare them ignoring case.
	 */
	public static final String ALWAYS_EXPORT_ADDON_ASSETS = "Always";
	public static final String NEVER_EXPORT_ADDON_ASSETS = "Never";
	public static final String EXPORT_ADDON_ASSETS_IF_MODIFIED = "IfModified";

        /**
         * Constant names spell the same text as the three strings above.
         */
        public enum ADDON_EXPORT_OPTION{
            Always, Never, IfModified;
        }

	public final static String P_HELP_FILE_LOCATION = "HelpFileLocation"; //$NON-NLS-1$

}
