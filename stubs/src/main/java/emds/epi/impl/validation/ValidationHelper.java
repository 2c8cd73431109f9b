// Stand-in for the host's validation helper: adds a message for a missing value.
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.validation.ValidationResult;

/**
 * Checks for missing values.
 */
public class ValidationHelper {

	/**
	 * Adds the message when the value is null or empty.
	 */
	public static void checkNullString(Channel channel, String value, String message, ValidationResult result) {
		if (value == null || value.isEmpty()) {
			result.addMessage(channel, message);
		}
	}

	/**
	 * Adds the message when the value is null.
	 */
	public static void checkNullObject(Channel channel, Object value, String message, ValidationResult result) {
		if (value == null) {
			result.addMessage(channel, message);
		}
	}
}
