/*
 * Presents one inbound channel whose real work is done by a delegate chosen at init time from the
 * MLLP inbound configuration. Every other method only forwards to that delegate, so init must run
 * before any of them; until then the delegate is null.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class MLLPListener implements InboundChannel {

	/**
	 * Null until init runs. It is replaced only by init; reConfigure forwards to the existing
	 * delegate and never switches its type.
	 */
	private InboundChannel delegate;
	
	@Override
	public void assignEventPublisher(EventPublisher publisher) {
		delegate.assignEventPublisher(publisher);

	}

	@Override
	public void setRequiredQOS(ChannelQOSLevel qosLevel) {
		delegate.setRequiredQOS(qosLevel);

	}

	@Override
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {
		delegate.onResponseMessage(processSignal, data, contextObject);
	}

	@Override
	public void setName(QName channelName) {
		delegate.setName(channelName);
	}

	@Override
	public QName getName() {
		return delegate.getName();
	}

	@Override
	public void init(Channel config) throws EpiBaseException {
		// tricky:
		// decide at this point which inbound type must be created
		
		MLLPConfigInbound mllpconfig = (MLLPConfigInbound)config;
		// When isInitConnection is true the delegate is an MLLPReceiver, otherwise an
		// MLLPInboundInstance.
		if (mllpconfig.isInitConnection()) {
			delegate = new MLLPReceiver();
		} else {
			delegate = new MLLPInboundInstance();
		}
		// The delegate receives the full config only after it is created, so it initializes itself
		// from the same object that chose its type.
		delegate.init(config);

	}

	@Override
	public void start() throws EpiBaseException {
		delegate.start();
	}

	@Override
	public void stop() throws EpiBaseException {
		delegate.stop();
	}

	@Override
	public void reConfigure(Channel config) throws EpiBaseException {
		delegate.reConfigure(config);

	}

	@Override
	public void resetAdapterState() {
		delegate.resetAdapterState();

	}

	@Override
	public AdapterState getState() {
		return delegate.getState();
	}
}
