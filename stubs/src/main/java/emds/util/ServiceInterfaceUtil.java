// Stand-in for the host's service interface helper: records a channel's default interface in its scenario.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;

/**
 * Creates service interfaces in a scenario.
 */
public class ServiceInterfaceUtil {

	private final ProcessScenario scenario;

	public ServiceInterfaceUtil(ProcessScenario scenario) {
		this.scenario = scenario;
	}

	public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name, boolean isDefault, String description)
			throws EpiBaseException {
		this.scenario.addServiceInterface(channel.getReference(), name + " (" + pattern + ")");
	}
}
