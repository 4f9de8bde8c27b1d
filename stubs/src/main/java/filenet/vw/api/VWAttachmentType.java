/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

public class VWAttachmentType {
	private static final String[] NAMES = { "Unknown", "Library", "Folder", "Document", "Stored Search", "URL" };

	public static String getLocalizedString(int type) {
		return type >= 0 && type < NAMES.length ? NAMES[type] : NAMES[0] + " (" + type + ")";
	}
}
