/*
 * Checks an MLLP outbound channel config for a name and for the referenced TCP data, adding a
 * finding to the result for each that is missing.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class MLLPOutboundValidator implements ChannelValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel config, ValidationResult result) {
		// A config of any other type fails here with ClassCastException.
		MLLPConfigOutbound mllpConfig = (MLLPConfigOutbound) config;
		ValidationHelper.checkNullString(mllpConfig, config.getName(),
				LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
		ValidationHelper.checkNullObject(mllpConfig, mllpConfig.getTcpData(), "no TCP address selected", result);
	}

	@Override
	public boolean needNullReferenceValidation(Channel element) {
		// This holds for every element, whatever it contains.
		return true;
	}
	
}
