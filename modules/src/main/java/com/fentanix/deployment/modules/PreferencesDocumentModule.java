/*
 * Handles PreferencesDocument objects, whose settings name object stores either in properties or
 * in XML content. In the object-store half-map pass, it registers the store named by
 * EntryTemplateObjectStoreName. It then hands itself to processContentElements, where one content
 * adaptor registers every store name found at four XPath locations, leaving out empty names and
 * the literal "_default". During conversion, it maps the user named in DocumentTitle to a
 * Principal SID and converts EntryTemplateObjectStoreName, and the adaptor converts each store
 * name found in content. The adaptor list is built lazily and cached in the inherited
 * contentMappers field.
 */
package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;
import com.fentanix.deployment.engine.XMLContentAdaptor;

import java.util.Vector;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Node;

public class PreferencesDocumentModule extends ModuleBase_ObjectStore {

	// 'sitePreferences' 'userPreferences' has an element like so...
	// <ndx:setting key='objectStoreName'
	// name='com.fentanix.wcm.toolkit.common.constants.preferences.SitePreferenceKeys.ObjectStore'>
	// <![CDATA[DEVDATA]]> </ndx:setting>
	// or
	// <ndx:setting key='objectStoreName'
	// name='com.fentanix.wcm.toolkit.common.constants.preferences.SitePreferenceKeys.ObjectStore'>
	// <![CDATA[_default]]> </ndx:setting>
	static final String sitePrefOS = "/object[@key='sitePreferences']//setting[@key='objectStoreName']/text()";
	/**
	 * Like sitePrefOS, this uses '//', so it matches an objectStoreName setting at any depth under
	 * the preferences object. The two expressions below use '/' and match only a setting that is a
	 * direct child of the userPreferences object.
	 */
	static final String userPrefOS = "/object[@key='userPreferences']//setting[@key='objectStoreName']/text()";
	// and 'userPreferences' may have this:
	// <ndx:setting key='searchInObjectStore'
	// name='com.fentanix.wcm.toolkit.common.constants.preferences.UserPreferenceKeys.SearchInObjectStore'>
	// <ndx:objectStoreInfo name='Development Automation Site Objects'
	// symbolicName='SITEOBJ'
	// displayName='Development Automation Site Objects'
	// objectStoreDisplayType='SYSTEM_CONFIG'
	// pathType='DOMAIN_DEFAULT'/>
	// </ndx:setting>
	// or
	// <ndx:setting key='searchInObjectStore'
	// name='com.fentanix.wcm.toolkit.common.constants.preferences.UserPreferenceKeys.SearchInObjectStore'>
	// _default </ndx:setting>
	static final String userPrefSearchOS = "/object[@key='userPreferences']/setting[@key='searchInObjectStore']/text()";
	// and 'userPreferences' may have this:
	// <ndx:setting
	// key='defaultFilePlanObjectStoreName'
	// name='com.fentanix.wcm.common.constants.preferences.UserPreferenceKeys.DefaultFilePlanObjectStoreName'>
	// REGR
	// </ndx:setting>
	// or
	// <ndx:setting
	// key='defaultFilePlanObjectStoreName'
	// name='com.fentanix.wcm.common.constants.preferences.UserPreferenceKeys.DefaultFilePlanObjectStoreName'>
	// _default
	// </ndx:setting>
	static final String userPrefDefaultFilePlanOS = "/object[@key='userPreferences']/setting[@key='defaultFilePlanObjectStoreName']/text()";

	/**
	 * Stores the helper through the base class; getContentAdaptors needs it, so this must run
	 * before the adaptors are first requested.
	 */
	@Override
	public void initialize(IXPathHelper xpathHelper) throws AbortOperationException {
		super.initialize(xpathHelper);
	}

	/**
	 * Get the content adaptor objects for this module. There are four
	 * possible nodes to check for an OS name.
	 */
	@Override
	public Vector<ContentAdaptor> getContentAdaptors()
			throws AbortOperationException {
		// After the first build the same Vector is returned, so the four expressions are compiled
		// only once for each module instance.
		if (contentMappers != null)
			return contentMappers;
		contentMappers = new Vector<ContentAdaptor>();
		// A single adaptor carries all four expressions, so a match from any of them gets the same
		// convert and half-map handling.
		contentMappers.add(new XMLContentAdaptor(
				new XPathExpression[] {
						xpathHelper
								.compileExpression(PreferencesDocumentModule.sitePrefOS),
						xpathHelper
								.compileExpression(PreferencesDocumentModule.userPrefOS),
						xpathHelper
								.compileExpression(PreferencesDocumentModule.userPrefSearchOS),
						xpathHelper
								.compileExpression(PreferencesDocumentModule.userPrefDefaultFilePlanOS) }) {
			@Override
			public void convertContent(IDeploymentOpConvertIPO op, Node node)
					throws MappingException, AbortOperationException {
				// The comparison is exact with no trimming: only a text of precisely "_default" is
				// left untouched. Every other value, including one padded with whitespace or an
				// empty one, is passed on to be converted as an ObjectStore Name.
				String nodeContent = node.getTextContent();
				// leave alone if it's "_default"
				if ((nodeContent != null) && (nodeContent.equals("_default"))) {
					return;
				}
				// if we're here, we should have content
				op.getDataMapProcessor().convertValue(node,
						"ObjectStore", "Name");
			}

			// gather ALL ObjectStores
			@Override
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node)
					throws AbortOperationException {
				// Names are collected only in the object-store map pass. A null, empty or
				// "_default" text is skipped, and blanks fill the other registry arguments because
				// the node supplies only the store name.
				if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) {
					String osName = node.getTextContent();
					if ((osName != null) && (!osName.isEmpty()) && (!osName.equals("_default"))) {
						IRegistry reg = op.getRegistry();
						if (reg != null)
							reg.registerObjectStore("", "", osName, "");
					}
				}
			}

			// These nodes need no import validation and have no export dependencies to report.
			@Override
			public void validateImport(IDeploymentOpValidationIPO op, Node node)
					throws AbortOperationException {
			}

			@Override
			public void findMissingDependencies(IDeploymentOpExportIPO op,
					Node node) throws AbortOperationException {
			}
		});

		return contentMappers;
	}

	@Override
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException,
			AbortOperationException {
		IDataMapProcessor dmp = op.getDataMapProcessor();

		// The name is chosen as Name, else DocumentTitle, else a fixed message; it is used for the
		// log line and for the skipConversion check below.
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
				.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		if (props != null) {
			String name;
			if (props.isPropertyPresent("Name"))
				name = props.getStringValue("Name");
			else if (props.isPropertyPresent("DocumentTitle")) {
				name = props.getStringValue("DocumentTitle");
			} else
				name = Messages.PublishTemplateModule_0;
			String id = ipo.getObjectReference().getObjectIdentity();
			op.getLogger().info(Messages.PreferencesDocumentModule_2,
					new String[] { name, id });
			// the user name embedded in the title is mapped as a principal
			final String nameRegex = "User Preferences for (.*?) on";
			// Whether to skip is decided from the chosen name, which is Name when that property
			// exists, not necessarily the title the regex reads.
			if (!dmp.skipConversion("Principal",
					name))
				dmp.convertValueUsingRegEx(props, "DocumentTitle",
						"Principal", "SID", nameRegex);
			dmp.convertValue(props,
					"EntryTemplateObjectStoreName",
					"ObjectStore", "Name");
		}
		// This runs even when props is null, so content elements are processed whether or not the
		// object has properties.
		op.processContentElements(this);
	}

	@Override
	public void processContentTransfer(IContentTransferData contentXfr)
			throws MappingException, AbortOperationException {
		// The transfer work is delegated to the content data object; the base implementation does
		// nothing here.
		contentXfr.processContent();
	}

	@Override
	public String getDescriptiveName() {
		return ("PreferencesDocument");
	}

	/**
	 * Only the PreferencesDocument class is handled, and export reuses the same one-item list.
	 */
	@Override
	public Vector<String> getObjectNamesForRetrievalAndConversion() {
		Vector<String> names = new Vector<String>();
		names.add("PreferencesDocument");
		return (names);
	}

	@Override
	public Vector<String> getObjectNamesForExportAndAnalysis() {
		return getObjectNamesForRetrievalAndConversion();
	}

	/**
	 * The name is selected the same way as in convertData and serves only for logging. The store
	 * is registered only when EntryTemplateObjectStoreName is present and non-empty.
	 */
	@Override
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op)
			throws MappingException, AbortOperationException {
		// process only if doing ObjectStore map...
		if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) {
			IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
					.getIndependentlyPersistableObject();
			Properties props = ipo.getProperties();
			if (props != null) {
				String name;
				if (props.isPropertyPresent("Name"))
					name = props.getStringValue("Name");
				else if (props.isPropertyPresent("DocumentTitle")) {
					name = props.getStringValue("DocumentTitle");
				} else
					name = Messages.PublishTemplateModule_0;
				String id = ipo.getObjectReference().getObjectIdentity();
				op.getLogger().info(Messages.PreferencesDocumentModule_2,
						new String[] { name, id });
				if (props
						.isPropertyPresent("EntryTemplateObjectStoreName")) {
					String osName = props
							.getStringValue("EntryTemplateObjectStoreName");
					if ((osName != null) && (!osName.isEmpty())) {
						IRegistry reg = op.getRegistry();
						if (reg != null)
							reg.registerObjectStore("", "", osName, "");
					}
				}
			}
			// Unlike convertData, content is processed only during the object-store map pass.
			op.processContentElements(this);
		}
	}

	@Override
	public void validateImport(IDeploymentOpValidationIPO op)
			throws ValidationException, AbortOperationException {
		// does nothing
	}
}
