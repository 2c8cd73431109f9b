/*
 * Runs the MLLP side of one inbound TCP connection. handleInboundConnection wraps the socket
 * streams in an MLLPReader and MLLPWriter built from the inbound and outbound frame characters,
 * then passes each framed packet to the subclass's handleProtocol until the reader returns null.
 * Around each packet it counts requests and successes, refreshes the worker's timestamp and
 * reports start and success to the KPI manager. A failure is counted, kept as the last error,
 * reported as an event and rethrown as an IOException. resetState clears these plain counter
 * fields together with those of the application layer.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.tcp.TCPWorker;
import emds.util.EventHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MLLProtocollBase {

	private final boolean showDisconnect;
	private final Reference<Channel> channelReference;
	private final ScenarioContext scenarioContext;
	private final MLLPFrameCharacters mllpInChars;
	private final int maxNumberOfJunkBytes;
	private final MLLPFrameCharacters mllpOutChars;
	private final KpiChannelManager kpiManager;
	
	/*
	 * Counters of handled requests
	 */
	private long requests;
	private long successfull;
	private long error;
	private String lastError;
	
	protected final OrchestraApplicationLayer applicationLayer;
	
	public MLLProtocollBase(OrchestraApplicationLayer applicationLayer, KpiChannelManager kpiManager, boolean showDisconnect, Reference<Channel> channelReference, MLLPFrameCharacters mllpInChars, int maxNumberOfJunkBytes, MLLPFrameCharacters mllpOutChars) {
		this.applicationLayer = applicationLayer;
		this.kpiManager = kpiManager;
		this.showDisconnect = showDisconnect;
		this.channelReference = channelReference;
		// channelReference must already be assigned here, because the context is built from its
		// process scenario ID and element context.
		this.scenarioContext = createScenarioContextInt();
		this.mllpInChars = mllpInChars;
		this.maxNumberOfJunkBytes = maxNumberOfJunkBytes;
		this.mllpOutChars = mllpOutChars;
	}
	
	public OrchestraApplicationLayer getApplicationLayer() {
		return applicationLayer;
	}
	
	private ScenarioContext createScenarioContextInt() {
		return EventHelper.createScenarioContext(getClass().getSimpleName(), channelReference.getProcessScenarioID(), EventHelper.createElementContext(channelReference), null);
	}
	
	public String getLastError() {
		return lastError;
	}

	public long getRequests() {
		return requests;
	}

	public long getSuccess() {
		return successfull;
	}

	public long getErrors() {
		return error;
	}

	public void resetState() {
		// The chained assignment zeroes all three counters; the application layer is reset only
		// when one was given.
		error = requests = successfull = 0;
		lastError = null;
		
		if ( applicationLayer != null )
			applicationLayer.resetState();
	}
	
	
	/**
	 * Called once per framed packet: the subclass reads the message from packet and may use reader
	 * and writer on the same connection; any exception it throws ends the connection loop.
	 */
	protected abstract void handleProtocol(MLLPReader reader, InputStream packet, MLLPWriter writer) throws IOException, EpiBaseException;

	public void handleInboundConnection(TCPWorker worker, InputStream in, OutputStream out) throws IOException {
		
		String clientInfo = worker.getClientInfo();
		if ( channelReference != null ) {
			clientInfo += " - " + channelReference.toString();
		}
		
		final MLLPReader reader = new MLLPReader(mllpInChars, in, maxNumberOfJunkBytes, clientInfo);
		final MLLPWriter writer = new MLLPWriter(mllpOutChars, out);
		InputStream paket = null;

		try {
			if ( showDisconnect ) {
				EventHelper.notifyEvent(EventType.INFO, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, 
										"MLLP: Client [%s] connected to mllp channel.", scenarioContext, null, clientInfo);
			}
	
			while ((paket = reader.readNextPaket()) != null) {
				// requests is raised before handling and successfull only after handleProtocol
				// returns, so a packet that throws counts as a request but not as a success.
				requests++;
				worker.setTimestamp();
				
				kpiManager.onInvocationStart();
				handleProtocol(reader, paket, writer);
				kpiManager.onInvocationOk();
				
				successfull++;
			}
			
			if ( showDisconnect ) {
				EventHelper.notifyEvent(EventType.WARNING, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, 
									    "MLLP: Connection to client [%s] closed.", scenarioContext, null, clientInfo);
			}
		}
		catch (Exception e) {
			// When the worker is no longer running, the exception is dropped and the method
			// returns normally, with no counter, KPI or event update.
			if ( worker.isRunning()==true ) {
				
				// The KPI error is recorded even when the check below returns early.
				kpiManager.onInvocationErr();
				
				if ( reader.getReceivedByteCount() == 0 ) {
					// nothing was received, so there is nothing to report
					return;
				}
	
				error++;
				lastError = e.getMessage();

				EventHelper.notifyEvent(EventType.ERROR, EventSource.COMMUNICATION_ENGINE, EventAction.UNDEFINED, 
										"MLLP: Connection to client [%s] closed with error. [%s]", scenarioContext, 
										EventHelper.createFromThrowable("MLLP Lower Layer Protocol", e), clientInfo, lastError);

				// IOExceptions propagate unchanged and any other exception is wrapped, so callers
				// only have to handle IOException.
				if (e instanceof IOException) {
					throw ((IOException) e);
				} 
				else {
					throw new IOException("failed to read mllp message", e);
				}
			}
		}
	}

}
