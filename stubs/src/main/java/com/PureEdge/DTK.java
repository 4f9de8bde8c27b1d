/* Stand-in for the forms library (outside code that can't be had); see README, "Stand-ins". */
package com.PureEdge;

/** The library's start-up: the streaming interface is available once initialized. */
public class DTK {
	static boolean initialized;

	public static void initialize(String api, String apiVersion, String libraryVersion) {
		initialized = true;
	}
}
