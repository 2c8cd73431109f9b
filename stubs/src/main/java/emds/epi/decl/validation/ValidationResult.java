// Stand-in for the host's validation result: collects the messages of a validation.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages found by validators, each with its channel's name.
 */
public class ValidationResult {

	private final List<String> messages = new ArrayList<String>();

	public void addMessage(Channel channel, String message) {
		this.messages.add(channel.getName() + ": " + message);
	}

	public List<String> getMessages() {
		return this.messages;
	}
}
