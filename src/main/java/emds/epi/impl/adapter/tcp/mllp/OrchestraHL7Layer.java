/*
 * Reads one HL7 message per request from an input stream, hands it to the process engine as a
 * fired event, and then writes back either the process reply or a configured HL7 acknowledgement.
 * init must run first; it builds the chains and the three ack-text parsers. handleRequest resets
 * the per-request fields, reads and signals the message, and on failure chooses the error or
 * rejected ack. handleResponse then reads those same fields, so for each request the two calls
 * must come in that order. Counters of requests, successes and errors are kept for monitoring, and
 * resetState clears them.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.stream.segpars.Escape;
import emds.epi.impl.adapter.stream.segpars.HL7AckExprFactory;
import emds.epi.impl.adapter.stream.segpars.HL7Util;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.DynamicParameterParser;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class OrchestraHL7Layer implements OrchestraApplicationLayer {

	private InboundStreamChain inboundStreamHandler;
	private OutboundStreamChain outboundStreamHandler;
	/**
	 * Same object as the outbound chain unless outbound steps are overwritten; both stay null when
	 * the layer is neither synchronous nor app-acknowledging.
	 */
	private OutboundStreamChain errorStreamHandler;

	private MLLPConfigInbound mllpConfig;
	private ChannelQOSLevel qosLevel;
	private QName name;
	private ProcessStandardhandler standardHandler;
	/**
	 * Timeout in milliseconds for waiting on a synchronous process reply.
	 */
	private long synchronousTimeout;

	/**
	 * Set only when a synchronous process returns SUCCESS with an "MSG" variable; otherwise null,
	 * and handleResponse falls back to the ack branch.
	 */
	private Message responseMessage = null;
	/**
	 * Header passed to buildText for the ack; replaced by the error context when a
	 * TechnicalContextException is caught.
	 */
	private Message genericMSH = null;
	private Message requestMessage = null;

	private DynamicParameterParser parserSuccessAck;
	private DynamicParameterParser parserErrorAck;
	private DynamicParameterParser parserRejectAck;
	/**
	 * Points at one of the three parsers above and selects which ack text handleResponse builds.
	 */
	private DynamicParameterParser responseParameter;

	private Escape parserSuccessAckEscape;
	private Escape parserErrorAckEscape;
	/**
	 * Each escape is inferred from its own pattern and applied to every value set on the matching
	 * parser.
	 */
	private Escape parserRejectedAckEscape;

	// control values shared between the inbound and outbound stream chains of one request
	private Map<String, Object> controlProps = new HashMap<String, Object>();

	/**
	 * Action label for the system event and the throwable context published on a receive failure.
	 */
	private static String ACTION_RECEIVE = "Receive of HL7-Message";

	public void init(MLLPConfigInbound mllpConfig, 
                     QName name, 
                     ChannelQOSLevel qosLevel,
                     ProcessStandardhandler standardHandler) throws EpiBaseException {
        this.standardHandler = standardHandler;
        this.name = name;
        this.mllpConfig = mllpConfig;
        this.qosLevel = qosLevel;
        this.inboundStreamHandler = createInboundStreamChain();
        // The outbound chains are built only under the same flags that let handleResponse use
        // them.
        if (mllpConfig.isSynchronous() || mllpConfig.isAppAcknowledge()) {
            this.outboundStreamHandler = createOutboundStreamChain();
            this.errorStreamHandler = createErrorStreamChain(outboundStreamHandler);
        }
        // With no timeout configured, the wait is 250000 ms, that is 250 s.
        synchronousTimeout = mllpConfig.getTimeout() == null ? 250000 : mllpConfig.getTimeout().getMillis();

        parserSuccessAck = new DynamicParameterParser(mllpConfig.getSuccessAckPattern(), new HL7AckExprFactory());
        parserErrorAck = new DynamicParameterParser(mllpConfig.getErrorAckPattern(), new HL7AckExprFactory());
        parserRejectAck = new DynamicParameterParser(mllpConfig.getRejectAckPattern(), new HL7AckExprFactory());

        parserSuccessAckEscape = HL7Util.inferEscape(mllpConfig.getSuccessAckPattern());
        parserErrorAckEscape = HL7Util.inferEscape(mllpConfig.getErrorAckPattern());
        parserRejectedAckEscape = HL7Util.inferEscape(mllpConfig.getRejectAckPattern());
	}

	private void setSuccessAckValue(String name, String value) {
		// Escaping uses the escape inferred from the success pattern, so values follow that
		// pattern's HL7 encoding.
		parserSuccessAck.setParameter(name, parserSuccessAckEscape.escape(value));
	}

	private void setErrorAckValue(String name, String value) {
		parserErrorAck.setParameter(name, parserErrorAckEscape.escape(value));
	}

	private void setRejectedAckValue(String name, String value) {
		parserRejectAck.setParameter(name, parserRejectedAckEscape.escape(value));
	}

	/**
	 * Runs at the start of every request. It clears all three parsers and refills ACK.CODE and
	 * ACK.TEXT from the configuration with an empty ACK.DETAIL, so a detail set for an earlier
	 * request is not reused. The success parser is selected as the default.
	 */
	private void initDefaultAck() {
		parserSuccessAck.clear();
		setSuccessAckValue("ACK.CODE", mllpConfig.getSuccessfullAck());
		setSuccessAckValue("ACK.TEXT", mllpConfig.getSuccessfullMessage());
		setSuccessAckValue("ACK.DETAIL", "");
		responseParameter = parserSuccessAck;

		parserErrorAck.clear();
		setErrorAckValue("ACK.CODE", mllpConfig.getErrorAck());
		setErrorAckValue("ACK.TEXT", mllpConfig.getErrorMessage());
		setErrorAckValue("ACK.DETAIL", "");

		parserRejectAck.clear();
		setRejectedAckValue("ACK.CODE", mllpConfig.getRejectedAck());
		setRejectedAckValue("ACK.TEXT", mllpConfig.getRejectedMessage());
		setRejectedAckValue("ACK.DETAIL", "");
	}

	private void setErrorAck(String text) {
		// Only the detail changes; code and text keep the configured values set by initDefaultAck.
		responseParameter = parserErrorAck;
		setErrorAckValue("ACK.DETAIL", text);
	}

	private void setRejectedAck(String text) {
		responseParameter = parserRejectAck;
		setRejectedAckValue("ACK.DETAIL", text);
	}

	public InboundStreamChain createInboundStreamChain() throws EpiBaseException {
		MessageSerializationConfig serConfig = mllpConfig.getSerializationConfig(SerializerMode.INGOING);
		List<StreamStepConfig> steps = mllpConfig.getStreamSteps(SerializerMode.INGOING);

		MessageSerializerFactory serFactory = MessageSerializerFactoryImpl.getInstance();
		MessageDeSerializer deSerializer = serFactory.createMessageDeSerializer(mllpConfig.getProcessScenarioID(), serConfig);

		// The inbound chain uses the INGOING serialization config and stream steps.
		return new InboundStreamChain(deSerializer, steps, mllpConfig);
	}

	public OutboundStreamChain createOutboundStreamChain() throws EpiBaseException {
		MessageSerializationConfig serConfig = mllpConfig.getSerializationConfig(SerializerMode.OUTGOING);
		List<StreamStepConfig> steps = mllpConfig.getStreamSteps(SerializerMode.OUTGOING);

		MessageSerializerFactory serFactory = MessageSerializerFactoryImpl.getInstance();
		MessageSerializer serializer = serFactory.createMessageSerializer(mllpConfig.getProcessScenarioID(), serConfig);

		return new OutboundStreamChain(serializer, steps, mllpConfig);
	}

	public OutboundStreamChain createErrorStreamChain(OutboundStreamChain defaultHandler) throws EpiBaseException {
		// Without the overwrite flag, acks go through the same chain as responses.
		if (!mllpConfig.isOverwriteOutboundSteps()) {
			return defaultHandler;
		}

		List<StreamStepConfig> steps = mllpConfig.getAckOutboundSteps();

		// Built with a null serializer; in the shown code it is used only through
		// writeBytesDirect, which takes ready-made bytes.
		return new OutboundStreamChain(null, steps, mllpConfig);
	}

	@Override
	public boolean handleRequest(InputStream in) {

		RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());
		// Per-request state is cleared before reading, so a failure early in this request cannot
		// leave the previous request's message or header for handleResponse.
		requestMessage = null;
		responseMessage = null;
		genericMSH = null;
		requests++;
		initDefaultAck();
		controlProps.clear();

		try {
			Map<String, String> props = new HashMap<String, String>();
			props.put("ORIGINATOR", mllpConfig.getQualifiedName().toString());
			HL7Util.aquireGenericMessageHeader(props);
			this.requestMessage = inboundStreamHandler.readMessageFromStream(in, props, this.qosLevel.isOptimizeForMassdata(), controlProps);
			genericMSH = HL7Util.getGenericMessageHeader();
			FiredEvent llpReceived = new FiredEvent(this.name, qosLevel.getQos(), mllpConfig.getReference());
			// The message travels under the variable "MSG", and the synchronous reply is read back
			// from the same name.
			llpReceived.getEventProperties().setVariable("MSG", requestMessage);

			if (mllpConfig.isSynchronous()) {
				SignalContainer lastSignal = this.standardHandler.signalSynchronousMessage(contextHandle, llpReceived, synchronousTimeout, qosLevel);
				// The handle now belongs to the handler; nulling it keeps the catch rollback and
				// the finally close from acting on it here.
				contextHandle = null;
				// Only SUCCESS yields a reply. If the data holds no "MSG", responseMessage stays
				// null and, with app-acknowledge set, the success ack is written instead.
				if (lastSignal.getProcessSignal() == ProcessSignal.SUCCESS) {
					responseMessage = (Message) lastSignal.getData().getVariable("MSG");
				}
				else { 
					// Used when the signal has no data or no default error.
					String detailText = "No description available";
					if (lastSignal.getData() != null && lastSignal.getData().getDefaultError() != null) {
						detailText = lastSignal.getData().getDefaultError().getErrorMessage();
					}
					// A rejected request counts as an error and, like a failed one, returns
					// isAppAcknowledge: the rejected ack is written only when it is configured.
					setRejectedAck(detailText);
					error++;
					lastError = detailText;
					return this.mllpConfig.isAppAcknowledge();
				}
			}
			else {
				// No reply is expected here, so handleResponse writes an ack only when
				// app-acknowledge is configured.
				this.standardHandler.signalAsynchronousMessage(contextHandle, llpReceived, qosLevel);
			}

			contextHandle = null;
			// A successful request returns true whatever the acknowledge settings; a failed or
			// rejected one returns isAppAcknowledge.
			successfull++;
			return true;

		}
		catch (Exception e) {
			// Error will generate system event
			EventService eventService = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
			EventClient eventClient = eventService.getEventClient();
			SystemEvent tokenEvent = new SystemEvent(EventType.ERROR, EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED, e.getMessage(),
					EventHelper.createScenarioContext(ACTION_RECEIVE, mllpConfig.getReference().getProcessScenarioID(),
							EventHelper.createElementContext(mllpConfig.getReference()), null),
					EventHelper.createFromThrowable(ACTION_RECEIVE, e));
			eventClient.publishEventEnforced(tokenEvent);

			error++;
			lastError = e.getMessage();
			LogHelper.logWarning("Orchestra application layer for HL7. Failed to handle request", e);
			// A TechnicalException that can be repeated selects the error ack and one that cannot
			// selects the rejected ack. Any other exception selects the error ack.
			if (e instanceof TechnicalException) {
				TechnicalException te = (TechnicalException) e;
				if (te.canRepeatAction()) {
					setErrorAck(e.getMessage());
				}
				else {
					setRejectedAck(e.getMessage());
				}
			}
			else {
				setErrorAck(e.getMessage());
			}
			if (e instanceof TechnicalContextException) {
				genericMSH = ((TechnicalContextException) e).getErrorContext();
			}
			// Rolls back only when the handle was not yet handed to the standard handler.
			if (contextHandle != null) contextHandle.rollback();
		}
		finally {
			// Also covers the success path, where the handle is already null.
			if (contextHandle != null && !contextHandle.isClosed()) {
				contextHandle.close();
			}
		}

		// Reached only after an exception.
		return this.mllpConfig.isAppAcknowledge();
	}

	@Override
	public boolean handleResponse(OutputStream out) throws EpiBaseException {
		// Picks one of three outputs: the serialized reply for a synchronous request that has one,
		// the ack text when app-acknowledge is set, and otherwise nothing, with false returned.
		if (this.mllpConfig.isSynchronous() && responseMessage != null) {
			RuntimeContextHandle runtimeContext = RuntimeContext.createContext(false, qosLevel.getQos());
			try {
				this.outboundStreamHandler.writeMessageToStream(out, responseMessage, null, controlProps);
				runtimeContext.commit();
				return true;
			}
			catch (EpiBaseException e) {
				runtimeContext.rollback();
				error++;
				lastError = e.getMessage();
				LogHelper.logWarning("Orchestra application layer for HL7. Failed to write response", e);
				// The failure is counted and then rethrown unchanged to the caller.
				throw e;
			}
			finally {
				runtimeContext.close();
			}
		}
		else if (this.mllpConfig.isAppAcknowledge()) {
			RuntimeContextHandle runtimeContext = RuntimeContext.createContext(false);
			try {
				// Fills the chosen pattern with the ACK parameters and the stored header, then
				// encodes the text with the configured encoding.
				String response = responseParameter.buildText(genericMSH);
				this.errorStreamHandler.writeBytesDirect(out, response.getBytes(mllpConfig.getEncoding()), requestMessage, null, controlProps);
				runtimeContext.commit();
				return true;
			}
			catch (Exception e) {
				runtimeContext.rollback();
				error++;
				lastError = e.getMessage();
				LogHelper.logWarning("Orchestra application layer for HL7. Failed to standard acknowledge", e);
				// Any failure, including an encoding error, reaches the caller as a
				// TechnicalException.
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_result"), e, true);
			}
			finally {
				runtimeContext.close();
			}
		}
		else {
			return false;
		}
	}


	/**
	 * Monitoring counters. A request is counted before processing, and write failures in
	 * handleResponse also add to error.
	 */
	private long requests, successfull, error;
	private String lastError;

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public long getRequests() {
		return requests;
	}

	@Override
	public long getSuccess() {
		return successfull;
	}

	@Override
	public long getErrors() {
		return error;
	}

	@Override
	public void resetState() {
		// Clears only the counters and last error, not the per-request state.
		error = successfull = requests = 0;
		lastError = null;
	}


}
