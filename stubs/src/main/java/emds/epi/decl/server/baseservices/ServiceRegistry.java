// Stand-in for the host's service registry: a map from service name to the registered instance.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the server's services by name.
 */
public class ServiceRegistry {

	private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

	public static void registerService(String name, Object service) {
		SERVICES.put(name, service);
	}

	/**
	 * @return the service registered under the name, null if none
	 */
	public static Object getServiceInstance(String name, Class<?> type) {
		return type.cast(SERVICES.get(name));
	}
}
