// Stand-in for the host's signal container: the answer of a process to a synchronous call.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * A process signal with its data.
 */
public class SignalContainer {

	private final ProcessSignal processSignal;
	private final VariableContainer data;

	public SignalContainer(ProcessSignal processSignal, VariableContainer data) {
		this.processSignal = processSignal;
		this.data = data;
	}

	public ProcessSignal getProcessSignal() {
		return this.processSignal;
	}

	public VariableContainer getData() {
		return this.data;
	}
}
