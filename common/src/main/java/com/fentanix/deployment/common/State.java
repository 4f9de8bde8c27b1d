package com.fentanix.deployment.common;

/**
 * State enumeration: true, false or mixed
 *
 */
public enum State {
	TRUE, FALSE, MIXED
}
