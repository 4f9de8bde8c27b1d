/*
 * Validation status codes sit in ascending bands by severity: PASS to PASS4 are 0 to 4, WARN to
 * WARN2 are 5 to 7, and ERROR to ERROR8 are 8 to 16.
 */
package com.fentanix.deployment.common;

/**
 * Constants for validation status: PASS, WARN and ERROR codes.
 */
public class VStatus
{
	public static final int PASS = 0;
	public static final int PASS1 = 1;
	public static final int PASS2 = 2;
	public static final int PASS3 = 3;
	public static final int PASS4 = 4;
	public static final int WARN = 5;
	public static final int WARN1 = 6;
	public static final int WARN2 = 7;
	public static final int ERROR = 8;
	public static final int ERROR1 = 9;
	public static final int ERROR2 = 10;
	public static final int ERROR3 = 11;
	public static final int ERROR4 = 12;
	public static final int ERROR5 = 13;
	public static final int ERROR6 = 14;
	public static final int ERROR7 = 15;
	public static final int ERROR8 = 16;
}
