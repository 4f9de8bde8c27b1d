/*
 * Holds the program's user-visible texts as named string constants and loads them from the
 * messages resource bundle. The static initializer hands the class to the Eclipse NLS helper,
 * which reads the properties bundle for the current locale and writes each value into the public
 * static field of the same name. Callers just read a field such as Messages.Pass. Class
 * initialization runs the loader before any field is read, so there is no separate setup call. The
 * class is never instantiated; it is only a namespace for these fields.
 */
package com.fentanix.deployment.common;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets initializeMessages fill this class's fields by reflection. Each field is
 * matched to a bundle key by its exact, case-sensitive name. Renaming a field without renaming the
 * key in every locale's properties file breaks that text's lookup.
 */
public class Messages extends NLS {
	/**
	 * The base name is a dotted path to the bundle: messages.properties in this package, plus
	 * locale files named in the usual resource-bundle pattern (for example
	 * messages_de.properties). These files are searched on the class loader that loads this class.
	 * Moving the properties files to another package means changing this value.
	 */
	private static final String BUNDLE_NAME = "com.fentanix.deployment.common.messages"; //$NON-NLS-1$

	// Generic Terms External Localization	
	public static String Pass;
	/**
	 * Like every field here, this is non-final and set during class initialization, not by a Java
	 * initializer. Making it final or giving it a value in code would stop NLS from assigning it.
	 */
	public static String Warning;
	public static String Error;

	/**
	 * Values may contain {n} placeholders. This class never fills them; it only stores the raw
	 * text, and any substitution is left to the code that reads the field.
	 */
	public static String AppendMessage;
	
	/**
	 * Within each group the numeric suffixes are only part of the key name. Their order, and any
	 * gaps between them, have no effect, because lookup is purely by name. Adding a new message
	 * means adding a field here and a key of the same name in the properties files.
	 */
	public static String AESCipher_10;
	public static String AESCipher_11;
	public static String AESCipher_12;
	public static String AESCipher_13;
	public static String AESCipher_14;
	public static String AESCipher_15;
	public static String AESCipher_3;
	public static String AESCipher_4;
	public static String AESCipher_5;
	public static String AESCipher_6;
	public static String AESCipher_7;
	public static String AESCipher_8;
	
	/**
	 * A group may hold a single key. Whether a field is still read anywhere in the program cannot
	 * be seen here, so keep it unless its key is also removed from every locale file.
	 */
	public static String Base64_0;
	public static String CEImport_9;
	public static String CLIPreferences_0;
	
	
	/**
	 * Declaration order inside a group is free: numbers sort as text, not as integers. That is why
	 * 10 and 12 appear before 2, and ordering fields this way has no effect at runtime.
	 */
	public static String ConsoleThread_0;
	public static String ConsoleThread_1;
	public static String ConsoleThread_10;
	public static String ConsoleThread_12;
	public static String ConsoleThread_2;
	public static String ConsoleThread_3;
	public static String ConsoleThread_4;
	public static String ConsoleThread_5;
	public static String ConsoleThread_6;
	public static String ConsoleThread_7;
	public static String ConsoleThread_8;
	public static String ConsoleThread_9;
	
	
	/**
	 * Blank lines between runs of fields only group them for the reader. The loader treats every
	 * public static String field the same, whatever its position.
	 */
	public static String ContentTransferData_10;
	public static String ContentTransferData_11;
	public static String ContentTransferData_12;
	public static String ContentTransferData_13;
	public static String ContentTransferData_14;
	public static String ContentTransferData_15;
	public static String ContentTransferData_16;
	public static String ContentTransferData_20;
	public static String ContentTransferData_21;
	public static String ContentTransferData_22;
	public static String ContentTransferData_29;
	
	public static String ContentTransferData_30;
	public static String ContentTransferData_31;
	public static String ContentTransferData_32;
	
	public static String ContentTransferData_33;
	public static String ContentTransferData_34;
	public static String ContentTransferData_35;
	public static String ContentTransferData_36;
	public static String ContentTransferData_37;
	public static String ContentTransferData_38;
	
	public static String ContentTransferData_8;
	public static String ContentTransferData_9;
	
	
	/**
	 * A digit inside the prefix, as in ContentTransferData2, is simply part of the name. The whole
	 * string must match a bundle key, so this field is separate from the ContentTransferData_
	 * fields around it.
	 */
	public static String ContentTransferData2_2;
	public static String ContentTransferData2_3;
	/**
	 * An extra underscore suffix makes a key distinct from its base; this field and
	 * ContentTransferData_16 are unrelated lookups. Each of them needs its own entry in the
	 * properties files.
	 */
	public static String ContentTransferData_16_1;
	
	
	/**
	 * These eleven fields run from 0 to 10. Each must have a matching key for the text to appear;
	 * otherwise the NLS helper puts its own missing-message text in the field instead of the
	 * expected wording.
	 */
	public static String CreateDeployPackage_0;
	public static String CreateDeployPackage_1;
	public static String CreateDeployPackage_2;
	public static String CreateDeployPackage_3;
	public static String CreateDeployPackage_4;
	public static String CreateDeployPackage_5;
	public static String CreateDeployPackage_6;
	public static String CreateDeployPackage_7;
	public static String CreateDeployPackage_8;
	public static String CreateDeployPackage_9;
	public static String CreateDeployPackage_10;
	
	public static String DataMap_17;
	public static String DataMap_18;
	public static String DataMap_19;
	public static String DataMap_20;
	
	public static String DataMapFileSummary_2;
	public static String DataMapFileSummary_4;
	
	
	public static String DataSetCatalog_13;
	public static String DeployDataSet_2;
	public static String DeployDataSet_3;
	public static String DeploymentTree_0;
	public static String DeploymentTree_1;
	public static String DeploymentTree_2;
	public static String DeploymentTree_3;
	public static String DeploymentTree_4;
	
	public static String DeployModelBase_1;
	public static String DTDErrorHandler_2;
	public static String DTDValidator_1;
	public static String DTDValidator_2;
	public static String DTDValidator_3;
	public static String DTDValidator_4;
	public static String DTDValidator_5;
	
	public static String ECMDomain_10;
	public static String ECMDomain_13;
	public static String ECMDomain_15;
	public static String ECMDomain_16;
	public static String ECMDomain_17;
	public static String ECMDomain_3;
	public static String ECMDomain_4;
	public static String ECMDomain_5;
	public static String ECMDomain_7;
	
	public static String EnvironmentConfig_0;
	
	public static String EnvironmentDataBase_0;
	public static String EnvironmentDataBase_1;
	public static String EnvironmentDataBase_2;
	public static String EnvironmentList_0;
	public static String EnvironmentList_1;
	public static String EnvironmentMapBase_0;
	public static String EnvironmentMapBase_1;
	
	public static String EnvironmentMapBase_18;
	public static String EnvironmentMapBase_20;
	public static String EnvironmentMapBase_21;
	public static String EnvironmentMapBase_23;
		
	public static String EnvironmentMapBase_26;
	public static String EnvironmentMapBase_28;
	public static String EnvironmentMapBase_29;
	
	public static String EnvironmentMapBase_30;
	public static String EnvironmentMapBase_31;
	public static String EnvironmentMapBase_32;
	public static String EnvironmentMapBase_33;
	public static String EnvironmentMapBase_34;
	public static String EnvironmentMapBase_35;
	public static String EnvironmentMapBase_36;
	public static String EnvironmentMapBase_37;
	public static String EnvironmentMapBase_38;
	public static String EnvironmentMapBase_39;

	public static String EnvironmentMapBase_41;
	public static String EnvironmentMapBase_42;
	public static String EnvironmentMapBase_43;
	public static String EnvironmentMapBase_44;
	
	public static String Executor_0;
	public static String Executor_1;
	public static String Executor_10;
	public static String Executor_11;
	public static String Executor_12;
	public static String Executor_14;
	public static String Executor_15;
	public static String Executor_16;
	public static String Executor_17;
	public static String Executor_18;
	public static String Executor_2;
	
	public static String Executor_34;
	public static String Executor_35;
	public static String Executor_36;
	public static String Executor_37;
	public static String Executor_38;
	public static String Executor_39;
	public static String Executor_40;
	
	public static String Executor_42;
	public static String Executor_43;
	public static String Executor_44;
	
	public static String Executor_46;
	public static String Executor_47;
	public static String Executor_48;
	/**
	 * Executor_48_1 and Executor_49_1 sit next to their base keys but are looked up independently.
	 * Changing the text of Executor_48 does not touch Executor_48_1.
	 */
	public static String Executor_48_1;
	public static String Executor_49;
	public static String Executor_49_1;
	public static String Executor_50;
	public static String Executor_51;
	public static String Executor_52;
	
	public static String Executor_55;
	public static String Executor_56;
	public static String Executor_57;
	public static String Executor_64;
	public static String Executor_7;
	public static String Executor_8;
	
	public static String Executor_86;
	public static String Executor_88;
	
	public static String Executor_9;
	
	public static String ExpandDeployPackage_0;
	public static String ExpandDeployPackage_1;
	public static String ExpandDeployPackage_2;
	public static String ExpandDeployPackage_3;
	public static String ExpandDeployPackage_4;
	public static String ExpandDeployPackage_5;
	public static String ExpandDeployPackage_6;
	public static String ExpandDeployPackage_7;
	public static String ExpandDeployPackage_8;
	public static String ExpandDeployPackage_9;
	public static String ExpandDeployPackage_10;
	public static String ExpandDeployPackage_11;
	public static String ExpandDeployPackage_12;
	public static String ExpandDeployPackage_13;
	public static String ExpandDeployPackage_14;
	public static String ExpandDeployPackage_15;
	
	public static String Export_14;
	public static String Export_17;
	
	public static String ExportDataProcessor_104;
	public static String ExportDataProcessor_105;
	public static String ExportDataProcessor_106;
	public static String ExportDataProcessor_16;
	public static String ExportDataProcessor_25;
	public static String ExportDataProcessor_45;
	public static String ExportDataProcessor_46;
	public static String ExportDataProcessor_47;
	public static String ExportDataProcessor_49;
	public static String ExportDataProcessor_6;
	public static String ExportDataProcessor_61;
	public static String ExportDataProcessor_7;
	public static String ExportDataProcessor_72;
	public static String ExportDataProcessor_73;
	public static String ExportDataProcessor_74;
	public static String ExportDataProcessor_75;
	public static String ExportDataProcessor_81;
	public static String ExportDataProcessor_85;
	public static String ExportDataProcessor_90;
	public static String ExportDataProcessor_91;
	public static String ExportDataProcessor_93;
	public static String ExportDataProcessor_94;
	public static String ExportDataProcessor_99;
	public static String ExportDataProcessor_110;
	public static String ExportDataProcessor_111;
	public static String ExportDataProcessor_112;
	public static String ExportDataProcessor_115;
	public static String ExportDataProcessor_120;
	/**
	 * This long run is sorted as text, so 100 through 130 come between 10 and 11. A new key can go
	 * anywhere in the run without changing behaviour. Keeping text order only makes duplicates
	 * easier to spot, and a duplicate field name would not compile.
	 */
	public static String ExportDataProcessor_ContentEngine_0;
	public static String ExportDataProcessor_ContentEngine_1;
	public static String ExportDataProcessor_ContentEngine_10;
	public static String ExportDataProcessor_ContentEngine_100;
	public static String ExportDataProcessor_ContentEngine_101;
	public static String ExportDataProcessor_ContentEngine_102;
	public static String ExportDataProcessor_ContentEngine_103;
	public static String ExportDataProcessor_ContentEngine_104;
	public static String ExportDataProcessor_ContentEngine_105;
	public static String ExportDataProcessor_ContentEngine_106;
	public static String ExportDataProcessor_ContentEngine_107;
	public static String ExportDataProcessor_ContentEngine_108;
	public static String ExportDataProcessor_ContentEngine_109;
	public static String ExportDataProcessor_ContentEngine_11;
	public static String ExportDataProcessor_ContentEngine_110;
	public static String ExportDataProcessor_ContentEngine_111;
	public static String ExportDataProcessor_ContentEngine_112;
	public static String ExportDataProcessor_ContentEngine_113;
	public static String ExportDataProcessor_ContentEngine_114;
	public static String ExportDataProcessor_ContentEngine_115;
	public static String ExportDataProcessor_ContentEngine_116;
	public static String ExportDataProcessor_ContentEngine_117;
	public static String ExportDataProcessor_ContentEngine_118;
	public static String ExportDataProcessor_ContentEngine_119;
	public static String ExportDataProcessor_ContentEngine_12;
	public static String ExportDataProcessor_ContentEngine_120;
	public static String ExportDataProcessor_ContentEngine_121;
	public static String ExportDataProcessor_ContentEngine_122;
	public static String ExportDataProcessor_ContentEngine_123;
	public static String ExportDataProcessor_ContentEngine_124;
	public static String ExportDataProcessor_ContentEngine_125;
	public static String ExportDataProcessor_ContentEngine_126;
	public static String ExportDataProcessor_ContentEngine_127;
	public static String ExportDataProcessor_ContentEngine_128;
	public static String ExportDataProcessor_ContentEngine_129;
	public static String ExportDataProcessor_ContentEngine_13;
	public static String ExportDataProcessor_ContentEngine_130;
	public static String ExportDataProcessor_ContentEngine_135;
	public static String ExportDataProcessor_ContentEngine_14;
	public static String ExportDataProcessor_ContentEngine_140;
	public static String ExportDataProcessor_ContentEngine_142;
	public static String ExportDataProcessor_ContentEngine_146;
	public static String ExportDataProcessor_ContentEngine_15;
	public static String ExportDataProcessor_ContentEngine_151;
	public static String ExportDataProcessor_ContentEngine_16;
	public static String ExportDataProcessor_ContentEngine_17;
	public static String ExportDataProcessor_ContentEngine_18;
	public static String ExportDataProcessor_ContentEngine_187;
	public static String ExportDataProcessor_ContentEngine_188;
	public static String ExportDataProcessor_ContentEngine_19;
	public static String ExportDataProcessor_ContentEngine_2;
	public static String ExportDataProcessor_ContentEngine_20;
	public static String ExportDataProcessor_ContentEngine_21;
	public static String ExportDataProcessor_ContentEngine_22;
	public static String ExportDataProcessor_ContentEngine_23;
	public static String ExportDataProcessor_ContentEngine_24;
	public static String ExportDataProcessor_ContentEngine_25;
	public static String ExportDataProcessor_ContentEngine_26;
	public static String ExportDataProcessor_ContentEngine_27;
	public static String ExportDataProcessor_ContentEngine_28;
	public static String ExportDataProcessor_ContentEngine_29;
	public static String ExportDataProcessor_ContentEngine_3;
	public static String ExportDataProcessor_ContentEngine_30;
	public static String ExportDataProcessor_ContentEngine_31;
	public static String ExportDataProcessor_ContentEngine_32;
	public static String ExportDataProcessor_ContentEngine_33;
	public static String ExportDataProcessor_ContentEngine_34;
	public static String ExportDataProcessor_ContentEngine_35;
	public static String ExportDataProcessor_ContentEngine_36;
	public static String ExportDataProcessor_ContentEngine_37;
	public static String ExportDataProcessor_ContentEngine_38;
	public static String ExportDataProcessor_ContentEngine_39;
	public static String ExportDataProcessor_ContentEngine_4;
	public static String ExportDataProcessor_ContentEngine_40;
	public static String ExportDataProcessor_ContentEngine_41;
	public static String ExportDataProcessor_ContentEngine_42;
	public static String ExportDataProcessor_ContentEngine_43;
	public static String ExportDataProcessor_ContentEngine_44;
	public static String ExportDataProcessor_ContentEngine_45;
	public static String ExportDataProcessor_ContentEngine_46;
	public static String ExportDataProcessor_ContentEngine_47;
	public static String ExportDataProcessor_ContentEngine_48;
	public static String ExportDataProcessor_ContentEngine_49;
	public static String ExportDataProcessor_ContentEngine_5;
	public static String ExportDataProcessor_ContentEngine_50;
	public static String ExportDataProcessor_ContentEngine_51;
	public static String ExportDataProcessor_ContentEngine_52;
	public static String ExportDataProcessor_ContentEngine_53;
	public static String ExportDataProcessor_ContentEngine_54;
	public static String ExportDataProcessor_ContentEngine_55;
	public static String ExportDataProcessor_ContentEngine_56;
	public static String ExportDataProcessor_ContentEngine_57;
	public static String ExportDataProcessor_ContentEngine_58;
	public static String ExportDataProcessor_ContentEngine_59;
	public static String ExportDataProcessor_ContentEngine_6;
	public static String ExportDataProcessor_ContentEngine_60;
	public static String ExportDataProcessor_ContentEngine_61;
	public static String ExportDataProcessor_ContentEngine_62;
	public static String ExportDataProcessor_ContentEngine_63;
	public static String ExportDataProcessor_ContentEngine_64;
	public static String ExportDataProcessor_ContentEngine_65;
	public static String ExportDataProcessor_ContentEngine_66;
	public static String ExportDataProcessor_ContentEngine_67;
	public static String ExportDataProcessor_ContentEngine_68;
	public static String ExportDataProcessor_ContentEngine_69;
	public static String ExportDataProcessor_ContentEngine_7;
	public static String ExportDataProcessor_ContentEngine_70;
	public static String ExportDataProcessor_ContentEngine_71;
	public static String ExportDataProcessor_ContentEngine_72;
	public static String ExportDataProcessor_ContentEngine_73;
	public static String ExportDataProcessor_ContentEngine_74;
	public static String ExportDataProcessor_ContentEngine_75;
	public static String ExportDataProcessor_ContentEngine_76;
	public static String ExportDataProcessor_ContentEngine_77;
	public static String ExportDataProcessor_ContentEngine_78;
	public static String ExportDataProcessor_ContentEngine_79;
	public static String ExportDataProcessor_ContentEngine_8;
	public static String ExportDataProcessor_ContentEngine_80;
	public static String ExportDataProcessor_ContentEngine_81;
	public static String ExportDataProcessor_ContentEngine_82;
	public static String ExportDataProcessor_ContentEngine_83;
	public static String ExportDataProcessor_ContentEngine_84;
	public static String ExportDataProcessor_ContentEngine_85;
	public static String ExportDataProcessor_ContentEngine_86;
	public static String ExportDataProcessor_ContentEngine_87;
	public static String ExportDataProcessor_ContentEngine_88;
	public static String ExportDataProcessor_ContentEngine_89;
	public static String ExportDataProcessor_ContentEngine_9;
	public static String ExportDataProcessor_ContentEngine_90;
	public static String ExportDataProcessor_ContentEngine_91;
	public static String ExportDataProcessor_ContentEngine_92;
	public static String ExportDataProcessor_ContentEngine_93;
	public static String ExportDataProcessor_ContentEngine_94;
	public static String ExportDataProcessor_ContentEngine_95;
	public static String ExportDataProcessor_ContentEngine_96;
	public static String ExportDataProcessor_ContentEngine_97;
	public static String ExportDataProcessor_ContentEngine_98;
	public static String ExportDataProcessor_ContentEngine_99;
	public static String ExportDataProcessor_ContentEngine_200;
	/**
	 * A new prefix group starts here. Fields with different prefixes are all loaded by the same
	 * single call in the static initializer, so there is no per-group registration to update.
	 */
	public static String ExportDataProcessor_ProcessEngine_0;
	public static String ExportDataProcessor_ProcessEngine_1;
	public static String ExportDataProcessor_ProcessEngine_2;
	/**
	 * Only the even suffixes between 190 and 230 exist here, plus a few odd ones. Each name still
	 * maps one-to-one to a key, and the gaps mean nothing to the loader.
	 */
	public static String ExportManifestParser_189;
	public static String ExportManifestParser_190;
	public static String ExportManifestParser_192;
	public static String ExportManifestParser_194;
	public static String ExportManifestParser_196;
	public static String ExportManifestParser_197;
	public static String ExportManifestParser_198;
	public static String ExportManifestParser_200;
	public static String ExportManifestParser_202;
	public static String ExportManifestParser_204;
	public static String ExportManifestParser_206;
	public static String ExportManifestParser_208;
	public static String ExportManifestParser_210;
	public static String ExportManifestParser_212;
	public static String ExportManifestParser_214;
	public static String ExportManifestParser_216;
	public static String ExportManifestParser_218;
	public static String ExportManifestParser_220;
	public static String ExportManifestParser_222;
	public static String ExportManifestParser_224;
	public static String ExportManifestParser_226;
	public static String ExportManifestParser_228;
	public static String ExportManifestParser_230;
	public static String ExportManifestParser_231;
	public static String ExportManifestParser_240;
	public static String ExportManifestParser_242;
	public static String ExportManifestParser_246;
	public static String ExportManifestParser_248;
	public static String ExportManifestParser_282;
	public static String ExportManifestParser_283;

	public static String ExternalContentInfo_1;
	public static String ExternalContentInfo_2;
	public static String ExternalContentInfo_3;
	public static String ExternalContentInfo_4;
	public static String ExternalContentInfo_5;

	public static String ImexExportController_6;
	public static String ImexImportController_1;
	public static String ImexImportOptions_0;
	public static String ImexImportOptions_1;
	public static String ImexImportOptions_2;
	public static String ImportDeployDataSet_0;
	public static String ImportDeployDataSet_1;
	public static String ImportDeployDataSet_2;
	public static String ImportDeployDataSet_5;
	public static String ImportDeployDataSet_6;
	public static String ImportDeployDataSet_7;
	public static String ImportOptionSet_0;
	public static String ImportOptionSet_1;
	public static String ImportOptionSet_10;
	public static String ImportOptionSet_11;
	public static String ImportOptionSet_12;
	public static String ImportOptionSet_14;
	public static String ImportOptionSet_15;
	public static String ImportOptionSet_16;
	public static String ImportOptionSet_3;
	public static String ImportOptionSet_4;
	public static String ImportOptionSet_5;
	public static String ImportOptionSet_7;
	public static String ImportOptionSet_8;
	public static String LabelFileLoader_5;
	public static String LabelFileLoader_6;
	public static String MapFile_5;
	public static String MapFile_6;
	public static String MapFile_7;
	public static String MapFile_8;
	public static String MapFileSummary_5;
	public static String MapFileSummary_6;
	public static String MapFileSummary_7;
	public static String MapFileSummary_8;
	public static String MapFileSummary_9;
	public static String MapFileSummary_10;
	public static String MapFileSummary_11;
	public static String MapFileSummary_12;
	public static String MapFileSummary_13;
	public static String MapperSAXHandler_1;
		
	public static String MapperSAXHandler_102;
	public static String MapperSAXHandler_103;
	public static String MapperSAXHandler_104;
	public static String MapperSAXHandler_109;
	public static String MapperSAXHandler_32;
	public static String MapperSAXHandler_33;
	public static String MapperSAXHandler_34;
	public static String MapperSAXHandler_35;
	
	public static String MapperSAXHandler_80;
	public static String MapperSAXHandler_81;
	public static String MapperSAXHandler_82;
	public static String MapperSAXHandler_83;
	public static String MapperSAXHandler_84;
	public static String MapperSAXHandler_85;
	
	public static String MapperSAXHandler_91;
	public static String MapperSAXHandler_92;
	
	public static String MapperSAXHandler_95;
	public static String MapperSAXHandler_96;
	public static String MapperSAXHandler_97;
	public static String MapperSAXHandler_98;
	public static String MapperSAXHandler_99;
	public static String ObjectStoreList_6;
	public static String OperationPersister_47;
	public static String OperationPersister_6;
	public static String OSDFileSAXHandler2_26;
	public static String OSDFileSAXHandler2_27;
	public static String OSMFileCreator2_43;
	public static String PairConfig_21;
	public static String PairConfig_5;
	public static String PEConfigFile_1;
	public static String PEConfigFile_2;
	
	//PEConfiguration
	public static String PEConfiguration_PSTR_OPTIONFILEDOESNOTEXIST;
	/**
	 * This group uses descriptive upper-case suffixes rather than numbers. The PSTR, STR and VWSTR
	 * parts are kept exactly as written because they form part of the bundle keys.
	 */
	public static String PEConfiguration_STR_NOOPTIONSFILE;	
	public static String PEConfiguration_PSTR_CHECKINGOPTIONFILE;
	public static String PEConfiguration_PSTR_EXPORTING;
	public static String PEConfiguration_STR_EXPORTING_ALL_QUEUES;
	public static String PEConfiguration_STR_EXPORTING_ALL_ROSTERS;
	public static String PEConfiguration_STR_EXPORTING_ALL_LOGS;
	public static String PEConfiguration_STR_EXPORTING_ALL_APPSPACESS;
	public static String PEConfiguration_PSTR_EXPORTING_USER;
	public static String PEConfiguration_VWSTR_EXPORTING_TOFILE;
	public static String PEConfiguration_STR_EXPORTSYSADMIN;
	public static String PEConfiguration_STR_EXPORTREGPROP;
	public static String PEConfiguration_STR_IMPORT_OVERWRITE;
	public static String PEConfiguration_STR_IMPORT_MERGE;
	public static String PEConfiguration_STR_FULLIMPORT;
	public static String PEConfiguration_STR_SOURCESYSTEM;
	public static String PEConfiguration_VWSTR_CHECKINGIMPORTFILE;
	public static String PEConfiguration_STR_IMPORTOPTIONS;
	public static String PEConfiguration_STR_IMPORTING_USER;
	public static String PEConfiguration_STR_IMPORTING_SYSTEM_ADMIN;
	public static String PEConfiguration_STR_IMPORT_SUCCEEDED;
	
	/**
	 * A field does not have to share a prefix with its neighbours; the grouping here carries no
	 * meaning for loading.
	 */
	public static String PEDomain_4;
	public static String PEDomain_5;
	public static String SAXHandler_30;
	public static String PMFileCreator_43;
	
	public static String SMFileCreator_43;
	public static String PrincipalDataMapParser_42;
	public static String PrincipalDataMapParser_43;
	public static String PrincipalDataMapParser_47;
	public static String PrincipalDataMapParser_48;
	public static String PrincipalDataMapParser_6;
	public static String PrincipalList_4;
	public static String RealmList_6;
	public static String RetrieveInfoFromEnvironment_28;
	public static String SchemaErrorHandler_0;
	public static String SchemaValidator_0;
	public static String SchemaValidator_1;
	public static String SchemaValidator_12;
	public static String SchemaValidator_2;
	public static String SchemaValidator_4;
	public static String SchemaValidator_6;
	public static String SchemaValidator_7;
	public static String SchemaValidator_9;
	public static String SchemaValidator_10;
	public static String Service_10;
	public static String Service_11;
	public static String Service_12;
	public static String Service_13;
	public static String SourceDestPairList_0;
	public static String SourceDestPairList_3;
	public static String TreeVersion_0;
	public static String Util_10;
	public static String Util_12;
	public static String Util_14;
	public static String Util_15;
	public static String Util_16;
	public static String Util_2;
	public static String Util_24;
	public static String Util_25;
	public static String Util_28;
	public static String Util_29;
	public static String Util_3;
	public static String Util_30;
	public static String Util_7;
	public static String Util_9;
	public static String Util_31;
	public static String ValidationHashMap_0;
	public static String ValidationHashMap_1;
	public static String ValidationItem_0;
	public static String XPathUtil_1;
	public static String XPathUtil_10;
	public static String XPathUtil_11;
	public static String XPathUtil_12;
	public static String XPathUtil_13;
	public static String XPathUtil_19;
	public static String XPathUtil_2;
	public static String XPathUtil_20;
	public static String XPathUtil_21;
	public static String XPathUtil_24;
	
	public static String XPathUtil_25;
	public static String XPathUtil_26;
	public static String XPathUtil_27;
	public static String XPathUtil_28;

	public static String XPathUtil_29;
	public static String XPathUtil_30;
	public static String XPathUtil_33;
	public static String XPathUtil_35;
	public static String XPathUtil_36;
	public static String XPathUtil_37;
	public static String XPathUtil_38;
	public static String XPathUtil_4;
	public static String XPathUtil_40;
	public static String XPathUtil_42;
	public static String XPathUtil_43;
	public static String XPathUtil_44;
	public static String XPathUtil_45;
	public static String XPathUtil_6;
	public static String XPathUtil_7;
	public static String XPathUtil_8;
	public static String XPathUtil_9;
	

	/**
	 * A key with a word suffix behaves like the numbered ones; the suffix only has to equal the
	 * properties key exactly.
	 */
	public static String CreateDatabaseConnection_Error;
	
	//GenerateAuditReport
	public static String GenerateAuditReport_0;
	/**
	 * The header comment above this group labels it, but loading ignores that label. Only the
	 * field name decides which key supplies the text.
	 */
	public static String GenerateAuditReport_104;
	public static String GenerateAuditReport_105;
	public static String GenerateAuditReport_106;
	public static String GenerateAuditReport_107;
	public static String GenerateAuditReport_110;
	public static String GenerateAuditReport_111;
	public static String GenerateAuditReport_14;
	public static String GenerateAuditReport_15;
	public static String GenerateAuditReport_16;
	public static String GenerateAuditReport_17;
	public static String GenerateAuditReport_18;
	public static String GenerateAuditReport_19;
	public static String GenerateAuditReport_20;
	public static String GenerateAuditReport_21;
	public static String GenerateAuditReport_22;
	public static String GenerateAuditReport_23;
	public static String GenerateAuditReport_24;
	public static String GenerateAuditReport_25;
	public static String GenerateAuditReport_26;
	public static String GenerateAuditReport_27;
	public static String GenerateAuditReport_28;
	public static String GenerateAuditReport_29;
	public static String GenerateAuditReport_30;
	public static String GenerateAuditReport_31;
	public static String GenerateAuditReport_32;
	public static String GenerateAuditReport_33;
	public static String GenerateAuditReport_34;
	public static String GenerateAuditReport_35;
	public static String GenerateAuditReport_36;
	public static String GenerateAuditReport_37;
	public static String GenerateAuditReport_39;
	public static String GenerateAuditReport_41;
	public static String GenerateAuditReport_43;
	public static String GenerateAuditReport_45;
	public static String GenerateAuditReport_47;
	public static String GenerateAuditReport_49;
	public static String GenerateAuditReport_51;
	public static String GenerateAuditReport_53;
	public static String GenerateAuditReport_54;
	public static String GenerateAuditReport_56;
	public static String GenerateAuditReport_58;
	public static String GenerateAuditReport_62;
	public static String GenerateAuditReport_66;
	public static String GenerateAuditReport_68;
	public static String GenerateAuditReport_70;
	public static String GenerateAuditReport_72;
	public static String GenerateAuditReport_74;
	public static String GenerateAuditReport_76;
	public static String GenerateAuditReport_78;
	public static String GenerateAuditReport_79;
	public static String GenerateAuditReport_80;
	public static String GenerateAuditReport_81;
	public static String GenerateAuditReport_82;
	public static String GenerateAuditReport_85;
	public static String GenerateAuditReport_89;
	public static String GenerateAuditReport_90;
	public static String GenerateAuditReport_91;
	
	//ReassignObjectStores
	public static String ReassignObjectStores_1;
	public static String ReassignObjectStores_2;
	/**
	 * The _Long suffix makes this a separate key from ReassignObjectStores_2. The two texts are
	 * held and changed independently, and a caller must choose which field to read.
	 */
	public static String ReassignObjectStores_2_Long;
	public static String ReassignObjectStores_3;
	public static String ReassignObjectStores_4;
	public static String ReassignObjectStores_5;
	public static String ReassignObjectStores_6;
	public static String ReassignObjectStores_7;
	public static String ReassignObjectStores_8;
	public static String ReassignObjectStores_9;
	public static String ReassignObjectStores_10;
	public static String ReassignObjectStores_11;
	public static String ReassignObjectStores_12;	
	public static String ReassignObjectStores_ConnectionPoint;
	public static String ReassignObjectStores_DatabaseConnection;
	public static String ReassignObjectStores_EventExportStore;
	public static String ReassignObjectStores_IsolatedRegion;
	public static String ReassignObjectStores_ObjectStore;
	public static String ReassignObjectStores_Success;
	public static String ReassignObjectStores_Failed;
	public static String ReassignObjectStores_Skipped;
	/**
	 * This name spells Objectstores with a lower-case s, unlike its neighbours. Because matching
	 * is case-sensitive, the properties key must use the same spelling, and renaming the field to
	 * match the others would need the key renamed in every locale file.
	 */
	public static String ReassignObjectstores_Validation;
	public static String ReassignObjectStores_Validation_1;
	public static String ReassignObjectStores_DataSource_Mismatch;
	public static String ReassignOSAuthenticate_Source_Progress;
	public static String ReassignOSAuthenticate_Destination_Progress;
	public static String ReassignOSValidation_PE_Title;
	public static String ReassignOSValidation_PE_Progress;
	public static String ReassignOSValidation_PE_Success;
	public static String ReassignOSValidation_PE_Warning;
	public static String ReassignOSValidation_PE_Error;
	public static String ReassignOSValidation_PE_Warn_IRLegacy;
	public static String ReassignOSValidation_PE_Info_IRIncluded;
	public static String ReassignOSValidation_PE_Info_IRIncluded2;
	public static String ReassignOSValidation_PE_Info_CPIncluded;
	public static String ReassignOSValidation_PE_Info_DBCIncluded;
	
	/**
	 * The digit after Error in these names is just part of the key. Nothing here ties it to an
	 * order of checks or to any numeric code.
	 */
	public static String ReassignOSValidation_PE_Error0_IRMissingOS;
	public static String ReassignOSValidation_PE_Error1_IRNotSupported;
	public static String ReassignOSValidation_PE_Error2_IRNotSupported;
	public static String ReassignOSValidation_PE_Error3_CPNotSupported;
	public static String ReassignOSValidation_PE_Error4_IRLegacy;

	/**
	 * Several validation areas repeat the same pattern of Progress, Title, Success and Warning or
	 * Error keys, each under its own infix. Every combination is a separate field, so a new area
	 * needs each of its keys added both here and in the bundle.
	 */
	public static String ReassignOSValidation_RE_Progress;	
	public static String ReassignOSValidation_RE_Title;
	public static String ReassignOSValidation_RE_Success;
	public static String ReassignOSValidation_RE_Warning;
	public static String ReassignOSValidation_MS_Progress;
	public static String ReassignOSValidation_MS_Title;
	public static String ReassignOSValidation_MS_Success;
	public static String ReassignOSValidation_MS_Success_Match;
	public static String ReassignOSValidation_MS_Warning_NotMatch;
	public static String ReassignOSValidation_MS_Warning_Missing;
	public static String ReassignOSValidation_CF_Progress;
	public static String ReassignOSValidation_CF_Title;
	public static String ReassignOSValidation_CF_Success;
	public static String ReassignOSValidation_CF_Success_Match;
	public static String ReassignOSValidation_CF_Warning_NotMatch;
	public static String ReassignOSValidation_CF_Warning_Missing;
	public static String ReassignOSValidation_DS_Progress;
	public static String ReassignOSValidation_DS_Title;
	public static String ReassignOSValidation_DS_Success;
	public static String ReassignOSValidation_DS_Error;
	public static String ReassignOSValidation_KS_Progress;
	public static String ReassignOSValidation_KS_Title;
	public static String ReassignOSValidation_KS_Success;
	public static String ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match;
	public static String ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match1;
	public static String ReassignOSValidation_KS_Warning_Key_Must_Match;
	public static String ReassignOSValidation_KS_Error_Key_Svc_Not_Configured;
	public static String ReassignOSValidation_KS_Error_Key_Svc_Types_Differ;
	public static String ReassignOSValidation_KS_Error_Key_Svc_Conns_Differ;
	public static String ReassignOSValidation_RM_Title;
	public static String ReassignOSValidation_RM_Progress;
	public static String ReassignOSValidation_RM_Success;
	public static String ReassignOSValidation_RM_Warning;
	public static String ReassignOSValidation_RM_Warning_NotMatch;
	public static String ReassignOSValidation_RM_Warning_Missing;
	public static String ReassignOSValidation_SV_Progress;
	public static String ReassignOSValidation_SV_Title;
	public static String ReassignOSValidation_SV_Success;
	public static String ReassignOSValidation_SV_Warning;
	public static String ReassignOSValidation_SV_Error_Old_Version;
	public static String ReassignOSValidation_SV_Error_Down_Version;
	public static String ReassignOSValidation_ST_Progress;
	public static String ReassignOSValidation_ST_Title;
	public static String ReassignOSValidation_ST_Success;
	public static String ReassignOSValidation_ST_Success_Match;
	public static String ReassignOSValidation_ST_Warning;
	public static String ReassignOSValidation_FT_Progress;
	public static String ReassignOSValidation_FT_Title;
	public static String ReassignOSValidation_FT_Success;
	public static String ReassignOSValidation_FT_Success_Match;
	public static String ReassignOSValidation_FT_Warning;
	public static String ReassignOSValidation_FT_Warning_NotMatch;
	public static String ReassignOSValidation_FT_Warning_Missing;

	/**
	 * Error2 and Error3 are separate keys from Error, not variants chosen by index. A caller picks
	 * one by naming the field directly.
	 */
	public static String ReassignOSValidation_OS_Progress;
	public static String ReassignOSValidation_OS_Title;
	public static String ReassignOSValidation_OS_Success;
	public static String ReassignOSValidation_OS_Error;
	public static String ReassignOSValidation_OS_Error2;
	public static String ReassignOSValidation_OS_Error3;
	
	public static String ReassignOSValidation_SDC_Progress;
	public static String ReassignOSValidation_SDC_Title;
	public static String ReassignOSValidation_SDC_Success;
	
	/**
	 * These error keys carry their digit and a descriptive tail in the name. Both parts must match
	 * the bundle key exactly.
	 */
	public static String ReassignOSValidation_SDC_Error;
	public static String ReassignOSValidation_SDC_Info_IRIncluded;
	public static String ReassignOSValidation_SDC_Info_EESIncluded;
	public static String ReassignOSValidation_SDC_Error0_DBCMissingOS;
	public static String ReassignOSValidation_SDC_Error1_DBCLegacyIR;
	public static String ReassignOSValidation_SDC_Error2_IRMissingOS;
	public static String ReassignOSValidation_SDC_Error3_IRNotIncluded;
	public static String ReassignOSValidation_SDC_Error4_EESMissingOS;
	public static String ReassignOSValidation_SDC_Error5_EESNotIncluded;
	public static String ReassignOSValidation_SDC_Error6_CPExists;
	public static String ReassignOSValidation_SDC_Error7_IRExists;
	public static String ReassignOSValidation_SDC_Error8_EESExists;
	
	/**
	 * This is the last group. Its fields are loaded by the static initializer below, like all the
	 * others, so a new group added after it needs no extra loading code.
	 */
	public static String ReassignOSValidation_DBC_Title;
	public static String ReassignOSValidation_DBC_Progress;
	public static String ReassignOSValidation_DBC_Success;
	public static String ReassignOSValidation_DBC_Success_Match;
	/**
	 * Whitespace and trailing tabs after a declaration have no effect on key matching. Only the
	 * identifier is used.
	 */
	public static String ReassignOSValidation_DBC_Error;	
	 
	
	

	static {
		// Runs once, when the JVM first initializes the class, and the JVM's class-initialization
		// lock makes that thread-safe. Every public static String field gets the value of its
		// same-named key. This call must stay inside the static block: if it were moved elsewhere,
		// fields would remain null until something else invoked it.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops instances being created; all state lives in the static fields.
	 */
	private Messages() {
	}
}
