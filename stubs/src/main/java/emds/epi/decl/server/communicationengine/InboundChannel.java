// Stand-in for the host's inbound channel contract: a channel that receives messages and hands them to the process.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * An inbound channel, driven by the server: init, setName, setRequiredQOS, assignEventPublisher,
 * start, and stop at the end.
 */
public interface InboundChannel {

	void assignEventPublisher(EventPublisher publisher);

	void setRequiredQOS(ChannelQOSLevel qosLevel);

	void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject);

	void setName(QName channelName);

	QName getName();

	void init(Channel config) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;

	void reConfigure(Channel config) throws EpiBaseException;

	void resetAdapterState();

	AdapterState getState();
}
