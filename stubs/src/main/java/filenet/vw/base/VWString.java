/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.base;

import java.util.Collections;
import java.util.Map;

/** The process-engine API's message texts. */
public class VWString {
	private static final Map<String, String> TEXTS = Collections.singletonMap(
			"vw.api.VWXMLConfiguration.NumberOfChangedItems", "Number of changed items: {0}");

	public static String getStringFromKey(String key) {
		String s = TEXTS.get(key);
		return s != null ? s : key;
	}
}
