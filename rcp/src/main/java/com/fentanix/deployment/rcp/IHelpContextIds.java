/*
 * Defines the help context ID strings for the plugin's views, editors, dialog, menu items,
 * preference page, wizard pages and the help topics for object store reassignment. Each ID is
 * built by appending a topic suffix to PREFIX, so every ID sits under the same namespace. The IDs
 * are compile-time constants, and MessageConsole returns CONSOLE_VIEW as its help context ID.
 */
package com.fentanix.deployment.rcp;

/**
 * Constants for plugin help context IDs.
 */

public interface IHelpContextIds
{
  /**
   * PREFIX ends with a dot, so an ID is the plugin namespace plus a dot and the suffix; for
   * example TREE_VIEW becomes "com.fentanix.deployment.rcp.tree_view". The same namespace string
   * is passed to imageDescriptorFromPlugin in Plugin.getImageDescriptor.
   */
  public static final String PREFIX = "com.fentanix.deployment.rcp."; //$NON-NLS-1$

  // Views
  //
  public static final String TREE_VIEW         = PREFIX + "tree_view";         //$NON-NLS-1$
  /**
   * MessageConsole.getHelpContextId returns this value, so help requested from the console view
   * resolves to this topic.
   */
  public static final String CONSOLE_VIEW      = PREFIX + "console_view";      //$NON-NLS-1$

  // Editors
  //
  public static final String ENVIRONMENT_OVERVIEW_TAB     = PREFIX + "environment_overview_tab"; // $NON-NLS-1$
  public static final String ENVIRONMENT_CONNECTIONS_TAB  = PREFIX + "environment_connections_tab"; // $NON-NLS-1$
  public static final String ENVIRONMENT_DATA_EDITOR      = PREFIX + "environment_data_editor"; // $NON-NLS-1$
  public static final String ENVIRONMENT_MAP_EDITOR       = PREFIX + "environment_map_editor"; // $NON-NLS-1$
  public static final String SOURCE_DESTINATION_PAIR_EDITOR = PREFIX + "source_destination_pair_editor"; //$NON-NLS-1$

  // Dialogs
  //
  public static final String SELECT_DEPLOYMENT_TREE_DIALOG = PREFIX + "select_deployment_tree_dialog"; //$NON-NLS-1$

  // Menus
  //
  public static final String CREATE_SAMPLES_MENU_ITEM      = PREFIX + "create_samples_menu_item"; //$NON-NLS-1$
  public static final String CONVERT_ASSETS_MENU_ITEM      = PREFIX + "convert_assets_menu_item"; //$NON-NLS-1$
  /**
   * This differs from SELECT_DEPLOYMENT_TREE_DIALOG only by the "_menu_item" suffix, so the menu
   * entry and the dialog it opens can point to separate help topics.
   */
  public static final String SELECT_DEPLOYMENT_TREE_DIALOG_MENU_ITEM = PREFIX + "select_deployment_tree_dialog_menu_item"; //$NON-NLS-1$
  public static final String VALIDATE_MENU_ITEM            = PREFIX + "validate_menu_item"; //$NON-NLS-1$

  // Preference Pages
  //
  public static final String PREFERENCES = PREFIX + "preferences"; //$NON-NLS-1$

  // Wizard Pages
  //
  public static final String CONVERT_ASSETS_WIZARD               = PREFIX + "convert_assets_wizard_pages"; //$NON-NLS-1$
  /**
   * Most wizard IDs end in "_wizard_pages", so all pages of one wizard share a single help topic.
   */
  public static final String CREATE_DEPLOY_PACKAGE_WIZARD        = PREFIX + "create_deploy_package_wizard_pages"; //$NON-NLS-1$
  public static final String EXPAND_DEPLOY_PACKAGE_WIZARD        = PREFIX + "expand_deploy_package_wizard_pages"; //$NON-NLS-1$
  public static final String GENERATE_AUDIT_REPORT_WIZARD        = PREFIX + "generate_audit_report_wizard_pages"; //$NON-NLS-1$
  public static final String IMPORT_OPTIONS_WIZARD               = PREFIX + "import_options_wizard_pages"; //$NON-NLS-1$
  /**
   * The suffix here is "environment_wizard", with no "new_" prefix or "_pages" ending, so the help
   * content must use exactly this key.
   */
  public static final String NEW_ENVIRONMENT_WIZARD              = PREFIX + "environment_wizard"; //$NON-NLS-1$
  public static final String NEW_EXPORT_MANIFEST_WIZARD          = PREFIX + "new_export_manifest_wizard_pages"; //$NON-NLS-1$
  /**
   * The intro page of the reassign wizard has its own ID, separate from
   * REASSIGN_OBJECT_STORE_WIZARD on the next line.
   */
  public static final String REASSIGN_OBJECT_STORE_INTRO_WIZARD  = PREFIX + "reassign_os_intro_wizard_pages"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_WIZARD        = PREFIX + "reassign_os_wizard_pages"; //$NON-NLS-1$
  public static final String SOURCE_DEST_PAIR_WIZARD             = PREFIX + "source_dest_pair_wizard_pages"; //$NON-NLS-1$
  public static final String UPDATE_CONNECTION_POINT_HALFMAP_WIZARD = PREFIX + "update_cp_halfmap_wizard_pages"; //$NON-NLS-1$
  public static final String UPDATE_OS_HALFMAP_WIZARD            = PREFIX + "update_os_halfmap_wizard_pages"; //$NON-NLS-1$
  public static final String UPDATE_PRINCIPAL_HALFMAP_WIZARD     = PREFIX + "update_principal_halfmap_wizard_pages"; //$NON-NLS-1$
  public static final String UPDATE_SERVICE_HALFMAP_WIZARD       = PREFIX + "update_service_halfmap_wizard_pages"; //$NON-NLS-1$
  public static final String VALIDATE_FOR_IMPORT_WIZARD          = PREFIX + "validate_for_import_wizard_pages"; //$NON-NLS-1$
  
  public static final String REASSIGN_OBJECT_STORE_VALIDATION_WIZARD = PREFIX + "reassign_os_validation_wizard_pages"; //$NON-NLS-1$
  //
  // REAssignOS System Configuration Pointers in the Online Help
  //
  public static final String REASSIGN_OBJECT_STORE_HOWTO_OS = PREFIX + "reassignOS_howto_delete_object_store"; //$NON-NLS-1$
  /**
   * Each HOWTO ID uses the short form "reassignOS" in its suffix, and help content must match
   * these strings character for character.
   */
  public static final String REASSIGN_OBJECT_STORE_HOWTO_DS = PREFIX + "reassignOS_howto_directory_cofig"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_CF = PREFIX + "reassignOS_howto_fixed_content"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_FT = PREFIX + "reassignOS_howto_cbr"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_KS = PREFIX + "reassignOS_howto_key_services"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_MS = PREFIX + "reassignOS_howto_marking_sets"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_PE = PREFIX + "reassignOS_howto_pe_isolated_region"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_RE = PREFIX + "reassignOS_howto_rendition_engine"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_ST = PREFIX + "reassignOS_howto_sites"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_SV = PREFIX + "reassignOS_howto_software_version"; //$NON-NLS-1$
  public static final String REASSIGN_OBJECT_STORE_HOWTO_RM = PREFIX + "reassignOS_howto_records_manager"; //$NON-NLS-1$
}
