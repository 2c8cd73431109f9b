// Stand-in for the host's process scenario: holds the service interfaces created for its channels.
package emds.epi.decl.modell;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A process scenario with the default service interfaces of its channels.
 */
public class ProcessScenario implements ProcessScenarioReader {

	private final Map<Reference<Channel>, String> serviceInterfaces = new LinkedHashMap<Reference<Channel>, String>();

	public void addServiceInterface(Reference<Channel> channel, String description) {
		this.serviceInterfaces.put(channel, description);
	}

	/**
	 * @return the interface recorded for the channel, null if none
	 */
	public String getServiceInterface(Reference<Channel> channel) {
		return this.serviceInterfaces.get(channel);
	}
}
