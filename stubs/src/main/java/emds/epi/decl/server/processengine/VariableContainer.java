// Stand-in for the host's variable container: the named variables of a process call and its error.
package emds.epi.decl.server.processengine;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables of a process call, with the default error when it failed.
 */
public class VariableContainer {

	/**
	 * The error of a failed process call.
	 */
	public static class DefaultError {

		private final String errorMessage;

		public DefaultError(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return this.errorMessage;
		}
	}

	private final Map<String, Object> variables = new HashMap<String, Object>();
	private DefaultError defaultError;

	public Object getVariable(String name) {
		return this.variables.get(name);
	}

	public void setVariable(String name, Object value) {
		this.variables.put(name, value);
	}

	public DefaultError getDefaultError() {
		return this.defaultError;
	}

	public void setDefaultError(String errorMessage) {
		this.defaultError = new DefaultError(errorMessage);
	}
}
