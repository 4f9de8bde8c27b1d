/*
 * Answers workbench expression tests about an export manifest editor by passing "hasSelection" and
 * "hasEditableOptions" straight to the editor.
 */
package com.fentanix.deployment.rcp.editor;

import org.eclipse.core.expressions.PropertyTester;

public class ExportManifestPropertyTester extends PropertyTester
{
	public ExportManifestPropertyTester()
	{
	}

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
	{
		boolean result = false;

		if (receiver instanceof ExportManifestEditor)
		{
			ExportManifestEditor editor = (ExportManifestEditor)receiver;
			if ("hasSelection".equals(property))
				result = editor.hasSelection();
			else if ("hasEditableOptions".equals(property))
				result = editor.hasEditableOptions();
		}
		
		// Any other receiver or property name yields false, and args and the expected value are
		// ignored.
		return result;
	}
}
