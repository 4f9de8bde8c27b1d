/* Stand-in for the forms library (outside code that can't be had); see README, "Stand-ins". */
package com.PureEdge.error;

public class UWIException extends Exception {
	private static final long serialVersionUID = 1L;

	public UWIException(String message) {
		super(message);
	}
}
