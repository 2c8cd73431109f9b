/*
 * Checks an MLLP inbound channel config for a name and a TCP endpoint, adding a finding to the
 * result for each that is missing.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class MLLPListenerValidator implements ChannelValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel config, ValidationResult result) {
		// A config of any other type fails here with ClassCastException before anything is
		// checked.
		MLLPConfigInbound listenerConfig = (MLLPConfigInbound) config;

		ValidationHelper.checkNullString(listenerConfig, config.getName(),
				LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
		// The endpoint message is a literal text, while the name message comes from the localized
		// string repository.
		ValidationHelper.checkNullObject(listenerConfig, listenerConfig.getTcpEndPoint(), "no TCP endpoint selected",
				result);

	}

	@Override
	public boolean needNullReferenceValidation(Channel element) {
		// This holds for every element, whatever it contains.
		return true;
	}

}
