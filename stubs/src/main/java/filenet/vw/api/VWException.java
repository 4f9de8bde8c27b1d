/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

/** Unchecked: callers declare it but let it pass (e.g. a failed logon through PEDomain.login). */
public class VWException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VWException(String message) {
		super(message);
	}

	public VWException(String message, Throwable cause) {
		super(message, cause);
	}
}
