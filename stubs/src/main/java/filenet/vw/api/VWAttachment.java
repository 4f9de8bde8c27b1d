/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

/**
 * An attachment in its string form "name|type|libraryType|libraryName|id|version"
 * (type: 2 folder, 3 document, 4 stored search; library type 3: content-engine object store).
 * A null or blank string gives an empty attachment.
 */
public class VWAttachment {
	private final String[] fields = new String[6];

	public VWAttachment(String s) throws VWException {
		if (s == null || s.trim().length() == 0)
			return;
		String[] parts = s.split("\\|", -1);
		if (parts.length != fields.length)
			throw new VWException("Not an attachment: " + s);
		for (int i = 0; i < fields.length; i++)
			fields[i] = parts[i].length() == 0 ? null : parts[i];
	}

	private int number(int i) {
		return fields[i] == null ? 0 : Integer.parseInt(fields[i]);
	}

	public String getAttachmentName() {
		return fields[0];
	}

	public int getType() {
		return number(1);
	}

	public int getLibraryType() {
		return number(2);
	}

	public String getLibraryName() {
		return fields[3];
	}

	public void setLibraryName(String name) throws VWException {
		if (name != null && name.indexOf('|') >= 0)
			throw new VWException("Invalid library name: " + name);
		fields[3] = name;
	}

	public String getId() {
		return fields[4];
	}

	public String getVersion() {
		return fields[5];
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
			b.append(i == 0 ? "" : "|").append(fields[i] == null ? "" : fields[i]);
		return b.length() == fields.length - 1 ? "" : b.toString();
	}
}
