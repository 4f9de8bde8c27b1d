/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

/**
 * An attachment in its string form "name|type|libraryType|libraryName|id|version"
 * (type: 2 folder, 3 document, 4 stored search; library type 3: content-engine object store).
 * A null or blank string gives an empty attachment.
 */
public class VWAttachment {
	private final String[] f = new String[6];

	public VWAttachment(String s) throws VWException {
		if (s == null || s.trim().length() == 0)
			return;
		String[] parts = s.split("\\|", -1);
		if (parts.length != f.length)
			throw new VWException("Not an attachment: " + s);
		for (int i = 0; i < f.length; i++)
			f[i] = parts[i].length() == 0 ? null : parts[i];
	}

	private int number(int i) {
		return f[i] == null ? 0 : Integer.parseInt(f[i]);
	}

	public String getAttachmentName() {
		return f[0];
	}

	public int getType() {
		return number(1);
	}

	public int getLibraryType() {
		return number(2);
	}

	public String getLibraryName() {
		return f[3];
	}

	public void setLibraryName(String name) throws VWException {
		if (name != null && name.indexOf('|') >= 0)
			throw new VWException("Invalid library name: " + name);
		f[3] = name;
	}

	public String getId() {
		return f[4];
	}

	public String getVersion() {
		return f[5];
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.length; i++)
			b.append(i == 0 ? "" : "|").append(f[i] == null ? "" : f[i]);
		return b.length() == f.length - 1 ? "" : b.toString();
	}
}
