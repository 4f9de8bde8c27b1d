/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

/** One problem found by validation: the item's name, its type (1 step, 6 workflow, 7 instruction) and the message. */
public class VWValidationError extends Exception {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final int errorType;

	VWValidationError(int errorType, String name, String message) {
		super(message);
		this.errorType = errorType;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getErrorType() {
		return errorType;
	}
}
