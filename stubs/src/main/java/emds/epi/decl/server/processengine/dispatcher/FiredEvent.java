// Stand-in for the host's fired event: what a channel hands to the process engine.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import javax.xml.namespace.QName;

/**
 * An event fired by a channel, with its properties (the message under "MSG").
 */
public class FiredEvent {

	private final QName name;
	private final VariableContainer eventProperties = new VariableContainer();

	public FiredEvent(QName name, int qos, Reference<Channel> channel) {
		this.name = name;
	}

	public QName getName() {
		return this.name;
	}

	public VariableContainer getEventProperties() {
		return this.eventProperties;
	}
}
