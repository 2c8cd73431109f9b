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
import emds.epi.decl.server.landscape.entries.TCPEndpointData;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.tcp.CommunicationLayer;
import emds.epi.impl.adapter.tcp.TCPServerWorkerPool;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * MLLP Inbound Instance.
 * This Class is the entry point for receiving hl7 messages
 * It opens a socket to receive data and  performs the protocol.
 */
public class MLLPInboundInstance implements InboundChannel, CommunicationLayer ,LandscapeChangeListener{
	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");
	
	/** Handler for mapping InboundProcessRequest to ProcessScenarios */
	private ProcessStandardhandler standardHandler;
	/** Name of inbound Channel */
	private QName name;
	
	/** Configuration of the MLLPInbound instance */
	private MLLPConfigInbound mllpConfig;
	/** The server instance */
	private TCPServerWorkerPool tcpServer;
	/** The state of the instance - running or not */
	private boolean isRunning;
	/** Time the instance was started */
	private Date startTime;
	
	/** List with currently unused protocol handlers.
	 * Each new connection takes a protocol handler out of this list
	 * and returns it when the connection has been handled.
	 */
	private List<MLLProtocollBase> passiveHandlers=new LinkedList<MLLProtocollBase>();

	/** List with all handlers for retrieving state */
	private List<MLLProtocollBase> allHandlers=new LinkedList<MLLProtocollBase>();

	/** KPI manager of the channel */
	private KpiChannelManager kpiManager = null;
	/**
	 * Handles an inbound connection - this function is called by the TCP server.
	 * Each connection is served by a pooled protocol handler.
	 * @param worker
	 */
	@Override
	public void handleInboundConnection(TCPWorker worker,InputStream inStream,OutputStream outStream)throws IOException {
		// Connection has been accepted, acquire a protocol handler from the pool
		MLLProtocollBase protocollHandler=null;
		try {
			// The pool grows on demand, so acquisition fails only when creating a new handler
			// fails.
			protocollHandler = getProtocolHandler();
		} catch (EpiBaseException e1) {
			logger.log(Level.SEVERE,"Failed to acquire protocol handler",e1);
			// The caller only accepts IOException, so the failure is wrapped with its cause kept.
			throw new IOException("Failed to acquire protocol handler "+e1.getMessage(),e1);
		}
		try {
			// The finally block returns the handler to the pool even when handling the connection
			// throws.
			protocollHandler.handleInboundConnection(worker,inStream,outStream);
		}finally {
			// return protocol handler to pool
			releaseProtocolHandler(protocollHandler);
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.InboundChannel#getName()
	 */
	@Override
	public QName getName() {
		return name;
	}

	/**
	 * Acquires state of mllp protocoll handlers
	 * @return sum over all records
	 */
	private StateInfoRecord getMllpState() {
		StateInfoRecord state=new StateInfoRecord();
		state.stateLastError="";
		// The lock is held on passiveHandlers, not allHandlers, so iterating does not overlap pool
		// changes made under the same lock.
		synchronized (passiveHandlers) {
			for (MLLProtocollBase mllp:allHandlers) {
				state.stateErrors += mllp.getErrors();
				state.stateRequests += mllp.getRequests();
				state.stateSucess += mllp.getSuccess();
				String lastError = mllp.getLastError();
				// Empty or null errors are skipped, and the rest are joined by newlines: "a" and
				// "b" give "a\nb".
				if (lastError!=null && lastError.length()>0) {
					if (state.stateLastError.length()>0) {
						state.stateLastError +="\n";
					}
					state.stateLastError += lastError;
				}
			}
		}
		return state;
	}
	
	/**
	 * Acquires state of mllp application handlers
	 * @return sum over all records
	 */
	private StateInfoRecord getApplicationState() {
		StateInfoRecord state=new StateInfoRecord();
		state.stateLastError="";
		synchronized (passiveHandlers) {
			for (MLLProtocollBase mllp:allHandlers) {
				OrchestraApplicationLayer orcLayer = mllp.getApplicationLayer();
				state.stateErrors += orcLayer.getErrors();
				state.stateRequests += orcLayer.getRequests();
				state.stateSucess += orcLayer.getSuccess();
				String lastError = orcLayer.getLastError();
				if (lastError!=null && lastError.length()>0) {
					if (state.stateLastError.length()>0) {
						state.stateLastError +="\n";
					}
					state.stateLastError += lastError;
				}
			}
		}
		return state;
	}
	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.AdapterStateInfo#getState()
	 */
	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();
		adapterState.setAdapterState(isRunning ? 1 : 0);
		// Server details are read only while running, because tcpServer is null before start and
		// after stop.
		if (isRunning) {
			details.addAdapterDetail("Info", "Starttime", startTime);
			details.addAdapterDetail("Info", LocalizedStringRepository.get("description.endpoint"), tcpServer.getPort());
			details.addAdapterDetail("Info", "Active connections", tcpServer.getActiveSessions());
			details.addAdapterDetail("Info", "Connected endpoints", tcpServer.getConnectedEndpoints());
			details.addAdapterDetail("Info", "Passive connections", tcpServer.getPassiveSessions());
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

	/**
	 * Initializes the inbound channel before first use
	 * @param config configuration
	 * @throws EpiBaseException
	 */
	@Override
	public void init(Channel config) throws EpiBaseException {
		kpiManager = KpiChannelFactory.getOrInit(config);
		
		mllpConfig=(MLLPConfigInbound)config;
		standardHandler=new ProcessStandardhandler(config.getQualifiedName().toString(),true);
		
		// Connect to the server
		Reference<EnvironmentEntry> endPoint=mllpConfig.getTcpEndPoint();
		if (endPoint==null) {
			throw new ConfigurationException("No TCP endpoint configured");
		}
		LandscapeDirectory landscapeDirectory=(LandscapeDirectory)ServiceRegistry.getServiceInstance("LandscapeDirectory",LandscapeDirectory.class);
		ConnectionFactory connectionFactory=landscapeDirectory.getConnectionFactory(endPoint,ConnectionFactory.class);
		TCPEndpointData endpoint=(TCPEndpointData)connectionFactory.getEntry();
		// create number of specified connections; under the lock, as connections and state
		// queries use both lists on other threads. Handlers of an earlier configuration are dropped.
		synchronized (passiveHandlers) {
			passiveHandlers.clear();
			allHandlers.clear();
			for (int i = 0; i < endpoint.getConnection() ; i++) {
				passiveHandlers.add(createProtocolHandler());
			}
		}
	}

	/**
	 * Acquires a new protocol handler
	 * @return protocol handler - never null
	 * @throws EpiBaseException
	 */
	private MLLProtocollBase getProtocolHandler() throws EpiBaseException {
		// The lock on passiveHandlers also guards allHandlers. A new handler is created while the
		// lock is held, so other connections wait until it exists.
		synchronized (passiveHandlers) {
			if (passiveHandlers.size()>0) {
				return passiveHandlers.remove(0);
			}
			// no unused handler left - create a new one
			// within a runtime context for this operation
			RuntimeContextHandle contextHandle=RuntimeContext.createContext(false);
			try {
				return createProtocolHandler();
			}finally {
				contextHandle.close();
			}
		}
	}

	/**
	 * Releases a protocol handler
	 * The caller must no longer use the handler
	 * @param handler hande to release
	 */
	private void releaseProtocolHandler(MLLProtocollBase handler) {
		synchronized (passiveHandlers) {
			// a handler dropped by a reconfigure while it was busy is not pooled again
			if (allHandlers.contains(handler)) {
				passiveHandlers.add(handler);
			}
		}
	}

	/**
	 * Creates a new protocol handler
	 * @return protocol handler - never null
	 * @throws EpiBaseException 
	 */
	private MLLProtocollBase createProtocolHandler() throws EpiBaseException {
		logger.entering(getClass().getSimpleName(),"createProtocollHandler");
		OrchestraHL7Layer hl7Layer=new OrchestraHL7Layer();
		MLLProtocollBase mllpBase=null;
		hl7Layer.init(mllpConfig,mllpConfig.getQualifiedName(),qosLevel,standardHandler);
		// The acknowledgement flag picks the protocol: V2 when acknowledgements are required, V1
		// when they are not.
		if (mllpConfig.isNeedAcknowldegement()) {
			logger.log(Level.FINE,"Creation MLLP-Protocol, Version V2");
			mllpBase=new MLLPProtocolV2(kpiManager, hl7Layer,mllpConfig.isSignalEndOfConnection(),mllpConfig.getReference(),mllpConfig.getInboundFrameChars(),mllpConfig.getMaxNumberOfJunkBytes(),mllpConfig.getOutboundFrameChars());
		}else {
			logger.log(Level.FINE,"Creation MLLP-Protocol, Version V1");
			mllpBase=new MLLPProtocolV1(kpiManager, hl7Layer,mllpConfig.isSignalEndOfConnection(),mllpConfig.getReference(),mllpConfig.getInboundFrameChars(),mllpConfig.getMaxNumberOfJunkBytes(),mllpConfig.getOutboundFrameChars());
		}
		// Every handler of the current configuration is kept here, so the state counters cover
		// all of them, whether idle or busy.
		allHandlers.add(mllpBase);
		return mllpBase;
	}

	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.InboundChannel#reConfigure(emds.epi.decl.modell.Channel)
	 */
	@Override
	public void reConfigure(Channel config) throws EpiBaseException {
		init(config);
	}

	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.InboundChannel#resetAdapterState()
	 */
	@Override
	public void resetAdapterState() {
		synchronized (passiveHandlers) {
			for (MLLProtocollBase mllp:allHandlers) {
				mllp.resetState();
			}
		}
		kpiManager.onResetChannel();
	}

	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.InboundChannel#setName(javax.xml.namespace.QName)
	 */
	@Override
	public void setName(QName channelName) {
		name = channelName;
	}

	/**
	 * Creates a scenario context for logging purposes
	 * @return scenario context
	 */
	private ScenarioContext createScenarioContext() {
		// The result is null before init has set the configuration.
		if (mllpConfig!=null) {
			return EventHelper.createScenarioContext(
					this.getClass().getSimpleName(), mllpConfig.getProcessScenarioID(),
					EventHelper.createElementContext(mllpConfig.getReference()),
					null);
		}
		return null;
	}
	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.InboundChannel#start()
	 */
	@Override
	public void start() throws EpiBaseException {
		// Connect to the server
		LandscapeDirectory landscapeDirectory=(LandscapeDirectory)ServiceRegistry.getServiceInstance("LandscapeDirectory",LandscapeDirectory.class);
		ConnectionFactory connectionFactory=landscapeDirectory.getConnectionFactory(mllpConfig.getTcpEndPoint(),ConnectionFactory.class);
		// start Worker with scenario context to allow usage of helper-function
		tcpServer=new TCPServerWorkerPool(this,createScenarioContext());
		tcpServer.init((TCPEndpointData)connectionFactory.getEntry());
		tcpServer.startup();
		// The instance counts as running only after startup succeeds; the landscape listener is
		// registered last, so change events always find a tcpServer.
		isRunning = true;
		startTime = new Date();
		landscapeDirectory.registerChangeListener(mllpConfig.getProcessScenarioID(), this);
	}

	/*
	 * (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.InboundChannel#stop()
	 */
	@Override
	public void stop() throws EpiBaseException {
		LandscapeDirectory landscapeDirectory=(LandscapeDirectory)ServiceRegistry.getServiceInstance("LandscapeDirectory",LandscapeDirectory.class);
		landscapeDirectory.removeChangeListener(mllpConfig.getProcessScenarioID(), this);
		standardHandler.signalStopOfInboundChannels();
		// The null check lets stop run even when start never created the server.
		if (tcpServer !=null) {
			tcpServer.shutdown();
			tcpServer=null;
		}
		isRunning = false;
	}
	/**
	 * Checks if landscape change is interesting
	 * i.e. if it concerns the configured TCP endpoint
	 */
	public boolean isInteresting(Reference<EnvironmentEntry> entry) {
		return entry.equals(mllpConfig.getTcpEndPoint());
	}

	/**
	* Event is sent if the landscape data change
	* This function is called on event thread, so long operations should
	* be handled at other context
	* @param environmentEntry modification from the landscape-entry described by reference
	*/
	public void onEnvironmentEntryChanged(EnvironmentEntry environmentEntry) {
		// An endpoint change restarts the server only while it is running; a stopped channel picks
		// up the new data on its next start.
		if (tcpServer!=null) {
			tcpServer.shutdown();
			// Do create tcp server after shutting down and not in separate thread  - is done as result of event
			tcpServer=new TCPServerWorkerPool(this,createScenarioContext());
			// The changed entry must be TCP endpoint data; isInteresting passes only changes to
			// the configured endpoint.
			tcpServer.init((TCPEndpointData)environmentEntry);
			tcpServer.startup();
		}
	}
	@Override
	public void assignEventPublisher(EventPublisher eventPublisher) {
		standardHandler.assignEventPublisher(eventPublisher);
	}
	
	@Override
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer outgoingMessage, Serializable trigger) {
		// The trigger must be a String; any other type fails with a ClassCastException.
		standardHandler.signalReceivedData(processSignal,(String)trigger,outgoingMessage);
	}
	/** Assembled QOS specification */
	protected ChannelQOSLevel qosLevel = new ChannelQOSLevel();
	@Override
	public void setRequiredQOS(ChannelQOSLevel requiredQOS) {
		// Requirements add up across calls; each call combines with the current level instead of
		// replacing it.
		qosLevel.combine(requiredQOS);
	}
}
