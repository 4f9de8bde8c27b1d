/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.server;

import filenet.vw.api.VWException;

/** The isolated region has no configuration (no work classes online). */
public class VWNoOnlineClassesException extends VWException {
	private static final long serialVersionUID = 1L;

	public VWNoOnlineClassesException(String message) {
		super(message);
	}
}
