/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Seals a secret (e.g. a password) into the form the process engine stores: XOR with a key, then Base64. */
public class VWCapsule {
	private static final byte[] KEY = "VWCapsule".getBytes(StandardCharsets.US_ASCII);
	private final String str;

	public VWCapsule(String plain) {
		byte[] b = plain.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
			b[i] ^= KEY[i % KEY.length];
		str = Base64.getEncoder().encodeToString(b);
	}

	public String getStr() {
		return str;
	}
}
