// Stand-in for the host's serializer detail callback: sums up a serializer component's settings.
package emds.util.swing;

import emds.epi.impl.adapter.stream.SerializerConfigComponent2;

/**
 * Tells what a serializer component is set to.
 */
public class JInfoDetailSerializerCompConfig {

	private final SerializerConfigComponent2 component;

	public JInfoDetailSerializerCompConfig(SerializerConfigComponent2 component) {
		this.component = component;
	}

	public String getSummary() {
		return "HL7, " + this.component.getConfig().getEncoding() + ", " + this.component.getFilterSteps().size() + " steps";
	}
}
