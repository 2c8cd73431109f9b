// Stand-in for the host's configuration exception: a channel's settings do not allow the action.
package emds.epi.decl.exceptions;

/**
 * Thrown when a configuration is missing or wrong.
 */
public class ConfigurationException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}
}
