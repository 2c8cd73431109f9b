// Stand-in for the host's channel validator contract.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

/**
 * Checks a channel's configuration.
 */
public interface ChannelValidator {

	void validateChannel(ProcessScenarioReader scenario, Channel config, ValidationResult result);

	boolean needNullReferenceValidation(Channel element);
}
