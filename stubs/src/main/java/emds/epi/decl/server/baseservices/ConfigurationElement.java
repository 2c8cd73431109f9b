// Stand-in for the host's configuration element: the attributes a service is configured with.
package emds.epi.decl.server.baseservices;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration element with named attributes.
 */
public class ConfigurationElement {

	private final Map<String, String> attributes = new HashMap<String, String>();

	public void setAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return this.attributes.get(name);
	}
}
