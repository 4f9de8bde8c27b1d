/*
 * Builds, saves and reads back an XML manifest that lists what an export should cover. Objects are
 * grouped by category, each object and each category carries its own include options, and optional
 * process-engine workflow sections can follow. Static tables map each category to its base class
 * and back, and hold per-base-class default option lists. Instance and ExportManifest take copies
 * of these defaults, so editing a manifest never changes the shared lists. ExportManifest.save
 * writes the XML by hand, while getExportManifest walks a StAX reader through getType,
 * getInstance, getIncludeOptions and getWorkflowInstances, each of which consumes its element up
 * to the matching end tag before returning to its caller. getNumberOfPEItemsInManifest reads a
 * manifest and counts only its workflow items.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.osgi.util.NLS;

/**
* Class to handle parsing of existing ExportManifest files or
* building new manifest files during Export processing.
*/

public class ExportManifestParser {

   //Top level categories allowed for exported objects
   public static class Category {
      /**
       * Category names are the element names save writes around each group of instances, since
       * TypeInstances.getType holds them, and they are the keys of mapCategoryToBaseClass; the
       * reader checks top-level elements against typeList instead.
       */
      public static final String LifeCyclePolicies = "LifeCyclePolicies"; //$NON-NLS-1$
      public static final String LifeCycleActions = "LifeCycleActions"; //$NON-NLS-1$
      public static final String PropertyTemplates = "PropertyTemplates"; //$NON-NLS-1$
      public static final String ChoiceLists = "ChoiceLists"; //$NON-NLS-1$
      public static final String ClassDefinitions = "ClassDefinitions"; //$NON-NLS-1$
      public static final String Folders = "Folders"; //$NON-NLS-1$
      public static final String Documents = "Documents"; //$NON-NLS-1$
      public static final String EventActions = "EventActions"; //$NON-NLS-1$
      public static final String Others = "Others"; //$NON-NLS-1$
      public static final String SocialCollaborations = "SocialCollaborations"; //$NON-NLS-1$
   }
   
   //Base Class (Type) values
   public static class BaseClass {
      /**
       * Base class names are the element names save writes for single instances, the keys of
       * defaultIncludeOptions and mapDefaultIncludeOptions, and the type an Instance holds;
       * addInstance turns one into its category through mapBaseClassToCategory.
       */
      public static final String MarkingSet = "MarkingSet"; //$NON-NLS-1$
      public static final String DocumentLifecyclePolicy = "DocumentLifecyclePolicy"; //$NON-NLS-1$
      public static final String DocumentLifecycleAction = "DocumentLifecycleAction"; //$NON-NLS-1$
      public static final String PropertyTemplate = "PropertyTemplate"; //$NON-NLS-1$
      public static final String ChoiceList = "ChoiceList"; //$NON-NLS-1$
      public static final String ClassDefinition = "ClassDefinition"; //$NON-NLS-1$
      public static final String Folder = "Folder"; //$NON-NLS-1$
      public static final String Document = "Document"; //$NON-NLS-1$
      public static final String EventAction = "EventAction"; //$NON-NLS-1$
      public static final String Other = "Other"; //$NON-NLS-1$
      public static final String SocialCollaboration = "SocialCollaboration"; //$NON-NLS-1$
   }
   
   //Include option names used for export
   public static class Option {
      /**
       * Option names become the child element names inside an IncludeOptions element, and
       * getIncludeOption reads them back from the local tag name, so renaming one changes the file
       * format.
       */
      public static final String IncludeMarkingSets = "IncludeMarkingSets"; //$NON-NLS-1$
      public static final String IncludeSubscriptions = "IncludeSubscriptions"; //$NON-NLS-1$
      public static final String IncludeSystemClasses = "IncludeSystemClasses"; //$NON-NLS-1$
      public static final String IncludeSubClasses = "IncludeSubClasses"; //$NON-NLS-1$
      public static final String IncludeEventActions = "IncludeEventActions"; //$NON-NLS-1$
      public static final String IncludeChangePreprocessorActions = "IncludeChangePreprocessorActions"; //$NON-NLS-1$
      public static final String IncludeAnnotations = "IncludeAnnotations"; //$NON-NLS-1$
      public static final String IncludeUserThumbnails = "IncludeUserThumbnails"; //$NON-NLS-1$
      public static final String IncludeCVLs = "IncludeCVLs"; //$NON-NLS-1$
      public static final String IncludeGlobalPropDefs = "IncludeGlobalPropDefs"; //$NON-NLS-1$
      public static final String IncludeLifeCycleActions = "IncludeLifeCycleActions"; //$NON-NLS-1$
      public static final String IncludeLifeCyclePolicies = "IncludeLifeCyclePolicies"; //$NON-NLS-1$
      public static final String IncludeSecurityObjects = "IncludeSecurityObjects"; //$NON-NLS-1$
      public static final String IncludeContentOfFolder = "IncludeContentOfFolder"; //$NON-NLS-1$
      public static final String IncludeRelationshipsToContainingFolders = "IncludeRelationshipsToContainingFolders"; //$NON-NLS-1$
      public static final String IncludeParentFolders = "IncludeParentFolders"; //$NON-NLS-1$
      public static final String IncludeDocVers = "IncludeDocVers"; //$NON-NLS-1$
      public static final String IncludeObjects = "IncludeObjects"; //$NON-NLS-1$
      public static final String IncludeSubFolders = "IncludeSubFolders"; //$NON-NLS-1$
      public static final String IncludeCompoundDocs = "IncludeCompoundDocs"; //$NON-NLS-1$
      public static final String IncludeClasses = "IncludeClasses"; //$NON-NLS-1$
      public static final String IncludeDocumentComments = "IncludeDocumentComments"; //$NON-NLS-1$
      public static final String IncludeFollowers = "IncludeFollowers"; //$NON-NLS-1$
      public static final String IncludeRecommendations = "IncludeRecommendations"; //$NON-NLS-1$
      public static final String IncludeTags = "IncludeTags"; //$NON-NLS-1$
   }
   
   //Map used to lookup Base Class from Category
   protected static LinkedHashMap<String,String> mapCategoryToBaseClass = new LinkedHashMap<String,String>();
   
   //Map used to lookup Category from Base Class
   protected static LinkedHashMap<String,String> mapBaseClassToCategory = new LinkedHashMap<String,String>();
   
   static {
      //Static population of Category to Base Class lookup Map
      mapCategoryToBaseClass.put(Category.LifeCyclePolicies, BaseClass.DocumentLifecyclePolicy);
      // Insertion order here fixes the order in which the single-argument ExportManifest
      // constructor creates categories, and so the order save writes them, because LinkedHashMap
      // iterates in insertion order. No category maps to MarkingSet, so that base class has
      // defaults but no category.
      mapCategoryToBaseClass.put(Category.LifeCycleActions, BaseClass.DocumentLifecycleAction);
      mapCategoryToBaseClass.put(Category.PropertyTemplates, BaseClass.PropertyTemplate);
      mapCategoryToBaseClass.put(Category.ChoiceLists, BaseClass.ChoiceList);
      mapCategoryToBaseClass.put(Category.ClassDefinitions, BaseClass.ClassDefinition);
      mapCategoryToBaseClass.put(Category.Folders, BaseClass.Folder);
      mapCategoryToBaseClass.put(Category.Documents, BaseClass.Document);
      mapCategoryToBaseClass.put(Category.EventActions, BaseClass.EventAction);
      mapCategoryToBaseClass.put(Category.Others, BaseClass.Other);
      mapCategoryToBaseClass.put(Category.SocialCollaborations, BaseClass.SocialCollaboration);
      
      //Static population of Base Class to Category lookup Map
      Set<String> categories = mapCategoryToBaseClass.keySet();
      // The reverse map is built by walking the forward one, so it keeps in step with any entry
      // added above. Each base class appears once, so the inversion keeps all ten pairs; for
      // example "Folder" maps back to "Folders".
      Iterator<String> itCategories = categories.iterator();
      while(itCategories.hasNext()) {
         String category = itCategories.next();
         String baseClass = mapCategoryToBaseClass.get(category);
         mapBaseClassToCategory.put(baseClass, category);
      }
   }

   
   //INCLUDE OPTIONS

   //Vector of all possible Includeable Options
   public static Vector<IncludeOption> allIncludeOptions =
      new EnhVector<IncludeOption>(
       //IncludeOption(name,defaultValue)
         new IncludeOption(Option.IncludeMarkingSets, true),
         new IncludeOption(Option.IncludeSubscriptions, true),
         new IncludeOption(Option.IncludeSystemClasses, true),
         new IncludeOption(Option.IncludeSubClasses, true),
         new IncludeOption(Option.IncludeEventActions, true),
         new IncludeOption(Option.IncludeChangePreprocessorActions, true),
         new IncludeOption(Option.IncludeAnnotations, true),
         new IncludeOption(Option.IncludeUserThumbnails, false),
         new IncludeOption(Option.IncludeCVLs, true),
         new IncludeOption(Option.IncludeGlobalPropDefs, true),
         new IncludeOption(Option.IncludeLifeCycleActions, true),
         new IncludeOption(Option.IncludeLifeCyclePolicies,true),
         new IncludeOption(Option.IncludeSecurityObjects, true),
         new IncludeOption(Option.IncludeContentOfFolder, true),
         new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
         new IncludeOption(Option.IncludeParentFolders, true),
         new IncludeOption(Option.IncludeDocVers, true),
         new IncludeOption(Option.IncludeObjects, true),
         new IncludeOption(Option.IncludeSubFolders, true),
         new IncludeOption(Option.IncludeCompoundDocs, true),
         new IncludeOption(Option.IncludeClasses, true),
         new IncludeOption(Option.IncludeDocumentComments, false),
         new IncludeOption(Option.IncludeFollowers, false),
         new IncludeOption(Option.IncludeRecommendations, false),
         new IncludeOption(Option.IncludeTags, false)
        );
   
   //HashMap used to lookup the default Include Options based on Base Class
   public static HashMap<String,Vector<IncludeOption>> defaultIncludeOptions =
      new HashMap<String,Vector<IncludeOption>>();
   
   //HashMap used to lookup readable String for the Include Options
   public static HashMap<String,String> includeOptionNames =
      new HashMap<String,String>();
   
	/**
	 * Holds the same defaults as defaultIncludeOptions, keyed by option name for single-value
	 * lookups in getDefaultIncludeOption; it is filled from defaultIncludeOptions at the end of
	 * the static block below, once every list has been put.
	 */
	public static HashMap<String,HashMap<String,Boolean>> mapDefaultIncludeOptions =
	   new HashMap<String,HashMap<String,Boolean>>();

   static {
      //Static population of the default Include Options
      defaultIncludeOptions.put(BaseClass.MarkingSet,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
         )
      );
      // The MarkingSet entry above is empty, so a copy taken for MarkingSet holds no options and
      // save writes <IncludeOptions /> for it. Every other list holds the same twenty-five options
      // in one fixed order and, unlike allIncludeOptions, turns off IncludeMarkingSets,
      // IncludeSystemClasses, IncludeSubClasses and IncludeSubFolders, except where noted below.
      defaultIncludeOptions.put(BaseClass.DocumentLifecyclePolicy,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets,false),
            new IncludeOption(Option.IncludeSubscriptions,true),
            new IncludeOption(Option.IncludeSystemClasses,false),
            new IncludeOption(Option.IncludeSubClasses,false),
            new IncludeOption(Option.IncludeEventActions,true),
            new IncludeOption(Option.IncludeChangePreprocessorActions,true),
            new IncludeOption(Option.IncludeAnnotations,true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs,true),
            new IncludeOption(Option.IncludeGlobalPropDefs,true),
            new IncludeOption(Option.IncludeLifeCycleActions,true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects,true),
            new IncludeOption(Option.IncludeContentOfFolder,true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders,true),
            new IncludeOption(Option.IncludeParentFolders,true),
            new IncludeOption(Option.IncludeDocVers,true),
            new IncludeOption(Option.IncludeObjects,true),
            new IncludeOption(Option.IncludeSubFolders,false),
            new IncludeOption(Option.IncludeCompoundDocs,true),
            new IncludeOption(Option.IncludeClasses,true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      defaultIncludeOptions.put(BaseClass.PropertyTemplate,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets,false),
            new IncludeOption(Option.IncludeSubscriptions,true),
            new IncludeOption(Option.IncludeSystemClasses,false),
            new IncludeOption(Option.IncludeSubClasses,false),
            new IncludeOption(Option.IncludeEventActions,true),
            new IncludeOption(Option.IncludeChangePreprocessorActions,true),
            new IncludeOption(Option.IncludeAnnotations,true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs,true),
            new IncludeOption(Option.IncludeGlobalPropDefs,true),
            new IncludeOption(Option.IncludeLifeCycleActions,true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects,true),
            new IncludeOption(Option.IncludeContentOfFolder,true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders,true),
            new IncludeOption(Option.IncludeParentFolders,true),
            new IncludeOption(Option.IncludeDocVers,true),
            new IncludeOption(Option.IncludeObjects,true),
            new IncludeOption(Option.IncludeSubFolders,false),
            new IncludeOption(Option.IncludeCompoundDocs,true),
            new IncludeOption(Option.IncludeClasses,true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      defaultIncludeOptions.put(BaseClass.ChoiceList,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, false),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, false),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      // ClassDefinition is the only base class whose defaults turn IncludeSubClasses on.
      defaultIncludeOptions.put(BaseClass.ClassDefinition,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, true),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, false),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      // Folder is the only base class whose defaults turn IncludeSubFolders on.
      defaultIncludeOptions.put(BaseClass.Folder,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, false),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, true),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      defaultIncludeOptions.put(BaseClass.Document,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, false),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, false),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      defaultIncludeOptions.put(BaseClass.EventAction,
         new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, false),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, false),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
         )
      );
      defaultIncludeOptions.put(BaseClass.Other,
            new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, false),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, false),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
          )
        );
      // No entry is made for SocialCollaboration, so getCopyOfDefaultIncludeOptions and
      // getDefaultIncludeOption return null for that base class.
      defaultIncludeOptions.put(BaseClass.DocumentLifecycleAction,
            new EnhVector<IncludeOption>(
            //Copy these default values to initialize the list
            new IncludeOption(Option.IncludeMarkingSets, false),
            new IncludeOption(Option.IncludeSubscriptions, true),
            new IncludeOption(Option.IncludeSystemClasses, false),
            new IncludeOption(Option.IncludeSubClasses, false),
            new IncludeOption(Option.IncludeEventActions, true),
            new IncludeOption(Option.IncludeChangePreprocessorActions, true),
            new IncludeOption(Option.IncludeAnnotations, true),
            new IncludeOption(Option.IncludeUserThumbnails,false),
            new IncludeOption(Option.IncludeCVLs, true),
            new IncludeOption(Option.IncludeGlobalPropDefs, true),
            new IncludeOption(Option.IncludeLifeCycleActions, true),
            new IncludeOption(Option.IncludeLifeCyclePolicies,true),
            new IncludeOption(Option.IncludeSecurityObjects, true),
            new IncludeOption(Option.IncludeContentOfFolder, true),
            new IncludeOption(Option.IncludeRelationshipsToContainingFolders, true),
            new IncludeOption(Option.IncludeParentFolders, true),
            new IncludeOption(Option.IncludeDocVers, true),
            new IncludeOption(Option.IncludeObjects, true),
            new IncludeOption(Option.IncludeSubFolders, false),
            new IncludeOption(Option.IncludeCompoundDocs, true),
            new IncludeOption(Option.IncludeClasses, true),
            new IncludeOption(Option.IncludeDocumentComments,false),
            new IncludeOption(Option.IncludeFollowers,false),
            new IncludeOption(Option.IncludeRecommendations,false),
            new IncludeOption(Option.IncludeTags,false)
          )
        );

     // Readable texts, keyed by option name and taken from Messages fields, for the twenty-five
     // Option names; IncludeDocs and IncludeRCRs, which outputIncludeOptions writes, have no
     // entry.
     includeOptionNames.put(Option.IncludeMarkingSets, Messages.ExportManifestParser_189);
     includeOptionNames.put(Option.IncludeSubscriptions, Messages.ExportManifestParser_190);
     includeOptionNames.put(Option.IncludeSystemClasses, Messages.ExportManifestParser_192);
     includeOptionNames.put(Option.IncludeSubClasses, Messages.ExportManifestParser_194);
     includeOptionNames.put(Option.IncludeEventActions, Messages.ExportManifestParser_196);
     includeOptionNames.put(Option.IncludeChangePreprocessorActions, Messages.ExportManifestParser_197);
     includeOptionNames.put(Option.IncludeAnnotations, Messages.ExportManifestParser_198);
     includeOptionNames.put(Option.IncludeUserThumbnails, Messages.ExportManifestParser_230);
     includeOptionNames.put(Option.IncludeCVLs, Messages.ExportManifestParser_200);
     includeOptionNames.put(Option.IncludeGlobalPropDefs, Messages.ExportManifestParser_202);
     includeOptionNames.put(Option.IncludeLifeCycleActions, Messages.ExportManifestParser_204);
     includeOptionNames.put(Option.IncludeLifeCyclePolicies,Messages.ExportManifestParser_206);
     includeOptionNames.put(Option.IncludeSecurityObjects, Messages.ExportManifestParser_208);     
     includeOptionNames.put(Option.IncludeContentOfFolder, Messages.ExportManifestParser_210);
     includeOptionNames.put(Option.IncludeRelationshipsToContainingFolders, Messages.ExportManifestParser_212);
     includeOptionNames.put(Option.IncludeParentFolders, Messages.ExportManifestParser_214);     
     includeOptionNames.put(Option.IncludeDocVers, Messages.ExportManifestParser_220);
     includeOptionNames.put(Option.IncludeObjects, Messages.ExportManifestParser_222);
     includeOptionNames.put(Option.IncludeSubFolders, Messages.ExportManifestParser_224);
     includeOptionNames.put(Option.IncludeCompoundDocs, Messages.ExportManifestParser_226);
     includeOptionNames.put(Option.IncludeClasses, Messages.ExportManifestParser_228);
     includeOptionNames.put(Option.IncludeDocumentComments, Messages.ExportManifestParser_240);
     includeOptionNames.put(Option.IncludeFollowers, Messages.ExportManifestParser_246);
     includeOptionNames.put(Option.IncludeRecommendations, Messages.ExportManifestParser_242);
     includeOptionNames.put(Option.IncludeTags, Messages.ExportManifestParser_248);


     // Turns each default list into a name-to-Boolean map. If one list named an option twice, the
     // later setting would win. The empty MarkingSet list gives an empty map, so
     // getDefaultIncludeOption returns null for every MarkingSet option.
     Set<String> keySet = defaultIncludeOptions.keySet();
     Iterator<String> keys = keySet.iterator();
     while (keys.hasNext())
     {
        String key = keys.next();
        HashMap<String,Boolean> mapOptions = new HashMap<String,Boolean>();
        Vector<IncludeOption> includeOptions = defaultIncludeOptions.get(key);
        Iterator<IncludeOption> itIncludeOptions = includeOptions.iterator();
        while (itIncludeOptions.hasNext())
        {
           IncludeOption incOption = itIncludeOptions.next();
           String name = incOption.getName();
           Boolean val = new Boolean(incOption.getSetting());
           mapOptions.put(name,val);
        }
        mapDefaultIncludeOptions.put(key, mapOptions);        
     }
   }
   
	/**
	 * These are the category element names getExportManifest accepts directly under the root; any
	 * other top-level element apart from SavedManifest and Workflows stops the read. "MarkingSets"
	 * is accepted here although Category has no such constant.
	 */
	private static final List<String> typeList =  Arrays.asList("MarkingSets","LifeCyclePolicies","LifeCycleActions","PropertyTemplates","ChoiceLists","ClassDefinitions","Folders","Documents","EventActions","Others"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$    
	
	/**
	* Get the base class (e.g. "ClassDefinition") from a category
	* (e.g. "ClassDefinitions").
	* 
	* @param cls The category to find a base class for.
	* 
	* @return String The base class for the given category.
	*         null if category does not exist;
	*/
	public static String getBaseClass(String cls)
	{
	   // For example getBaseClass("Folders") gives "Folder", while getBaseClass("MarkingSets")
	   // gives null because the forward map has no such key.
	   return mapCategoryToBaseClass.get(cls);
	}
	
	/**
	* Get the category (e.g. "ClassDefinitions") for a base class
	* (e.g. "ClassDefinition").
	* 
   * @param baseClass The base class to find a category for.
	* 
	* @return String The category for the given base class.
	*         null if category does not exist.
	*/
	public static String getCategory(String baseClass)
	{
	   // For example getCategory("ClassDefinition") gives "ClassDefinitions";
	   // getCategory("MarkingSet") is null, which makes addInstance abort for that base class.
	   return mapBaseClassToCategory.get(baseClass);
	}
	/**
	* Get the default include option value for the object.
	* @param baseClass The base class of the object.
	* @param includeOption The name of the option to use.
	* @return The boolean default value for the option (if it exists).
	*/
	public static Boolean getDefaultIncludeOption(
	   String baseClass,
	   String includeOption)
	{
	   // Null means the base class or the option is unknown. For example ("Folder",
	   // "IncludeSubFolders") gives TRUE and ("Document", "IncludeSubFolders") gives FALSE, but
	   // any option for "MarkingSet" gives null because its map is empty.
	   Boolean retVal = null;
	   if (mapDefaultIncludeOptions.containsKey(baseClass))
	   {
	   	HashMap<String,Boolean> mapOptions = mapDefaultIncludeOptions.get(baseClass);
	   	if (mapOptions.containsKey(includeOption))
	   	{
	   		retVal = mapOptions.get(includeOption);
	   	}
	   }
			
		return retVal;
	}
	
	/**
	 * Returns a new Vector of new IncludeOption objects made with the copy constructor, so callers
	 * may change settings or add options without touching the shared defaults. An unknown base
	 * class, SocialCollaboration included, yields null rather than an empty list.
	 */
	public static Vector<IncludeOption> getCopyOfDefaultIncludeOptions(String baseClass)
	{
		Vector<IncludeOption> copyOptions = new Vector<IncludeOption>();
		Vector<IncludeOption> includeOptions = defaultIncludeOptions.get(baseClass);
		if (includeOptions == null)
		{
			return null;
		}
		Iterator<IncludeOption> itIncludeOption = includeOptions.iterator();
		while (itIncludeOption.hasNext())
		{
			IncludeOption option = itIncludeOption.next();
			IncludeOption copyOption = new IncludeOption(option);
			copyOptions.add(copyOption);
		}
		return copyOptions;
	}
	
	/**
	 * Holds one manifest: its object store, its version, its categories in write order and its
	 * workflow data. The single-argument constructor builds starter categories for editing and
	 * fills typeInstancesMap; the four-argument one wraps what getExportManifest read.
	 */
	public static class ExportManifest
	{	
	   /**
	    * Object store written on the root element; checkMultiOS overwrites it with the first
	    * non-empty store found among the instances.
	    */
	   private String primaryObjectStore = "";                        //$NON-NLS-1$
	   /**
	    * The single-argument constructor sets this to a fixed value; the reader fills it from the
	    * root's EMVersion attribute, or the empty string when that attribute is absent.
	    */
	   private String emVersion = "";                                 //$NON-NLS-1$
	   /**
	    * Connection point to workflow map that save writes; only setWorkflowInstances sets it, and
	    * it is kept apart from wflInstances.
	    */
	   private HashMap<String,WorkflowInstance> workflows = null;
	   /**
	    * The order of this list is the order save writes categories. When the single-argument
	    * constructor builds it, the list shares its TypeInstances objects with typeInstancesMap.
	    */
	   private Vector<TypeInstances> typeInstancesList = null;        // Used e.g. during "Save As"
	   /**
	    * Only the single-argument constructor fills this map; getTypeInstances and addInstance
	    * look categories up here.
	    */
	   private HashMap<String,TypeInstances> typeInstancesMap = null; // Used e.g. during "New -> Add"
	   /**
	    * Workflow sections read from a file, grouped by connection point, where one key may hold
	    * several sections; save does not read this field.
	    */
	   private HashMap<String,Vector<WorkflowInstance>> wflInstances = null;
	   
	   public String getPrimaryObjectStore() 
	   {
	   	return primaryObjectStore;
	   }
	   
	   public void setPrimaryObjectStore(String pos)
	   {
	   	primaryObjectStore = pos;
	   }
	   
	   public void setWorkflowInstances(HashMap<String,WorkflowInstance> workflows)
	   {
	   	this.workflows = workflows;
	   }
	   
	   public String getEMVersion()
	   {
	   	return emVersion;
	   }
	   
	   public Vector<TypeInstances> getTypeInstancesList()
	   {
	   	return typeInstancesList;
	   }
	   
	   public HashMap<String,Vector<WorkflowInstance>> getWorkflowInstances()
	   {
	   	return wflInstances;
	   }
	   
	   /**
	    * Inserting at index 0 makes save write a category added here before the starter
	    * categories. The new TypeInstances is not put into typeInstancesMap, so getTypeInstances
	    * and addInstance cannot find it.
	    */
	   public void addTypeInstances(TypeInstances newTypeInstances)
	   {
	      //Make sure the newest instances come first
	      typeInstancesList.add(0, newTypeInstances);
	   }
	   
	   /**
	    * Returns null for a category with no starter entry; addInstance turns that null into an
	    * AbortOperationException.
	    */
	   public TypeInstances getTypeInstances(String type)
	   {
	      return typeInstancesMap.get(type);
	   }

		 /**
		  * Keeps the given vectors and map as they are, without creating starter categories or
		  * filling typeInstancesMap.
		  */
		 public ExportManifest(
		   String primaryObjectStore,
		   String emVersion,
		   Vector<TypeInstances> typeInstances,
		   HashMap<String,Vector<WorkflowInstance>> wflInstances)
		 {  	
		 	this.primaryObjectStore = primaryObjectStore;
		 	this.emVersion = emVersion;
		 	this.typeInstancesList = typeInstances;
		 	this.wflInstances = wflInstances;
		 }
		 
		/**
		*  Constructor for building a manifest during "New -> Add" or "Save As".
		*/
		public ExportManifest(String primaryObjectStore)
		{
		   //Set fields that change by release 
		   this.primaryObjectStore = primaryObjectStore;
		   // The version is fixed here rather than read, so a newly built manifest always reports
		   // "5.2.1".
		   this.emVersion = "5.2.1"; //$NON-NLS-1$
		   this.typeInstancesList = new Vector<TypeInstances>();
		   this.typeInstancesMap = new HashMap<String,TypeInstances>();
		   //Build starter objects for each type
		   Set<String> keys = mapCategoryToBaseClass.keySet();
		   // Creates one TypeInstances per category, in mapCategoryToBaseClass order, each with
		   // its own copy of the base class defaults and an empty instance list. The same object
		   // goes into both the list and the map, so an instance added through the map is written
		   // by save from the list. SocialCollaborations gets null options because its base class
		   // has no defaults.
		   Iterator<String> itKeys = keys.iterator();
		   while (itKeys.hasNext())
		   {
		      String category = itKeys.next();
		      String baseClass = getBaseClass(category);
		      Vector<IncludeOption> defaultOptions = getCopyOfDefaultIncludeOptions(baseClass);
		      TypeInstances typeInstance = new TypeInstances(
		         category, //Category-level TAG (e.g. ClassDefinitions)
		         defaultOptions,
		         new Vector<Instance>()
		         ); 
		      this.typeInstancesList.add(typeInstance);
		      this.typeInstancesMap.put(category, typeInstance);
		   }
		}
		
		/**
		* Get unique Object Information Identity (OIID).
		* OIID can be used to find an object if Name and ID are not available. 
		* If included in export manifest file, OIID should be checked first.
		* 
		* @return String
		*   Format for OIID = 
		*     "fnce:?objectId=some-guid&classId=some-guid&objectStore=some-guid"
		*/
		public static String getOIID(IndependentObject obj)
		{
			// Builds the OIID from the object's reference and its class description, dropping the
			// first and last character of each of the three identities, so an identity written as
			// {abc} contributes abc. getInstance reverses this for Others elements by wrapping the
			// extracted objectId and objectStore in braces again. An identity shorter than two
			// characters makes substring throw.
			ObjectReference objRef = obj.getObjectReference();
			String objId = objRef.getObjectIdentity();
			String classId = obj.get_ClassDescription().get_Id().toString(); 
			String osId = objRef.getObjectStoreIdentity();
			String oiid = "fnce:?objectId=" + objId.substring(1,objId.length()-1) + //$NON-NLS-1$
				"&classId=" + classId.substring(1,classId.length()-1) + //$NON-NLS-1$
				"&objectStore=" + osId.substring(1,osId.length()-1); //$NON-NLS-1$
			return oiid;
		}
		
		/**
		* Add an instance to the ExportManifest object.
		*/
		public Instance addInstance(
		   String baseClass, String objectStore, String name, String id, String oiid)
		   throws AbortOperationException
		{
		   Instance instance = null;
		   // The category is resolved first because instances live in the category's
		   // TypeInstances. For example "Document" resolves to "Documents", while an unknown base
		   // class such as MarkingSet stops here with an AbortOperationException.
		   String category = mapBaseClassToCategory.get(baseClass);
		   if (category == null)
		   {
	         String msg = "Invalid Base Class: " + baseClass + ".  Category lookup failed."; //$NON-NLS-1$  //$NON-NLS-2$
			   throw new AbortOperationException(msg);
		   }
		   // This relies on typeInstancesMap, which only the single-argument constructor fills.
		   TypeInstances typeInstances = getTypeInstances(category);
		   if (typeInstances == null)
		   {
	         String msg = "Failed to retrieve category list for :" + category; //$NON-NLS-1$
			   throw new AbortOperationException(msg);
		   }
		   
         //Create the new Instance
		   instance = new Instance(
		      category,
		      baseClass,
		      objectStore,
		      name,
		      id,
		      oiid
		      );
		   
		   //Add the instance to the manifest
		   typeInstances.addInstance(instance);		    
		   
		   // The returned Instance is the object now held by the manifest, so later changes to its
		   // include options are what save writes.
		   return instance;
		}
		
		/**
		 * Check if manifest includes instances from multiple OS.
		 * Sets primaryObjectStore to the first OS found.
		 */
		private Instance checkMultiOS()
		{
			// Categories are scanned in list order and instances in order, skipping any instance
			// whose store is null or empty. The first differing store, compared ignoring case,
			// ends both loops. For example, with stores A, a and B, A becomes primary, a matches
			// it, and the instance with B is returned. The result is null when all stores agree or
			// none is set.
			String primeOS = null;
			Instance ret = null;
			
			Iterator<TypeInstances> itType = typeInstancesList.iterator();
			while (ret==null && itType.hasNext())
			{
				TypeInstances typeInstances = itType.next();
				Vector<Instance> instances = typeInstances.getInstances();
				if (instances != null && instances.size() != 0)
				{
					Iterator<Instance> itInstance = instances.iterator();
					while (ret==null && itInstance.hasNext())
					{
						Instance instance = itInstance.next();
						if (instance.getObjectStore()!=null &&
							!instance.getObjectStore().isEmpty())
						{
							if (primeOS == null)
							{
								primeOS = instance.getObjectStore();
								this.primaryObjectStore = primeOS;
							}
							else if (!instance.getObjectStore().equalsIgnoreCase(primeOS.toString()))
							{
								ret = instance;
							}
						}
					}
				}
			}
			
			return ret;
		}

      /**
      * Save ExportManifest to file.
      *
      * @param file The file to save the ExportManifest to.
      */
      public void save(String file)
   	   throws AbortOperationException
      {
    	 String os=null;
         //Check that output file is writable
         if (!Util.isOutputFileUsable(file))
         {
            // An unusable output path aborts first, before the multi-store check runs.
            throw new AbortOperationException(NLS.bind(Messages.ExportManifestParser_231, file));
         }
         
         //Check against multiple OS
         if (checkMultiOS() != null)
         {
        	 // checkMultiOS has just set primaryObjectStore to the first store it found, and that
        	 // is the store this message names. Both checks run before the FileOutputStream is
        	 // created.
        	 throw new AbortOperationException(NLS.bind(Messages.ExportManifestParser_283, primaryObjectStore.toString()));
         }

         FileOutputStream fOut = null;
         try
         {
            // The platform line separator goes between elements, so files written on different
            // systems differ only in their line endings.
            String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

            // Create a single output stream for the file
            fOut = new FileOutputStream(file);

            // Buffer the output for better performance
            BufferedOutputStream bOut = new BufferedOutputStream(fOut);

            // Create an OutputStreamWriter so we can target UTF-8.
            OutputStreamWriter out = new OutputStreamWriter(bOut, "UTF-8"); //$NON-NLS-1$

            // Bytes pass through the OutputStreamWriter in UTF-8, which matches the encoding the
            // declaration names.
            out.write("<?xml version=\"1.0\" "); //$NON-NLS-1$
            out.write("encoding=\"UTF-8\"?>"); //$NON-NLS-1$
            out.write(newLine);
            out.write("<SavedManifest "); //$NON-NLS-1$
            // The primaryObjectStore attribute is left out when the value is null or empty; the
            // reader then substitutes the empty string.
            if (primaryObjectStore != null &&
            	primaryObjectStore.length() > 0)
            {
               out.write("primaryObjectStore=\"" + //$NON-NLS-1$
               	XPathUtil.addCleanXMLText(primaryObjectStore) + "\" "); //$NON-NLS-1$
            }
            //Write the FDM version last
            out.write("FDMVersion=\"5.2.1\">"); //$NON-NLS-1$
            out.write(newLine);

         	//Output typeInstancesList to file
            Iterator<TypeInstances> itType = typeInstancesList.iterator();
            // Categories are written in typeInstancesList order. A category with instances gets
            // its instance elements followed by its category IncludeOptions. An empty category is
            // written as a self-closing element, and any category options it holds are not
            // written.
            while (itType.hasNext())
            {
               TypeInstances typeInsts = itType.next();
               Vector<Instance> instances = typeInsts.getInstances();
               if (instances != null && instances.size() != 0)
               {
	               out.write("\t<" + typeInsts.getType() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
	               out.write(newLine);

               	Iterator<Instance> itInstance = instances.iterator();
               	while (itInstance.hasNext())
               	{
                  Instance instance = itInstance.next();
                  //Get instance type
                  String instanceType = instance.getType();
                  //Calculate object store
                  os = instance.getObjectStore();
                  String name = instance.getName();
                  
                  //Calculate id
                  String id="";//$NON-NLS-1$
                  // For Other instances the Id element carries the OIID instead of the id.
                  // getInstance later splits that text back into an id and a store for the Others
                  // category; for example fnce:?objectId=A&classId=B&objectStore=C is written
                  // whole as the Id.
                  if (instanceType.equals("Other")) //$NON-NLS-1$
                  {
                  	id = instance.getOIID();
                  }
                  else
                  {
                	 id = instance.getId();
                  }
                  
                  out.write("\t\t<" + instanceType); //$NON-NLS-1$
                  // The objectStore attribute is omitted when the store is null or empty.
                  // getInstance reads the first attribute by position, so this must stay the only
                  // attribute on the instance element.
                  if (os!=null && !os.isEmpty())
                  {
                  	out.write(" objectStore=\"" + XPathUtil.addCleanXMLText(os) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
                  }
                  out.write(">"); //$NON-NLS-1$
                  out.write(newLine);
                  out.write("\t\t\t<Name>" + XPathUtil.addCleanXMLText(name) + "</Name>"); //$NON-NLS-1$ //$NON-NLS-2$
                  out.write(newLine);
                  out.write("\t\t\t<Id>" + XPathUtil.addCleanXMLText(id) + "</Id>"); //$NON-NLS-1$ //$NON-NLS-2$
                  out.write(newLine);
                  // Per-instance options are nested three tabs deep inside the instance element; a
                  // null or empty list is written as <IncludeOptions />.
                  outputIncludeOptions(out,
                      instance.getIncludeOptions(),3);
                  out.write("\t\t</" + instanceType + ">");//$NON-NLS-1$ //$NON-NLS-2$
                  out.write(newLine);                        
               	}
               	//Output IncludeOptions for this Category (e.g. ClassDefinitions)
          	    if (typeInsts.getIncludeOptions() != null) {
             	   // Category options sit two tabs deep, after the instances, as the last child of
             	   // the category element.
             	   outputIncludeOptions
             	   (
             			 out,
             			 typeInsts.getIncludeOptions(),
             			 2
             	   );
          	    } else {
					// Use the default options for the base class
          	    	String subClass = typeInsts.getType();
          	    	// Without category options, the base class defaults are written, after mapping
          	    	// the category back to its base class. A category with no base class or no
          	    	// defaults, such as MarkingSets read from a file, ends with a null list and so
          	    	// an empty IncludeOptions element.
          	    	String baseClass = ExportManifestParser.mapCategoryToBaseClass.get(subClass);
             		Vector<IncludeOption> defaultOptions = defaultIncludeOptions.get(baseClass);
             	   outputIncludeOptions
             	   (
             			 out,
             			 defaultOptions,
             			 2
             	   );
				}
               	out.write("\t</" + typeInsts.getType() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
               	out.write(newLine);
               }
               else
               {
                  out.write("\t<" + typeInsts.getType() + " />"); //$NON-NLS-1$ //$NON-NLS-2$
                  out.write(newLine);
               }
            }
            // The Workflows section comes last, just before the closing root tag, and only when
            // setWorkflowInstances supplied a map.
            if (this.workflows != null)
            {
            	String workflows = getWorkflowXML(1);
            	out.write(workflows);
            }
            out.write("</SavedManifest>"); //$NON-NLS-1$
            // Closing the writer flushes the writer and buffer chain. The finally block also
            // passes fOut to Util.closeQuietly, on success and failure alike.
            out.close();
         }
         catch(FileNotFoundException e)
         {
            throw new AbortOperationException(e);
         }
         catch(IOException e)
         {
         	throw new AbortOperationException(e);
         }
         finally
         {
            Util.closeQuietly(fOut);
         }
      }
      
      /**
       * Wraps each connection point's WorkflowInstance XML in a Workflows element, indenting the
       * sections one tab deeper than the wrapper. save passes 1, so the wrapper is one tab in and
       * each PEImportExportOptions two tabs in. Sections follow HashMap iteration order, not
       * insertion order.
       */
      private String getWorkflowXML(int numTabsForMainTag) throws AbortOperationException
      {
    	  String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
          String tabs = WorkflowInstance.getTabs(numTabsForMainTag);
          
     	  StringBuffer sb = new StringBuffer();
          if (this.workflows != null)
          {
         	  sb.append(tabs + "<Workflows>" + newLine); //$NON-NLS-1$
        	  Set<String> keySet = workflows.keySet();
        	  Iterator<String> itKeySet = keySet.iterator();
 	    	  while (itKeySet.hasNext())
 	    	  {
 	              String connectionPoint = itKeySet.next();
 	              WorkflowInstance workflow = workflows.get(connectionPoint);
 	              // An AbortOperationException from getXML propagates out through save, after part
 	              // of the file has been written.
 	              sb.append(workflow.getXML(numTabsForMainTag+1));
 	    	  }
	    	  sb.append(tabs + "</Workflows>" + newLine); //$NON-NLS-1$
          }
          
          return sb.toString();
      }
      
      /**
       * @param out        The output stream.
       * @param includeOptions The vector of IncludeOption objects
       * @param numTabs    The number of tabs to indent the list.
       */
      private void outputIncludeOptions
      (
         OutputStreamWriter out,
         Vector<IncludeOption> includeOptions,
         int numTabs
      ) throws AbortOperationException
      {
    	  //Each option is written as <Name>1</Name> or <Name>0</Name>.
    	  //IncludeDocs and IncludeRCRs are written right after
    	  //IncludeContentOfFolder and IncludeRelationshipsToContainingFolders
    	  //with the same setting.
    	  String optTag1 = "IncludeDocs"; //$NON-NLS-1$
    	  // optInc records whether each extra tag is still owed. Because the array is local, each
    	  // call writes IncludeDocs and IncludeRCRs at most once each, right after the first
    	  // matching folder option.
    	  String optTag2 = "IncludeRCRs"; //$NON-NLS-1$
    	  String optInclude[] = {optTag1,optTag2};
    	  boolean optInc[] = {true,true};

    	  try
         {
            String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
            String tabs = ""; //$NON-NLS-1$
            // For example numTabs 2 gives two tabs before the wrapper and three before each option
            // line.
            for (int i=0; i<numTabs; i++)
            {
            	tabs = tabs + "\t"; //$NON-NLS-1$
            }
            if (includeOptions != null && !includeOptions.isEmpty())
            {
               out.write(tabs + "<IncludeOptions>"); //$NON-NLS-1$
               out.write(newLine);
               Iterator<IncludeOption> itIncludeOption = includeOptions.iterator();
               while (itIncludeOption.hasNext())
               {
                  IncludeOption option = itIncludeOption.next();
                  // Builds the shared middle of an option element; a true setting gives >1</, so
                  // the full line is <IncludeObjects>1</IncludeObjects>.
                  String val = ">" + (option.getSetting() ? "1" : "0") + "</";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                  String name = option.getName();
                  // IncludeDocs and IncludeRCRs entries in the list, such as ones read from an
                  // earlier file, have their own settings discarded; the written value always
                  // copies the matching folder option. A list lacking those folder options writes
                  // neither tag.
                  if (name.contentEquals(optInclude[0]) ||
                      name.contentEquals(optInclude[1])) {
                      // Written together with the folder options below.
                  } else {
                      out.write(tabs + "\t<" + name + val + name + ">");//$NON-NLS-1$ //$NON-NLS-2$
                      out.write(newLine);
                  }
                  // For example, IncludeContentOfFolder set off writes
                  // <IncludeContentOfFolder>0</IncludeContentOfFolder> and then
                  // <IncludeDocs>0</IncludeDocs>, reusing the same value string.
                  if (optInc[0] && name.contentEquals("IncludeContentOfFolder")) { //$NON-NLS-1$
                      out.write(tabs + "\t<" + optInclude[0] + val + optInclude[0] + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                      out.write(newLine);
                      optInc[0] = false;
                  } else if (optInc[1] && name.contentEquals("IncludeRelationshipsToContainingFolders")) { //$NON-NLS-1$
                      out.write(tabs + "\t<" + optInclude[1] + val + optInclude[1] + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                      out.write(newLine);
                      optInc[1] = false;
                  }
               }
               out.write(tabs + "</IncludeOptions>"); //$NON-NLS-1$
               out.write(newLine);
            }
            else
            {
               out.write(tabs + "<IncludeOptions />"); //$NON-NLS-1$
               out.write(newLine);
            }

         }
         catch(IOException e)
         {
         	throw new AbortOperationException(e);
         }      	  
      }
	}
	
   /**
   * Internal class used to hold a check-to-include option.
   */
   public static class IncludeOption
   {
   	/**
   	 * The name is both the XML tag of the option and its key in every option map.
   	 */
   	private String name = ""; //$NON-NLS-1$
   	private boolean setting = false;
   	private boolean flag = false;
   	
   	public String getName()
   	{
   		 return name;
   	}
   	
   	public boolean getSetting()
   	{
   		 return setting;
   	}
   	
   	public void setSetting(boolean setting)
   	{
   		 this.setting = setting;
   	}
   	
   	/**
   	 * setFlag and clearFlag only toggle the marker. getIncludeOptionsAsHashMap with copying does
   	 * not carry it, because it builds new options from name and setting alone.
   	 */
   	public void setFlag() {
  			this.flag = true;
  	}

  	public void clearFlag() {
  			this.flag = false;
  	}
  	
  	public boolean getFlag() {
       return this.flag;
  	}

   	/**
   	 * New options start with the flag cleared.
   	 */
   	public IncludeOption
   	(
   		String name,
   		boolean setting
   	)
   	{
   		this.name = name;
   		this.setting = setting;
   		this.flag = false;
   	}
   	
   	//Copy constructor
   	public IncludeOption
   	(
   		IncludeOption option
   	)
   	{
   		// Copies all three fields, flag included, so calling setSetting on the copy leaves the
   		// original untouched.
   		this.name = option.name;
   		this.setting = option.setting;
   		this.flag = option.flag;
   	}
   }
	
	/**
	 * Groups the instances of one category with the category-level include options. The vectors
	 * are stored by reference, so addInstance and clearInstances change the caller's vector, and a
	 * null instances vector makes them throw NullPointerException. The options may be null, which
	 * save treats as a request to write base class defaults.
	 */
	public static class TypeInstances
	{
		/**
		 * Holds the category tag, for example ClassDefinitions, not a base class.
		 */
		private String type = null;
		private Vector<Instance> instances = null;
		private Vector<IncludeOption> includeOptions = null;

	   public String getType() 
	   {
	   	return type;
	   }
	   
	   public Vector<Instance> getInstances()
	   {	      
	   	return instances;
	   }
	   
	   public void clearInstances()
	   {
	   	instances.clear();
	   }
	   
	   public void addInstance(Instance instance)
	   {
	      instances.add(instance);
	   }
	   
	   public Vector<IncludeOption> getIncludeOptions() 
	   {
	   	return includeOptions;
	   }
		  
		public TypeInstances(
		   String type,
		   Vector<IncludeOption> includeOptions,
		   Vector<Instance> instances
		   )
		 {  	
		 	this.type = type;
		 	this.includeOptions = includeOptions;
		 	this.instances = instances;
		 }
	}
	
	/**
	 * Collects one PEImportExportOptions section: three boolean flags, three identifying
	 * attributes and six lists of item names. Items arrive through addItem while a file is read
	 * and leave through getXML while one is saved, using the same category strings in both
	 * directions.
	 */
	public static class WorkflowInstance
	{
	    /**
	     * Class to hold constants for xml tags in XML
	     * Definition.
	     * 
	     */
	    final class XMLTag
	    {
		/**
		 * Tag and attribute names of the workflow XML, used by getXML when writing and by
		 * getWorkflowInstance when reading, so both directions use the same spelling.
		 */
		public static final String PEIMPORT = "PEImport"; //$NON-NLS-1$
		public static final String INCLUDEQUEUE = "includeQueue"; //$NON-NLS-1$
		public static final String INCLUDEROSTER = "includeRoster"; //$NON-NLS-1$
		public static final String INCLUDELOG = "includeLog"; //$NON-NLS-1$
		public static final String INCLUDEAPPLICATIONSPPACE = "includeApplicationSpace"; //$NON-NLS-1$
		public static final String PEIMPORTEXPORTOPTIONS = "PEImportExportOptions"; //$NON-NLS-1$
		public static final String INCLUDEREGIONPROPERTIES = "includeRegionProperties"; //$NON-NLS-1$
		public static final String INCLUDESSYTEMADMINISTRATION = "includeSystemAdministration"; //$NON-NLS-1$
		public static final String INCLUDEUSERINFO = "includeUserInfo"; //$NON-NLS-1$
		public static final String NAMESPACE = "http://fentanix.com/vw/api/configuration/importexport/schema/1.0"; //$NON-NLS-1$
		public static final String CONNECTIONPOINT = "connectionPoint"; //$NON-NLS-1$
		public static final String ISOLATEDREGION = "isolatedRegion"; //$NON-NLS-1$
		public static final String OBJECTSTORE = "objectStore"; //$NON-NLS-1$
		public static final String TRUE = "true"; //$NON-NLS-1$
		public static final String FALSE = "false"; //$NON-NLS-1$
		public static final String CONFLICTRESOLVE = "conflictResolve"; //$NON-NLS-1$
		public static final String MERGE = "merge"; //$NON-NLS-1$
	    }
	    
	    /**
	     * Item kinds accepted by addItem: the first six name lists, the last three set flags;
	     * getXMLItem accepts only the six list kinds.
	     */
	    public final class WORKFLOWCATEGORY
	    {
		public static final String WORKQUEUE = "WorkQueue"; //$NON-NLS-1$
		public static final String COMPONENTQUEUE = "ComponentQueue"; //$NON-NLS-1$
		public static final String USERQUEUE = "UserQueue"; //$NON-NLS-1$
		public static final String ROSTER = "Roster"; //$NON-NLS-1$
		public static final String EVENTLOG = "EventLog"; //$NON-NLS-1$
		public static final String APPLICATIONSPACE = "ApplicationSpace"; //$NON-NLS-1$
		public static final String INCLUDESYSTEMADMINISTRATION = "IncludeSystemAdministration"; //$NON-NLS-1$
		public static final String INCLUDEUSERINFORMATION = "IncludeUserInformation"; //$NON-NLS-1$
		public static final String INCLUDEREGIONPROPERTIES = "IncludeRegionProperties"; //$NON-NLS-1$
	    }
	    
	    /**
	     * For example getTabs(3) returns three tab characters; zero or a negative count gives the
	     * empty string.
	     */
	    public static String getTabs(int numTabs)
	    {
	            String tabs = ""; //$NON-NLS-1$
		    for (int i=0; i<numTabs; i++)
		    {
		    	tabs = tabs + "\t"; //$NON-NLS-1$
		    }	    	
		    
		    return tabs;
	    }
	    
		/**
		 * The connection point is the key getWorkflowInstances groups sections by.
		 */
		private String connectionPoint = ""; //$NON-NLS-1$
		private String isolatedRegion = ""; //$NON-NLS-1$
		private String objectStore = ""; //$NON-NLS-1$
		private boolean includeSystemAdministration = false;
		private boolean includeUserInfo = false;
		private boolean includeRegionProperties = false;
		/**
		 * Names are kept in arrival order, duplicates included, and getXMLItem writes them in that
		 * order.
		 */
		private Vector<String> workQueues = new Vector<String>();
		private Vector<String> componentQueues = new Vector<String>();
		private Vector<String> userQueues = new Vector<String>();
		private Vector<String> rosters = new Vector<String>();
		private Vector<String> eventLogs = new Vector<String>();
		private Vector<String> applicationSpaces = new Vector<String>();
		
		/**
		 * The three flags start false; getWorkflowInstance sets them afterwards from the element's
		 * attributes.
		 */
		public WorkflowInstance(String connectionPoint, String isolatedRegion, String objectStore)
		{
			this.connectionPoint = connectionPoint;
			this.isolatedRegion = isolatedRegion;
			this.objectStore = objectStore;
		}

		public boolean getIncludeSystemAdministration() 
		{
			return this.includeSystemAdministration;
		}
		
		public boolean getIncludeUserInfo() 
		{
			return this.includeUserInfo;
		}
		
		public boolean getIncludeRegionProperties() 
		{
			return this.includeRegionProperties;
		}
		
		/**
		 * These getters return the live vectors, not copies, so changes through them show up in
		 * getXML.
		 */
		public Vector<String> getWorkQueues() 
		{
			return this.workQueues;
		}

		public Vector<String> getComponentQueues() 
		{
			return this.componentQueues;
		}
		
		public Vector<String> getUserQueues() 
		{
			return this.userQueues;
		}
		public Vector<String> getRosters() 
		{
			return this.rosters;
		}

		public Vector<String> getEventLogs() 
		{
			return this.eventLogs;
		}

		public Vector<String> getApplicationSpaces() 
		{
			return this.applicationSpaces;
		}
		
		public String getConnectionPoint()
		{
			return this.connectionPoint;
		}
		
		public String getIsolatedRegion()
		{
			return this.isolatedRegion;
		}
		
		public String getObjectStore()
		{
			return this.objectStore;
		}

		/**
		 * The private adders are reached only through addItem.
		 */
		private void addWorkQueue(String queue)
		{
			this.workQueues.add(queue);
		}
		
		private void addComponentQueue(String queue)
		{
			this.componentQueues.add(queue);
		}

		private void addUserQueue(String queue)
		{
			this.userQueues.add(queue);
		}
		
		private void addRoster(String roster)
		{
			this.rosters.add(roster);
		}
		
		private void addEventLog(String eventLog)
		{
			this.eventLogs.add(eventLog);
		}
		
		private void addApplicationSpace(String appSpace)
		{
			this.applicationSpaces.add(appSpace);
		}
		
		/**
		 * The setters without a parameter only switch a flag on, for addItem; the boolean setters
		 * set it outright, for the reader copying attribute values.
		 */
		private void setIncludeRegionProperties(boolean bVal)
		{
			this.includeRegionProperties = bVal;
		}
		
		private void setIncludeRegionProperties()
		{
			this.includeRegionProperties = true;
		}

		private void setIncludeSystemAdministration()
		{
			this.includeSystemAdministration = true;
		}

		private void setIncludeSystemAdministration(boolean bVal)
		{
			this.includeSystemAdministration = bVal;
		}

		private void setIncludeUserInfo()
		{
			this.includeUserInfo = true;
		}
		
		private void setIncludeUserInfo(boolean bVal)
		{
			this.includeUserInfo = bVal;
		}
		
		/**
		 * Dispatches on type: the three Include kinds switch a flag on and ignore name, the six
		 * list kinds append name, and anything else, null or the empty string included, aborts.
		 * For example addItem("Roster", "R1") appends R1 to rosters.
		 */
		public void addItem(String type, String name) throws AbortOperationException
		{
			if (WORKFLOWCATEGORY.INCLUDEREGIONPROPERTIES.equals(type))
			{
			    setIncludeRegionProperties();
			}
			else
			    if (WORKFLOWCATEGORY.INCLUDEUSERINFORMATION.equals(type))
			{
			    setIncludeUserInfo();
			}
			else
			    if (WORKFLOWCATEGORY.INCLUDESYSTEMADMINISTRATION.equals(type))
			{
			    setIncludeSystemAdministration();
			}
			else
			    if (WORKFLOWCATEGORY.WORKQUEUE.equals(type))
			{
			    addWorkQueue(name);
			}
			else
			    if (WORKFLOWCATEGORY.COMPONENTQUEUE.equals(type))
			{
			    addComponentQueue(name);
			}
			else
			    if (WORKFLOWCATEGORY.USERQUEUE.equals(type))
			{
			    addUserQueue(name);
			}
			else
			    if (WORKFLOWCATEGORY.ROSTER.equals(type))
			{
			    addRoster(name);
			}
			else
			    if (WORKFLOWCATEGORY.EVENTLOG.equals(type))
			{
			    addEventLog(name);
			}
			else
			    if (WORKFLOWCATEGORY.APPLICATIONSPACE.equals(type))
			{
			    addApplicationSpace(name);
			}
			else
			{
			    //No match, give an exception
			    String msg = "Workflow item type not valid: " + type; //$NON-NLS-1$
			    throw new AbortOperationException(msg);
			}
		}
		
		/**
		 * Writes the header, a fixed PEImport element, the six lists in a fixed order and the
		 * footer, with children one tab deeper than the wrapper. The three flags travel only as
		 * header attributes, never as child items.
		 */
		public String getXML(int numTabsForMainTag) throws AbortOperationException
		{
		    StringBuffer sbXML = new StringBuffer();
		    sbXML.append(getXMLHeader(numTabsForMainTag));
		    sbXML.append(getXMLPEImportConflictResolve(numTabsForMainTag+1));
		    sbXML.append(getXMLItem(WORKFLOWCATEGORY.WORKQUEUE, numTabsForMainTag+1));
		    sbXML.append(getXMLItem(WORKFLOWCATEGORY.COMPONENTQUEUE, numTabsForMainTag+1));
		    sbXML.append(getXMLItem(WORKFLOWCATEGORY.USERQUEUE, numTabsForMainTag+1));
		    sbXML.append(getXMLItem(WORKFLOWCATEGORY.ROSTER, numTabsForMainTag+1));
		    sbXML.append(getXMLItem(WORKFLOWCATEGORY.EVENTLOG, numTabsForMainTag+1));
		    sbXML.append(getXMLItem(WORKFLOWCATEGORY.APPLICATIONSPACE, numTabsForMainTag+1));
		    sbXML.append(getXMLFooter(numTabsForMainTag));
		    
		    return sbXML.toString();
		}
		
		/**
		 * The conflict mode is always merge; getWorkflowInstance skips this element when reading.
		 */
		private String getXMLPEImportConflictResolve(int numTabsForMainTag)
		{
		    String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		    String tabs = getTabs(numTabsForMainTag);
		    //<PEImport conflictResolve="merge"/>

		    StringBuffer sb = new StringBuffer();
		    sb.append(tabs);
		    sb.append("<"); //$NON-NLS-1$
		    sb.append(XMLTag.PEIMPORT + " "); //$NON-NLS-1$
		    sb.append(XMLTag.CONFLICTRESOLVE + "=\"" + XMLTag.MERGE + "\"");  //$NON-NLS-1$//$NON-NLS-2$
		    sb.append("/>" + newLine); //$NON-NLS-1$
		    
		    return sb.toString();
		}
		
		/**
		 * Booleans are written as true or false, which Boolean.parseBoolean in getBooleanAttribute
		 * reads back.
		 */
		private String getXMLHeader(int numTabsForMainTag)
		{
			// <PEImportExportOptions
       		// includeRegionProperties="true"
       		// includeSystemAdministration="true" ... >
		    String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		    String tabs = getTabs(numTabsForMainTag);
		    
		    StringBuffer sbHeader = new StringBuffer();
		    sbHeader.append(tabs);
		    sbHeader.append("<"); //$NON-NLS-1$
		    sbHeader.append(XMLTag.PEIMPORTEXPORTOPTIONS + " "); //$NON-NLS-1$
		    sbHeader.append(XMLTag.INCLUDEREGIONPROPERTIES + 
		    	"=\"" + (includeRegionProperties ? XMLTag.TRUE : XMLTag.FALSE) + "\" "); //$NON-NLS-1$ //$NON-NLS-2$
		    sbHeader.append(XMLTag.INCLUDESSYTEMADMINISTRATION + 
		    	"=\"" + (includeSystemAdministration ? XMLTag.TRUE : XMLTag.FALSE) + "\" "); //$NON-NLS-1$ //$NON-NLS-2$
		    sbHeader.append(XMLTag.INCLUDEUSERINFO + 
		    	"=\"" + (includeUserInfo? XMLTag.TRUE : XMLTag.FALSE) + "\" "); //$NON-NLS-1$ //$NON-NLS-2$
		    // These three attributes are what getWorkflowInstance reads back to rebuild the
		    // section, and the connection point also becomes its grouping key.
		    sbHeader.append(XMLTag.CONNECTIONPOINT + "=\"" + connectionPoint + "\" "); //$NON-NLS-1$ //$NON-NLS-2$
		    sbHeader.append(XMLTag.ISOLATEDREGION + "=\"" + isolatedRegion + "\" "); //$NON-NLS-1$
		    sbHeader.append(XMLTag.OBJECTSTORE + "=\"" + objectStore + "\""); //$NON-NLS-1$ //$NON-NLS-2$

		    sbHeader.append(">" + newLine); //$NON-NLS-1$
	        
		    return sbHeader.toString();
		}
		
		private String getXMLFooter(int numTabsForMainTag)
		{
		    String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		    String tabs = getTabs(numTabsForMainTag);

		    return tabs + "</" + XMLTag.PEIMPORTEXPORTOPTIONS + ">" + newLine; //$NON-NLS-1$ //$NON-NLS-2$
		}

		/**
		 * Picks the list and tag for type. The three queue kinds share includeQueue and need a
		 * type attribute so getWorkflowInstance can tell them apart, while rosters, logs and
		 * application spaces each have their own tag. The flag kinds abort here, and an empty list
		 * yields the empty string.
		 */
		private String getXMLItem(String type, int numTabsForMainTag) throws AbortOperationException
		{
		    String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		    String tabs = getTabs(numTabsForMainTag);
		    boolean addTypeAttribute = false;
		    
		    StringBuilder sb = new StringBuilder();
		    String tag = ""; //$NON-NLS-1$
		    Vector<String> list = null;
		    if (WORKFLOWCATEGORY.WORKQUEUE.equals(type))
		    {
			list = this.workQueues;
			tag = XMLTag.INCLUDEQUEUE;
			addTypeAttribute = true;
		    }
		    else
			if (WORKFLOWCATEGORY.COMPONENTQUEUE.equals(type))
		    {
			list = this.componentQueues;
			tag = XMLTag.INCLUDEQUEUE;
			addTypeAttribute = true;
		    }
		    else
			if (WORKFLOWCATEGORY.USERQUEUE.equals(type))
		    {
			list = this.userQueues;
			tag = XMLTag.INCLUDEQUEUE;
			addTypeAttribute = true;
		    }		    
		    else
			if (WORKFLOWCATEGORY.ROSTER.equals(type))
		    {
			list = this.rosters;
			tag = XMLTag.INCLUDEROSTER;
		    }
		    else
			if (WORKFLOWCATEGORY.EVENTLOG.equals(type))
		    {
			list = this.eventLogs;
			tag = XMLTag.INCLUDELOG;
		    }		    
		    else
			if (WORKFLOWCATEGORY.APPLICATIONSPACE.equals(type))
		    {
			list = this.applicationSpaces;
			tag = XMLTag.INCLUDEAPPLICATIONSPPACE;
		    }		    
		    else
		    {
			//No match, give an exception
			    String msg = "Workflow item type not valid: " + type; //$NON-NLS-1$
			    throw new AbortOperationException(msg);
		    }

		    Iterator<String> itList = list.iterator();
		    while (itList.hasNext())
		    {
			String name = itList.next();
			if (addTypeAttribute)
			{
			    //e.g. <includeQueue name="Public Inbasket" type="UserQueue"/> 
			    sb.append(tabs + "<" + tag + " " + "name=\"" + name + "\" type=\"" + type + "\"/>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
			else
			{
			    //e.g. <includeRoster name="VWCloneUserRoster"/> 
			    sb.append(tabs + "<" + tag + " " + "name=\"" + name + "\"/>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		    }
		    
		    return sb.toString();
		}
	}
	
	/**
	 * One exported object with its own include options. As the seven-argument constructor assigns
	 * them, baseType holds the category and type holds the base class. oiid is set when a caller
	 * passes it or when an Others element is read.
	 */
	public static class Instance
	{	
		private String type = "";                                 //$NON-NLS-1$
		private String objectStore = "";                          //$NON-NLS-1$
		private String name = "";                                 //$NON-NLS-1$
		private String id = "";                                   //$NON-NLS-1$
		private String oiid = null;
		
		/**
		 * Null only when the base class has no defaults and no list was supplied, or when a read
		 * instance had no IncludeOptions element.
		 */
		private Vector<IncludeOption> includeOptions = null;
      private String baseType = "";                             //$NON-NLS-1$
      
      /**
       * @return the baseType
       */
      public String getBaseType() {
			return baseType;
		}
		
	   public String getType() 
	   {
	   	return type;
	   }
	
	   public String getObjectStore() 
	   {
	   	return objectStore;
	   }
	   
	   public String getName() 
	   {
	   	return name;
	   }
	   
	   public String getId() 
	   {
	   	return id;
	   }
	   
	   public String getOIID() 
	   {
	   	return oiid;
	   }
	   
	   public Vector<IncludeOption> getIncludeOptions() 
	   {
	   	return includeOptions;
	   }   
	   
	   /**
	    * The map values are this instance's own option objects, so setSetting through the map
	    * changes what save writes.
	    */
	   public HashMap<String,IncludeOption> getIncludeOptionsAsHashMap()
	   {
	      return getIncludeOptionsAsHashMap(includeOptions, false);
	   }
	       
	   /**
	    * Keys are option names, and with duplicate names the last option wins. With bCreateCopy
	    * the values are fresh options built from name and setting, so the flag is not carried
	    * over. Null or empty input gives an empty map.
	    */
	   public static HashMap<String,IncludeOption> getIncludeOptionsAsHashMap
	   (Vector<IncludeOption> includeOptions, boolean bCreateCopy)
	   {
	      HashMap<String,IncludeOption> map =
	              new HashMap<String,IncludeOption>();
	      if (includeOptions==null || includeOptions.isEmpty())
	      {
	      	return map;
	      }
	
	      Iterator<IncludeOption> itIncludeOption =
	              includeOptions.iterator();
	      while (itIncludeOption.hasNext())
	      {
	         IncludeOption includeOption = itIncludeOption.next();
	         String name = includeOption.getName();
	         boolean val = includeOption.getSetting();
	         if (bCreateCopy) {
	             //Create brand new instance, as in HashMap this can get modified.
	             map.put(name, new IncludeOption(name, val));
	         } else {
	             //Use the same instance here.
	             map.put(name, includeOption);
	         }
	      }
	      return map;
	   }

	/**
	 * Completes an option list against the base class defaults and returns true when at least one
	 * option was added. It returns false and changes nothing for an unknown base class or one with
	 * empty defaults, such as MarkingSet.
	 */
	public boolean addMissingOptions() {
    	boolean retval = false;
    	//Step 1 get list of complete options from default values
    	Vector<IncludeOption> defaultOptions = defaultIncludeOptions.get(getType());
    	if (defaultOptions != null) {
		    //Step 2  get HashMap of missing options from above list
		    HashMap<String,IncludeOption> optionsMap = getIncludeOptionsAsHashMap(defaultOptions, true);
		
		    //Step 3 remove keys for options that are in this instance
		    boolean isAll  = true;
		    // isAll stays true only if every present option is on, and isNone only if every one is
		    // off. Options unknown to the defaults still count here, though they are not removed
		    // from the map. With an empty present list both stay true and isDifferFromDefault
		    // stays false.
		    boolean isNone = true;
		    boolean isDifferFromDefault  = false;
		    for (IncludeOption opt : this.includeOptions) {
		    	String key = opt.getName();
		    	boolean setting = opt.getSetting();
		    	if (optionsMap.containsKey(key)) {
		    		IncludeOption defaultOption = optionsMap.remove(key);
		    		// Any present option whose setting differs from its default marks the list as
		    		// edited by the user.
		    		if (defaultOption.getSetting() != setting) {
		    			// A user defined setting.
		    			isDifferFromDefault = true;
		    		}
		    	}
		    	// Keep track if options are all set to true of false
		    	if (setting) {
		    		isNone = false;
		    	} else {
		    		isAll = false;
		    	}
		    }
		    
		    //Step 4 add the remaining options with the appropriate settings depending on isNone and isAll values
		    for (IncludeOption opt : optionsMap.values()) {
				// retval turns true as soon as any default option is missing from the list.
				retval = true;
		    	// If options are user defined, adapt them.
		    	if (isDifferFromDefault) {
		    		// Missing options follow the user's pattern only when the list was edited and
		    		// uniform. For example, a Folder list holding just IncludeMarkingSets=1
		    		// differs from the default 0 and is all on, so the other twenty-four options
		    		// are added as on. A mixed edited list, or one matching the defaults, gets
		    		// plain default values.
		    		if (isNone) {
		    			opt.setSetting(false);
		    		} else if (isAll) {
		    			opt.setSetting(true);
		    		}
		    	}
		    	// The added options are the map's fresh copies, so the defaults stay unchanged.
		    	// They are appended in HashMap order, after the options already in the list.
		    	this.includeOptions.add(opt);
		    }
    	}
    	
    	return retval;
    }
	   
	  /**
	   * Create an Instance object with a copy of the default include options.
	   * 
	   * @param category    The category this instance is part of (e.g. "ClassDefinitions").
	   * @param baseClass   The Base Type of the object (e.g. "ClassDefinition").
	   * @param objectStore The object store where the object lives.  May be null for "Other" if base type exists in primary object store.
	   * @param name        The name of the object.
	   * @param id          The id of the object.
	   * @param oiid        The oiid of the object.
	   */
	  public Instance(
		   String category,
		   String baseClass,
		   String objectStore,
		   String name,
		   String id,
		   String oiid
	   ) {
		  // Chains to the seven-argument constructor with null, so addMissingOptions is skipped,
		  // then replaces the list with a full copy of the base class defaults; that copy is null
		  // for a base class without defaults.
		  this(category,baseClass,objectStore,name,id,oiid,null);
		  this.includeOptions = getCopyOfDefaultIncludeOptions(this.type);
	  }

	  public Instance(
		   String category,
		   String baseClass,
		   String objectStore,
		   String name,
		   String id,
		   String oiid,
		   Vector<IncludeOption> includeOptions
	   )
	   {
		  // The category goes to baseType and the base class to type, and defaults are looked up
		  // by type.
		  this.baseType = category;
		   this.type = baseClass;
		   this.objectStore = objectStore;
		   this.name = name;
		   this.id = id;
		   //OIID is used to find objectReference
		   this.oiid = oiid;
		  
		  this.includeOptions = includeOptions;
		  // Only a supplied list is completed; a null list stays null here.
		  if (includeOptions!=null) {
			  addMissingOptions();
		  }
	   }
	}
	
	/**
	* Get the text from a start node, and advance to the end node.
	*/
	public static String getText(XMLStreamReader xmlReader)
		throws XMLStreamException
	{
		// Called with the reader on a start tag; it reads events up to the end tag and leaves the
		// reader there, so the caller's loop never sees that tag. Text split across several
		// CHARACTERS events is joined before trimming, so "<Name> Folder A </Name>" gives "Folder
		// A". An empty element gives the empty string, and a child element or comment before the
		// end tag raises XMLStreamException.
		String name = "";                             //$NON-NLS-1$
		//Get the text from the Start node
		int parseEvent = xmlReader.next();
		//Accumulate the text until the end node
		while (parseEvent == XMLStreamConstants.CHARACTERS)
		{
			//Accumulate the text
			name = name + xmlReader.getText();
			//Advance the parser
			parseEvent = xmlReader.next();
		}
		
		if (parseEvent != XMLStreamConstants.END_ELEMENT)
		{
			throw new XMLStreamException(Messages.ExportManifestParser_282);
		}
		
		//Normalize whitespaces
		name = name.trim();
		
		return name;
	}
	
	/**
	 * Entered on a category start tag, it returns once the matching end tag is read. Every child
	 * start tag is handed to getIncludeOptions or getInstance, and both consume their own end tag,
	 * so the next end tag this loop sees closes the category. Text and other events are ignored.
	 */
	public static TypeInstances getType(XMLStreamReader xmlReader)
		throws XMLStreamException
	{
		Vector<Instance> instances = new Vector<Instance>();
		Vector<IncludeOption> includeOptions = null;
		//Get the TAG for the top level element of this Category (e.g. MarkingSets)
		String baseType = xmlReader.getLocalName();
		String currentNode = ""; //$NON-NLS-1$
		while (!baseType.equals(currentNode))
		{
			int parseEvent = xmlReader.next();
			switch(parseEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
					currentNode = xmlReader.getLocalName();
					if ("IncludeOptions".equals(currentNode)) //$NON-NLS-1$
					{
						includeOptions = getIncludeOptions(xmlReader);
					}
					else
					{
						// Any child other than IncludeOptions is treated as an instance whose tag
						// names its base class.
						Instance instance = getInstance(baseType, xmlReader);
						instances.add(instance);
					}
					break;
				
				case XMLStreamConstants.END_ELEMENT:
					currentNode = xmlReader.getLocalName();
					break;
			}
		}
		
		// The options stay null when the category had no IncludeOptions element; save then falls
		// back to the base class defaults.
		TypeInstances objType = new TypeInstances(
		   baseType, //This is the XML <TAG> for this category level (e.g. MarkingSets)
		   includeOptions,
		   instances);
		
		return objType;
	}
	
	/**
	 * Entered on an instance start tag, it stops after that element's end tag. Name and Id are
	 * read through getText and IncludeOptions through getIncludeOptions; any other child is
	 * stepped through without being handed off.
	 */
	public static Instance getInstance(String baseType, XMLStreamReader xmlReader)
		throws XMLStreamException
	{
		String type = xmlReader.getLocalName();
		String os = null;
		// The object store is the first attribute by position, whatever its name; with no
		// attributes it stays null.
		int numAttributes = xmlReader.getAttributeCount();
		if (numAttributes > 0) {
			os = xmlReader.getAttributeValue(0);
		}
		String name = null;
		String id = null;
		String oiid = null;
		String currentNode = ""; //$NON-NLS-1$
		Vector<IncludeOption> includeOptions = null;
		while (!type.equals(currentNode))
		{
			int parseEvent = xmlReader.next();
			switch(parseEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
					currentNode = xmlReader.getLocalName();
					if ("Name".equals(currentNode)) //$NON-NLS-1$
					{
						name = getText(xmlReader);
					}
					else if ("Id".equals(currentNode)) //$NON-NLS-1$
					{
						id = getText(xmlReader);
					}
					else if ("IncludeOptions".equals(currentNode)) //$NON-NLS-1$
					{
						includeOptions = getIncludeOptions(xmlReader);
					}
					break;
				
				case XMLStreamConstants.END_ELEMENT:
					currentNode = xmlReader.getLocalName();
					break;
			}
		}
		// For Others, the Id holds the OIID; derive the id and object store from it.
		if (baseType.equals("Others")) { //$NON-NLS-1$
			oiid = id;
				if (oiid.startsWith("fnce:?objectId=")) { //$NON-NLS-1$
					// The id is the text between the first = and the first &, wrapped in braces,
					// and a missing store comes from the text after the last =. For example
					// fnce:?objectId=A&classId=B&objectStore=C gives the id {A} and, without an
					// objectStore attribute, the store {C}. With another prefix the OIID text
					// stays as the id.
					id = "{" + oiid.substring(oiid.indexOf('=')+1,oiid.indexOf('&')) + "}"; //$NON-NLS-1$ //$NON-NLS-2$
					if (os == null || os.isEmpty()) {
						os = "{" + oiid.substring(oiid.lastIndexOf('=')+1) + "}";                            //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
		}
		// This uses the seven-argument constructor, so a read options list is completed by
		// addMissingOptions, while an instance without IncludeOptions keeps null options.
		Instance instance = new Instance(
		      baseType,
			  type, //This is the XML <TAG> for the class below this category (e.g. PropertyTemplate)
			  os,
			  name,
			  id,
			  oiid,
			  includeOptions);
		
		return instance;
	}

	/**
	 * Entered on the IncludeOptions start tag, it turns every child into one option, in document
	 * order. A self-closing <IncludeOptions /> gives an empty vector, because the next event is
	 * its own end tag.
	 */
	public static Vector<IncludeOption> getIncludeOptions(XMLStreamReader xmlReader)
		throws XMLStreamException
	{
		Vector<IncludeOption> includeOptions = new Vector<IncludeOption>();
		String startNode = xmlReader.getLocalName();
		String currentNode = ""; //$NON-NLS-1$
		while (!startNode.equals(currentNode))
		{
			int parsingEvent = xmlReader.next();
			switch(parsingEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
					currentNode = xmlReader.getLocalName();
					// getIncludeOption consumes the child's end tag, so the next end tag seen here
					// closes the list.
					IncludeOption option = getIncludeOption(xmlReader);
					includeOptions.add(option);
					break;
				
				case XMLStreamConstants.END_ELEMENT:
					currentNode = xmlReader.getLocalName();
					break;
			}
		}
		
		return includeOptions;
	}
	
	public static IncludeOption getIncludeOption(XMLStreamReader xmlReader)
		throws XMLStreamException
	{
		IncludeOption includeOption = null;
		//Get the name based on the Local TAG of the start node
		String includeOptionName = xmlReader.getLocalName();
		//Get the text from Start node to End node
		String setting = getText(xmlReader);
		// Only the exact text 1 means on; 0, true, an empty element or any other text reads as
		// off. The name comes from the tag, so <IncludeDocs>1</IncludeDocs> gives IncludeDocs
		// switched on.
		boolean includeOptionSetting = "1".equals(setting);  //$NON-NLS-1$
		includeOption = new IncludeOption(includeOptionName, includeOptionSetting);
		
		return includeOption;
	}

	/**
	 * Returns the default, or false when the default is null, if the attribute is absent.
	 * Otherwise it uses Boolean.parseBoolean, so only true in any letter case means on and any
	 * other text means off. The null namespace argument matches the attribute by local name alone.
	 */
	private static boolean getBooleanAttribute(XMLStreamReader xmlReader,
		 String attributeName, Boolean defaultValue)
	 {
		 boolean bVal = defaultValue!=null ? defaultValue.booleanValue() : false;
		 String sVal = xmlReader.getAttributeValue(null,attributeName);
		 if (sVal != null)
         {
            bVal = Boolean.parseBoolean(sVal);
		 }
		 return bVal;
   }
 
   /**
    * Entered on a PEImportExportOptions start tag, it reads the attributes first and then each
    * child item up to the matching end tag. includeQueue takes its kind from the type attribute
    * and the other tags map to fixed kinds. Each item goes to addItem with its name attribute, so
    * an unknown tag, or a queue without a valid type, aborts. For example <includeQueue name="Q"
    * type="UserQueue"/> adds Q to the user queues.
    */
   public static WorkflowInstance getWorkflowInstance(XMLStreamReader xmlReader)
	 	throws XMLStreamException, AbortOperationException
   {
		//Get the TAG for the top level element of this Category (e.g. PEImportExportOptions)
		String baseType = xmlReader.getLocalName();
		String currentNode = ""; //$NON-NLS-1$

		// Main tag
		boolean includeRegionProperties  = getBooleanAttribute(xmlReader,WorkflowInstance.XMLTag.INCLUDEREGIONPROPERTIES,false);
		boolean includeSystemAdministration  = getBooleanAttribute(xmlReader,WorkflowInstance.XMLTag.INCLUDESSYTEMADMINISTRATION,false);
		boolean includeUserInfo  = getBooleanAttribute(xmlReader,WorkflowInstance.XMLTag.INCLUDEUSERINFO,false);
		String connectionPointName = xmlReader.getAttributeValue(null, WorkflowInstance.XMLTag.CONNECTIONPOINT);
		String isolatedRegion = xmlReader.getAttributeValue(null, WorkflowInstance.XMLTag.ISOLATEDREGION);
		String objectStore = xmlReader.getAttributeValue(null, WorkflowInstance.XMLTag.OBJECTSTORE);
		WorkflowInstance wflInstance = new WorkflowInstance(connectionPointName, isolatedRegion, objectStore);
		
		//Set the data we got
		wflInstance.setIncludeSystemAdministration(includeSystemAdministration);
		// The boolean setters overwrite the false defaults with the attribute values.
		wflInstance.setIncludeUserInfo(includeUserInfo);
		wflInstance.setIncludeRegionProperties(includeRegionProperties);
		
 		// Items are self-closing, so their end tags set currentNode to the item name and the loop
 		// runs on until the wrapper's end tag.
 		while (!baseType.equals(currentNode))
		{
			int parseEvent = xmlReader.next();
			switch(parseEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
					currentNode = xmlReader.getLocalName();
					if (!WorkflowInstance.XMLTag.PEIMPORT.equals(currentNode))
					{
					    //Ignore PEImport tag-pair, otherwise process the item
					    String name = xmlReader.getAttributeValue(null, "name"); //$NON-NLS-1$
					    String workflowCategory  = ""; //$NON-NLS-1$
					    if (WorkflowInstance.XMLTag.INCLUDEQUEUE.equals(currentNode))
					    {
						workflowCategory = xmlReader.getAttributeValue(null, "type"); //$NON-NLS-1$
					    }
					    else
						if (WorkflowInstance.XMLTag.INCLUDEROSTER.equals(currentNode))
					    {
						workflowCategory = WorkflowInstance.WORKFLOWCATEGORY.ROSTER;
					    }
					    else
						if (WorkflowInstance.XMLTag.INCLUDELOG.equals(currentNode))
					    {
						workflowCategory = WorkflowInstance.WORKFLOWCATEGORY.EVENTLOG;
					    }
					    else
						if (WorkflowInstance.XMLTag.INCLUDEAPPLICATIONSPPACE.equals(currentNode))
					    {
						workflowCategory = WorkflowInstance.WORKFLOWCATEGORY.APPLICATIONSPACE;
					    }
					    wflInstance.addItem(workflowCategory, name);
					}
					break;
				
				case XMLStreamConstants.END_ELEMENT:
					currentNode = xmlReader.getLocalName();
					break;
			}
		}
 		
 		return wflInstance;
   }
   
   /**
    * Entered on the Workflows start tag, it collects every PEImportExportOptions child, grouped by
    * connection point, with a new vector per key. Sections sharing a connection point share one
    * vector, in document order, and a missing attribute groups under the null key. Other children
    * are passed over.
    */
   public static HashMap<String,Vector<WorkflowInstance>> getWorkflowInstances(XMLStreamReader xmlReader)
	 	throws XMLStreamException, AbortOperationException
   {
		HashMap<String,Vector<WorkflowInstance>> instances = new HashMap<String,Vector<WorkflowInstance>>();
		String baseType = xmlReader.getLocalName();
		String currentNode = ""; //$NON-NLS-1$
		while (!baseType.equals(currentNode))
		{
			int parseEvent = xmlReader.next();
			switch(parseEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
					currentNode = xmlReader.getLocalName();
					if (WorkflowInstance.XMLTag.PEIMPORTEXPORTOPTIONS.equals(currentNode))
					{
						WorkflowInstance wflInstance = getWorkflowInstance(xmlReader);
						String connectionPoint = wflInstance.getConnectionPoint();
						if (!instances.containsKey(connectionPoint))
						{
							instances.put(connectionPoint, new Vector<WorkflowInstance>());
						}
						Vector<WorkflowInstance> listInstances =
							  instances.get(connectionPoint);
						listInstances.add(wflInstance);
					}
					break;
				
				case XMLStreamConstants.END_ELEMENT:
					currentNode = xmlReader.getLocalName();
					break;
			}
		}
		
		return instances;
   }
   
	/**
	 * Opens the file, walks the top-level events and hands each recognised child of the root to
	 * its reader. Each reader consumes its whole subtree, so only direct children of SavedManifest
	 * reach this switch. Categories are kept in file order.
	 */
	public static ExportManifest getExportManifest(String file)
		throws XMLStreamException, FileNotFoundException, AbortOperationException
	{
		Vector<TypeInstances> types = new Vector<TypeInstances>();
		HashMap<String,Vector<WorkflowInstance>> wflInstances = null;
		
		FileInputStream inputStream = new FileInputStream(file);
		try
		{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD support and external entity resolution are turned off on the factory before the
		// reader is created, since the properties apply only to readers made afterwards.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD,false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,false);
		XMLStreamReader xmlReader = factory.createXMLStreamReader(inputStream);

		String startText = ""; //$NON-NLS-1$
		String primaryObjectStore = ""; //$NON-NLS-1$
		String emVersion = ""; //$NON-NLS-1$
		boolean stop = false;
		while (xmlReader.hasNext() && !stop)
		{
			int parsingEvent = xmlReader.next();
			switch(parsingEvent)
			{
				case XMLStreamConstants.START_ELEMENT:
					startText = xmlReader.getLocalName();
					//Process the Manifest data
					if (startText.equals("SavedManifest")) //$NON-NLS-1$
					{
						// A missing primaryObjectStore or EMVersion attribute becomes the empty
						// string, so neither value in the manifest is null on this path.
						primaryObjectStore = xmlReader.getAttributeValue(null, "primaryObjectStore"); //$NON-NLS-1$
						emVersion = xmlReader.getAttributeValue(null, "EMVersion"); //$NON-NLS-1$
						if (primaryObjectStore == null) {primaryObjectStore = "";}  //$NON-NLS-1$
						if (emVersion==null) {emVersion = "";}  //$NON-NLS-1$
					}
					//Process the ObjectType TAG
					else if (typeList.contains(startText))
					{
						TypeInstances type = getType(xmlReader);
						types.add(type);
					}
					// Process the WF tag
                    else if (startText.equals("Workflows"))  //$NON-NLS-1$
                    {
						wflInstances = getWorkflowInstances(xmlReader);
                    }
                    else
                    {
                       // Any other element, an unknown category included, ends the read with an
                       // XMLStreamException that carries no message.
                       throw new XMLStreamException();
                    }
					break;

				default:
					break;
			}
		}

		// Built with the four-argument constructor, so workflows go into wflInstances,
		// typeInstancesMap stays unset and no starter categories are added.
		ExportManifest exportManifest =new ExportManifest(
		   primaryObjectStore,
		   emVersion,
		   types,
		   wflInstances);

		// The reader is closed only on the success path; the finally block passes the input stream
		// to Util.closeQuietly either way.
		xmlReader.close();
		return exportManifest;
		}
		finally
		{
			Util.closeQuietly(inputStream);
		}
	}
	
	
	/**
	 * Get the number of PEItems to be exported based on the ExportManifest.txt file
	 * 
	 * Does the following to determine the number of PEItems to be exported based on
	 * an ExportManifest.txt file:
	 * 
	 *  <ol><li>Reads the ExportManifestParser file into memory</li>
	 *  <li>Sets the boolean includes based on the available ExportManifestParser.txt
	 *      Manifest settings.</li>
	 *  <li>Looks at each of the different categories and counts the number of PEItems.</li></ol>
	 * 
	 * @param exportManifestFilePath  The full path to the ExportManifest.txt file
	 * @return The number of PEItems in the manifest.
	 * @throws AbortOperationException
	 */
	public static int getNumberOfPEItemsInManifest(String exportManifestFilePath)
		throws AbortOperationException
	{
		// Counts workflow items only: each true flag adds one and each name in the six lists adds
		// one, while type instances are not counted. For example, a section with includeUserInfo
		// on, two work queues and one roster adds 1 + 2 + 1 = 4. A manifest without Workflows
		// gives 0.
		int numPEItems = 0;
		
		ExportManifest expManifest = null;
		try {
			// FileNotFoundException and XMLStreamException are rewrapped with the path, while an
			// AbortOperationException from workflow parsing passes through unchanged.
			expManifest = getExportManifest(exportManifestFilePath);
		} catch (FileNotFoundException e) {
			throw new AbortOperationException("File Not Found: " + exportManifestFilePath, e);	 //$NON-NLS-1$
		} catch (XMLStreamException e) {
			throw new AbortOperationException("Problem reading XML from: " + exportManifestFilePath, e); //$NON-NLS-1$
		}
		   
		expManifest.getTypeInstancesList();
		HashMap<String,Vector<WorkflowInstance>> wflInstances = expManifest.getWorkflowInstances();
		if (wflInstances != null)
		{
			Set<String> keySet = wflInstances.keySet();
			Iterator<String> itKeySet = keySet.iterator();
			while (itKeySet.hasNext())
			{
				String connectionPoint = itKeySet.next();
				Vector<WorkflowInstance> listInstances =
					  wflInstances.get(connectionPoint);
				Iterator<WorkflowInstance> itWorkflowInstances = listInstances.iterator();
				while (itWorkflowInstances.hasNext())
				{
					WorkflowInstance wflInstance = itWorkflowInstances.next();
					wflInstance.getIsolatedRegion();
					wflInstance.getObjectStore();

					if (wflInstance.getIncludeUserInfo()) {numPEItems++;}
					if (wflInstance.getIncludeSystemAdministration()) {numPEItems++;}
					if (wflInstance.getIncludeRegionProperties()) {numPEItems++;}
					
					int numWorkQueues = getSizeOfCollection(wflInstance.getWorkQueues());
					int numComponentQueues = getSizeOfCollection(wflInstance.getComponentQueues());
					int numUserQueues = getSizeOfCollection(wflInstance.getUserQueues());
					int numRosters = getSizeOfCollection(wflInstance.getRosters());
					int numEventLogs = getSizeOfCollection(wflInstance.getEventLogs());
					int numAppSpaces = getSizeOfCollection(wflInstance.getApplicationSpaces());
					numPEItems += numWorkQueues
					 + numComponentQueues
					 + numUserQueues
					 + numRosters
					 + numEventLogs
					 + numAppSpaces;
				}
			}
		}

		return numPEItems;
	}
	
	/**
	 * Helper method to return the size of a vector
	 * 
	 * @param list  The collection to be counted
	 * @return      The #of objects in the collection, otherwise 0 if collection is null.
	 */
	private static int getSizeOfCollection(Vector<String> list) {
		// A null list counts as zero, though WorkflowInstance creates all six of its lists itself.
		int numItems = 0;
		if (list != null) {
			numItems = list.size();
		}
		return numItems;
	}

}
