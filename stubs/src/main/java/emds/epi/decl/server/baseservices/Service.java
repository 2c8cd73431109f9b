// Stand-in for the host's service contract: configured when registered, released at shutdown.
package emds.epi.decl.server.baseservices;

/**
 * A server service.
 */
public interface Service {

	void loadConfiguration(ConfigurationElement configurationElement) throws Exception;

	void releaseService();
}
