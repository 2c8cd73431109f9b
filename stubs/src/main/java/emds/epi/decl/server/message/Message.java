// Stand-in for the host's message: the HL7 text with the properties it was read with.
package emds.epi.decl.server.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A message; the HL7 text holds its segments separated by carriage returns.
 */
public class Message {

	private final String text;
	private final Map<String, String> properties;

	public Message(String text, Map<String, String> properties) {
		this.text = text;
		this.properties = properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties);
	}

	public String getText() {
		return this.text;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	@Override
	public String toString() {
		return this.text;
	}
}
