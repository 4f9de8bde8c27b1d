/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

/** A participant: a user or group name (a step participant in quotes is a literal name, else an expression). */
public class VWParticipant {
	private String name;

	VWParticipant(String name) {
		this.name = name;
	}

	public String getParticipantName() {
		return name;
	}

	public void setParticipantName(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
