/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

public class VWTransferResult {
	private final String version;
	private final String[] errors;

	VWTransferResult(String version, String[] errors) {
		this.version = version;
		this.errors = errors;
	}

	public boolean success() {
		return errors.length == 0;
	}

	public String getVersion() {
		return version;
	}

	public String[] getErrors() {
		return errors;
	}
}
