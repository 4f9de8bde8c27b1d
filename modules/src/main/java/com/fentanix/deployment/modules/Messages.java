/*
 * Holds the localized message texts used by the deployment modules as public static String fields,
 * which the NLS base class fills from a properties bundle when this class is first initialized.
 * Each field's name is the key looked up in that bundle, so a field and its key must be renamed
 * together. Modules read the fields directly as log message patterns, fallback display names and
 * validation texts, and the private constructor keeps all access static.
 */
package com.fentanix.deployment.modules;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages assign bundle values to these fields by reflection, so
 * each message field has to stay public, static and non-final for that assignment to reach it.
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle; NLS turns the dots into path separators and looks for
	 * messages.properties, plus locale-specific variants, on the class path, so this must match
	 * where the messages file is packaged.
	 */
	private static final String BUNDLE_NAME = "com.fentanix.deployment.modules.messages"; //$NON-NLS-1$
	/**
	 * Each field name is a module prefix followed by an index. The index has no meaning in code,
	 * and adding a message takes both a new field here and a key with exactly the same name in the
	 * bundle.
	 */
	public static String DefaultInstanceOwnerModule_0;
	public static String DefaultInstanceOwnerModule_1;
	public static String DefaultInstanceOwnerModule_2;
	public static String DefaultInstanceOwnerModule_3;
	public static String DefaultInstanceOwnerModule_4;
	public static String DefaultInstanceOwnerModule_5;
	public static String DocumentPropertiesModule_0;
	public static String DocumentPropertiesModule_1;
	public static String DocumentPropertiesModule_2;
	public static String DocumentPropertiesModule_3;
	public static String DocumentPropertiesModule_4;
	public static String DocumentPropertiesModule_5;
	public static String DocumentPropertiesModule_6;
	public static String DocumentPropertiesModule_7;
	public static String DocumentPropertiesModule_8;
	public static String DynamicReferentialContainmentRelationshipModule_0;
	public static String DynamicReferentialContainmentRelationshipModule_1;
	public static String DynamicReferentialContainmentRelationshipModule_2;
	public static String DynamicReferentialContainmentRelationshipModule_3;
	public static String DynamicReferentialContainmentRelationshipModule_4;
	public static String DynamicReferentialContainmentRelationshipModule_5;
	public static String DynamicReferentialContainmentRelationshipModule_6;
	public static String DynamicReferentialContainmentRelationshipModule_7;
	public static String DynamicReferentialContainmentRelationshipModule_8;
	/**
	 * This prefix is separate from the group above, so it reads its own key rather than continuing
	 * that group's numbering.
	 */
	public static String DynamicReferentialContainmentRelationshipModule2_0;
	public static String EntryTemplateModule_0;
	public static String EntryTemplateModule_1;
	public static String EntryTemplateModule_2;
	public static String EntryTemplateModule_3;
	public static String EntryTemplateModule_4;
	public static String EntryTemplateModule_5;
	public static String EntryTemplateModule_6;
	public static String EntryTemplateModule_7;
	public static String EntryTemplateModule_8;
	public static String EntryTemplateModule_9;
	public static String EntryTemplateModule_10;
	public static String EntryTemplateModule_11;
	public static String FolderPreferencesModule_0;
	public static String FolderPreferencesModule_1;
	public static String FolderPreferencesModule_2;
	public static String FolderPreferencesModule_3;
	public static String FolderPreferencesModule_4;
	public static String FormPolicyModule_0;
	public static String FormPolicyModule_1;
	public static String FormPolicyModule_2;
	public static String FormPolicyModule_3;
	public static String FormPolicyModule_4;
	public static String FormPolicyModule_5;
	public static String FormTemplateModule_0;
	public static String FormTemplateModule_1;
	public static String FormTemplateModule_2;
	public static String FormTemplateModule_3;
	public static String FormTemplateModule_4;
	public static String FormTemplateModule_5;
	public static String FormTemplateModule_6;
	public static String FormTemplateModule_7;
	public static String FormTemplateModule_8;
	public static String FormTemplateModule_9;
	public static String FormTemplateModule_10;
	public static String FormTemplateModule_11;
	public static String FormTemplateModule_12;
	public static String FormTemplateModule_13;
	public static String FormTemplateModule_14;
	public static String GranteeModule_0;
	public static String GranteeModule_1;
	public static String GranteeModule_2;
	public static String GranteeModule_3;
	public static String GranteeModule_4;
	public static String GranteeModule_5;
	public static String GranteeModule_6;
	public static String GranteeModule_7;
	public static String IBMFormModule_0;
	public static String IBMFormModule_1;
	public static String IBMFormModule_2;
	public static String IBMFormModule_3;
	public static String IBMFormModule_4;
	public static String ICMPageModule_0;
	public static String ICMPageModule_1;
	public static String ICMPageModule_2;
	public static String ICMPageModule_3;
	public static String MarkingSetModule_0;
	public static String MarkingSetModule_1;
	public static String OthersModule_0;
	public static String OthersModule_1;
	public static String OthersModule_2;
	public static String OwnerModule_0;
	public static String OwnerModule_1;
	public static String OwnerModule_2;
	public static String OwnerModule_3;
	public static String OwnerModule_4;
	public static String OwnerModule_5;
	public static String OwnerModule_6;
	public static String OwnerModule_7;
	/**
	 * PreferencesDocumentModule_2 is the info-log text in PreferencesDocumentModule, passed to the
	 * logger together with an array holding the object's name and its identity.
	 */
	public static String PreferencesDocumentModule_0;
	public static String PreferencesDocumentModule_1;
	public static String PreferencesDocumentModule_2;
	public static String PreferencesDocumentModule_3;
	public static String PreferencesDocumentModule_4;
	public static String PreferencesDocumentModule_5;
	public static String ProcessEngineModule_0;
	/**
	 * PublishTemplateModule_0 is the fallback name that both PublishTemplateModule and
	 * PreferencesDocumentModule use when an object has neither a Name nor a DocumentTitle
	 * property. PublishTemplateModule_2 is PublishTemplateModule's info-log text for the same name
	 * and identity pair.
	 */
	public static String PublishTemplateModule_0;
	public static String PublishTemplateModule_1;
	public static String PublishTemplateModule_2;
	public static String PublishTemplateModule_3;
	public static String PublishTemplateModule_4;
	public static String PublishTemplateModule_5;
	/**
	 * In SocialCollaborationModule, SocialCollaborationModule_0 is passed to ValidationException
	 * both as the object name and as a descriptive argument, and _1 follows it, when a referenced
	 * principal is missing from the target.
	 */
	public static String SocialCollaborationModule_0;
	public static String SocialCollaborationModule_1;
	public static String StoredSearchModule_0;
	public static String StoredSearchModule_1;
	public static String StoredSearchModule_2;
	public static String StoredSearchModule_3;
	public static String StoredSearchModule_4;
	public static String StoredSearchModule_5;
	public static String StoredSearchModule_6;
	public static String StoredSearchModule_7;
	public static String StoredSearchModule_8;
	public static String TeamspaceModule_0;
	public static String TeamspaceModule_1;
	public static String TeamspaceModule_2;
	public static String TeamspaceModule_3;
	public static String TeamspaceModule_4;
	public static String WorkflowDefinitionModule_0;
	public static String WorkflowDefinitionModule_1;
	public static String WorkflowDefinitionModule_2;
	public static String WorkflowDefinitionModule_3;
	public static String WorkflowDefinitionModule_4;
	public static String WorkflowDefinitionModule_5;
	public static String WorkflowDefinitionModule_6;
	public static String WorkflowDefinitionModule_7;
	public static String WorkflowDefinitionModule_8;
	public static String WorkflowDefinitionModule_9;
	public static String WorkflowDefinitionModule_10;
	public static String WorkflowDefinitionModule_11;
	public static String WorkflowDefinitionModule_12;
	public static String WorkflowDefinitionModule_13;
	public static String WorkflowDefinitionModule_14;
	public static String WorkflowDefinitionModule_15;
	public static String WorkflowDefinitionModule_16;
	public static String WorkflowDefinitionModule_17;
	public static String WorkflowDefinitionModule_18;
	public static String WorkflowDefinitionModule_19;
	public static String WorkflowDefinitionModule_20;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class cannot be instantiated from outside; it is used only for its static
	 * fields.
	 */
	private Messages() {
	}
}
