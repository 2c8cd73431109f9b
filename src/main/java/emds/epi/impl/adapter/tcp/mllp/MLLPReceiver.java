/*
 * Inbound channel that listens on a TCP endpoint and hands each connection to an MLLP protocol
 * handler. init builds that handler from an HL7 application layer plus either a V2 handler, when
 * acknowledgement is required, or a V1 handler. start resolves the endpoint through the landscape
 * directory, starts a TCPReceiver that calls back into handleInboundConnection, and registers for
 * endpoint changes; stop reverses this. getState reports the counters of the protocol handler and
 * of its application layer. init must run before start, getState, resetAdapterState or any
 * connection, since these use the handler, configuration and KPI manager it sets up.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeChangeListener;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.TCPData;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.tcp.CommunicationLayer;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.util.EventHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class MLLPReceiver implements InboundChannel, CommunicationLayer, LandscapeChangeListener {

	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");
	private ProcessStandardhandler standardHandler;
	private QName name;
	private MLLPConfigInbound mllpConfig;
	private TCPReceiver tcpReceiver;
	/**
	 * True only between start and stop; getState fills details only while it is set.
	 */
	private boolean isRunning;
	private Date startTime;	
	/**
	 * Replaced by every init or reConfigure.
	 */
	private MLLProtocollBase protocollHandler = null;
	private KpiChannelManager kpiManager = null;
	/**
	 * setRequiredQOS combines into this same instance instead of replacing it, and the instance is
	 * passed to each HL7 layer that createProtocollHandler builds.
	 */
	private ChannelQOSLevel qosLevel = new ChannelQOSLevel();
	

	/*
	 * ======== implement CommunicationLayer ========
	 */
	
	@Override
	public void handleInboundConnection(final TCPWorker worker,
			final InputStream in, final OutputStream out)
			throws IOException {
		// TCPReceiver is given this object in start and calls here per connection; the handler
		// field is read on every call, so a reconfigured handler serves later connections.
		this.protocollHandler.handleInboundConnection(worker, in, out);
	}

	
	@Override
	public QName getName() {
		return this.name;
	}
	
	
	/**
	 * builds the human readable state record for mllp
	 */
	private StateInfoRecord getMllpState() {
		// Counters are copied from the protocol handler; the last error stays empty unless the
		// handler reports a non-empty one.
		StateInfoRecord state = new StateInfoRecord();
		state.stateLastError = "";
		state.stateErrors += this.protocollHandler.getErrors();
		state.stateRequests += this.protocollHandler.getRequests();
		state.stateSucess += this.protocollHandler.getSuccess();
		final String lastError = this.protocollHandler.getLastError();
		if ((lastError != null) && (lastError.length() > 0)) {
			state.stateLastError = state.stateLastError + lastError;			
		}
		
		return state;
	}
	

	/**
	 * builds the human readable state record for application (hl7 in this case)
	 */
	private StateInfoRecord getApplicationState() {
		StateInfoRecord state = new StateInfoRecord();
		state.stateLastError = "";
		// Same scheme as getMllpState, but reading the handler's application layer.
		OrchestraApplicationLayer orcLayer = this.protocollHandler.getApplicationLayer(); 
		state.stateErrors += orcLayer.getErrors();
		state.stateRequests += orcLayer.getRequests();
		state.stateSucess += orcLayer.getSuccess();
		final String lastError = orcLayer.getLastError();
		if ((lastError != null) && (lastError.length() > 0)) {
			state.stateLastError = state.stateLastError + lastError;			
		}
		
		return state;
	}	
	
	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		// 1 while running, 0 otherwise; a stopped adapter reports an empty detail list.
		adapterState.setAdapterState(this.isRunning ? 1 : 0);
		if (this.isRunning) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", this.startTime);
			// Connect errors appear only when at least one occurred.
			int connectErrors = this.tcpReceiver.getConnectErrorCount();
			if (connectErrors > 0) {
				details.addAdapterDetail("Info", "Connect errors", connectErrors);
			}
			
			StateInfoRecord mllpState = getMllpState();
			details.addAdapterDetail("Info", "MLLP-Requests", mllpState.stateRequests);
			details.addAdapterDetail("Info", "MLLP-Successfull", mllpState.stateSucess);
			details.addAdapterDetail("Info", "MLLP-Errors", mllpState.stateErrors);
			details.addAdapterDetail("Info", "MLLP-Last Error", mllpState.stateLastError);
			
			StateInfoRecord appState = getApplicationState();
			details.addAdapterDetail("Info", "Application-Requests", appState.stateRequests);
			details.addAdapterDetail("Info", "Application-Successfull", appState.stateSucess);
			details.addAdapterDetail("Info", "Application-Errors", appState.stateErrors);
			details.addAdapterDetail("Info", "Application-Last Error", appState.stateLastError);
		}			

		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	@Override
	public void init(final Channel config) throws EpiBaseException {
		// Order matters: the KPI manager and standard handler must exist before
		// createProtocollHandler passes them on. A Channel that is not an MLLPConfigInbound fails
		// the cast.
		this.kpiManager = KpiChannelFactory.getOrInit(config);
		this.mllpConfig = (MLLPConfigInbound) config;
		this.standardHandler = new ProcessStandardhandler(config.getQualifiedName().toString(), true);
		this.protocollHandler = createProtocollHandler();
	}

	private MLLProtocollBase createProtocollHandler() throws EpiBaseException {
		logger.entering(this.getClass().getSimpleName(), "createProtocollHandler");
		OrchestraHL7Layer hl7Layer = new  OrchestraHL7Layer();
		MLLProtocollBase mllpBase = null;
		hl7Layer.init(this.mllpConfig, this.mllpConfig.getQualifiedName(), qosLevel, this.standardHandler);
		// The acknowledgement flag alone chooses V2 over V1; both receive the same arguments.
		if (this.mllpConfig.isNeedAcknowldegement() == true) {
			logger.log( Level.FINE, "Creation MLLP-Protocol, Version V2");
			mllpBase = new MLLPProtocolV2 (this.kpiManager, hl7Layer,
				this.mllpConfig.isSignalEndOfConnection(), 
				this.mllpConfig.getReference(),
				this.mllpConfig.getInboundFrameChars(), 
				this.mllpConfig.getMaxNumberOfJunkBytes(),
				this.mllpConfig.getOutboundFrameChars());
		} else {
			logger.log( Level.FINE, "Creation MLLP-Protocol, Version V1");
			mllpBase = new MLLPProtocolV1 (this.kpiManager, hl7Layer,
				this.mllpConfig.isSignalEndOfConnection(), 
				this.mllpConfig.getReference(),
				this.mllpConfig.getInboundFrameChars(), 
				this.mllpConfig.getMaxNumberOfJunkBytes(),
				this.mllpConfig.getOutboundFrameChars());
		}
		return mllpBase;
	}

	@Override
	public void reConfigure(final Channel config) throws EpiBaseException {
		// Builds a new handler and standard handler but leaves any running TCPReceiver as it is.
		this.init(config);		
	}
	
	
	@Override
	public void resetAdapterState() {
		// tcpReceiver is null before start and after stop.
		if (this.tcpReceiver != null) {
			this.tcpReceiver.resetState();
		}
		this.protocollHandler.resetState();
		this.kpiManager.onResetChannel();
	}

	@Override
	public void setName(final QName channelName) {
		this.name = channelName;		
	}

	
	private ScenarioContext createScenarioContext() {
		// Without a configuration, that is before init, no scenario context is built.
		if (this.mllpConfig != null) {
			return EventHelper.createScenarioContext(this.getClass().getSimpleName(),
					this.mllpConfig.getProcessScenarioID(),
					EventHelper.createElementContext(this.mllpConfig.getReference()),
					null);
		}
		return null;
	}
	
	
	@Override
	public void start() throws EpiBaseException {
		LandscapeDirectory landscapeDirectory = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class); 
		// A missing endpoint reference fails with ConfigurationException before anything is
		// started.
		Reference<EnvironmentEntry> addressRef = this.mllpConfig.getTcpEndPoint();
		if (addressRef == null) {
			throw new ConfigurationException("No TCP address configured");
		}
		
		ConnectionFactory connectionFactory = landscapeDirectory.getConnectionFactory(addressRef, ConnectionFactory.class);
		TCPData tcpData = (TCPData) connectionFactory.getEntry();
		this.tcpReceiver = new TCPReceiver(this, createScenarioContext());
		this.tcpReceiver.init(tcpData);		
		this.tcpReceiver.start();
		this.isRunning = true;
		this.startTime = new Date();
		// The change listener is registered only once the receiver is running.
		landscapeDirectory.registerChangeListener(this.mllpConfig.getProcessScenarioID(),
				this);
	}


	@Override
	public void stop() throws EpiBaseException {
		LandscapeDirectory landscapeDirectory = (LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class); 
		// The listener goes first, so no endpoint change can replace the receiver during shutdown.
		landscapeDirectory.removeChangeListener(this.mllpConfig.getProcessScenarioID(), this);

		this.standardHandler.signalStopOfInboundChannels();
		if (this.tcpReceiver != null) {
			this.tcpReceiver.shutdown();
			this.tcpReceiver = null;
		}
		this.isRunning = false;
	}
	
	public boolean isInteresting(final Reference<EnvironmentEntry> entry) {
		// Only a change to the configured endpoint reference triggers a rebind.
		return entry.equals(this.mllpConfig.getTcpEndPoint());
	}

	public void onEnvironmentEntryChanged(final EnvironmentEntry environmentEntry ) {
		// Replaces the receiver by a new one on the new address, as a thread starts only once,
		// and only while started. Once stopped, tcpReceiver is null.
		if (this.tcpReceiver != null) {
			// The old receiver is shut down before the new one starts, so two never run at once;
			// the changed entry must be TCPData.
			this.tcpReceiver.shutdown();
			this.tcpReceiver = new TCPReceiver(this, createScenarioContext());
			this.tcpReceiver.init((TCPData)environmentEntry);		
			this.tcpReceiver.start();			
		}
	}

	@Override
	public void assignEventPublisher(final EventPublisher publisher) {
		this.standardHandler.assignEventPublisher(publisher);
	}

	@Override
	public void onResponseMessage (final ProcessSignal processSignal, final VariableContainer data, final Serializable contextObject) {
		// The context object must be a String, or the cast fails.
		this.standardHandler.signalReceivedData(processSignal, (String)contextObject, data);
	}	
	
	@Override
	public void setRequiredQOS(ChannelQOSLevel qosLevel) {
		this.qosLevel.combine(qosLevel);
	}
}
