/*
 * Names the three import-type strings. ValidationItem compares its import type with Skip to fix
 * its status.
 */
package com.fentanix.deployment.common;

/**
 * Validation constants at Common level
 */
public class ValidationConstants
{

	public static final String IMPORT_TYPE_CREATE = "Create";
	public static final String IMPORT_TYPE_UPDATE = "Update";
	public static final String IMPORT_TYPE_SKIP = "Skip";

}
