/*
 * Inherits everything from ImportOptionSet and adds no fields or methods.
 */
package com.fentanix.deployment.common;

public class ValidateOptions extends ImportOptionSet
{
}
