/*
 * Holds the settings of an inbound MLLP channel: a TCP endpoint reference, whether and how to
 * acknowledge received messages, acknowledgement templates, text encoding, frame characters for
 * each direction, a junk-byte limit, timing settings and extra stream steps for acknowledgements.
 * copyState copies all of it into another instance of this class and duplicates the Duration,
 * frame-character and step objects. Several getters stand in a default when a field is null. The
 * three ack pattern setters store null when handed that default, so an unset pattern stays unset
 * through a get and set round trip.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.StreamChannel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

public class MLLPConfigInbound extends StreamChannel {
	
	private Duration synchronouTimeout;
	private Reference<EnvironmentEntry> tcpEndPoint;
	private boolean needAcknowldegement;
	private boolean appAcknowledge;
	/**
	 * AA, AE and AR are the HL7 acknowledgement codes for accept, error and reject, each paired
	 * with the default text below it.
	 */
	private String successfullAck = "AA";
	private String successfullMessage = "Success";
	private String errorAck = "AE";
	private String errorMessage = "An error occurred during message processing";
	private String rejectedAck = "AR";
	private String rejectedMessage = "Failed to serialize message";
	private boolean rejectDetail;
	private boolean errorDetail;
	/**
	 * Null means the built-in template that the getters return.
	 */
	private String successAckPattern;
	private String errorAckPattern;
	private String rejectAckPattern;
	private String encoding;
	private boolean signalEndOfConnection;
	private boolean synchronous;
	private Duration timeout;
	/**
	 * Starts empty, but setAckOutboundSteps may store null; copyState and isOverwriteOutboundSteps
	 * check for that.
	 */
	private List<StreamStepConfig> ackOutboundSteps = new ArrayList<StreamStepConfig>();
	private boolean overwriteOutboundSteps = false;
	private MLLPFrameCharacters inboundFrameChars;
	/**
	 * Zero unless set; copyState copies it as is.
	 */
	private int maxNumberOfJunkBytes;
	private MLLPFrameCharacters outboundFrameChars;
	private boolean initConnection;	

	public MLLPConfigInbound(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		
	}
	


	/**
	 * The endpoint reference is appended after the superclass's references, and is added even when
	 * null.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(this.tcpEndPoint);
	}

	
	
	/**
	 * Gives the channel a default request-response service interface named DEFAULT_INTERFACE.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true, null);
	}


	public boolean supportsCopy() {
		return true;
	}
	
	
	/**
	 * The target must be an MLLPConfigInbound or the cast throws ClassCastException. Null
	 * Durations and frame characters in this instance are skipped, so the target keeps its own
	 * values for them. The endpoint reference and the strings are shared rather than copied.
	 */
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		MLLPConfigInbound targetConfig = (MLLPConfigInbound) target;
		super.copyState(scenario, targetConfig);
		if (synchronouTimeout != null) {
			targetConfig.synchronouTimeout = new Duration(this.synchronouTimeout);
		}		
		targetConfig.tcpEndPoint = this.tcpEndPoint;
		targetConfig.needAcknowldegement = this.needAcknowldegement;
		targetConfig.appAcknowledge =  this.appAcknowledge;
		targetConfig.successfullAck = this.successfullAck;
		targetConfig.successfullMessage = this.successfullMessage;
		targetConfig.errorAck = this.errorAck;
		targetConfig.errorMessage = this.errorMessage;
		targetConfig.rejectedAck = this.rejectedAck;
		targetConfig.rejectedMessage = this.rejectedMessage;
		targetConfig.rejectDetail = this.rejectDetail;
		targetConfig.errorDetail = this.errorDetail;
		targetConfig.successAckPattern = this.successAckPattern;
		targetConfig.errorAckPattern = this.errorAckPattern;
		targetConfig.rejectAckPattern = this.rejectAckPattern;
		targetConfig.encoding = this.encoding;
		targetConfig.signalEndOfConnection = this.signalEndOfConnection;
		targetConfig.synchronous = this.synchronous;
		if (timeout!=null) {
			targetConfig.timeout = new Duration(this.timeout);
		}
		targetConfig.overwriteOutboundSteps = this.overwriteOutboundSteps;
		if (this.ackOutboundSteps != null) {
			// Clearing first replaces the target's steps instead of appending to them, and cloning
			// each step keeps later edits on either side apart. When this list is null, the
			// target's list is left as it is.
			targetConfig.ackOutboundSteps.clear();
			for (StreamStepConfig step : this.ackOutboundSteps) {
				StreamStepConfig newStep = step.clone();
				targetConfig.ackOutboundSteps.add(newStep);
			}
		}
		if (this.inboundFrameChars != null) {
			targetConfig.inboundFrameChars = new MLLPFrameCharacters(this.inboundFrameChars);
		}
		if (this.outboundFrameChars != null) {
			targetConfig.outboundFrameChars = new MLLPFrameCharacters(this.outboundFrameChars);
		}
		targetConfig.maxNumberOfJunkBytes = this.maxNumberOfJunkBytes;
		targetConfig.initConnection = this.initConnection;		
	}
	
	

	public boolean isInitConnection() {
		return initConnection;
	}



	public void setInitConnection(boolean active) {
		this.initConnection = active;
	}



	public boolean isSynchronous() {
		return synchronous;
	}



	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}



	public Duration getTimeout() {
		return timeout;
	}



	public void setTimeout(Duration timeout) {
		this.timeout = timeout;
	}



	public Duration getSynchronouTimeout() {
		return synchronouTimeout;
	}



	public void setSynchronouTimeout(Duration synchronouTimeout) {
		this.synchronouTimeout = synchronouTimeout;
	}



	public Reference<EnvironmentEntry> getTcpEndPoint() {
		return tcpEndPoint;
	}



	public void setTcpEndPoint(Reference<EnvironmentEntry> tcpEndPoint) {
		this.tcpEndPoint = tcpEndPoint;
	}



	public boolean isNeedAcknowldegement() {
		return needAcknowldegement;
	}



	public void setNeedAcknowldegement(boolean needAcknowldegement) {
		this.needAcknowldegement = needAcknowldegement;
	}



	public boolean isAppAcknowledge() {
		return appAcknowledge;
	}



	public void setAppAcknowledge(boolean appAcknowledge) {
		this.appAcknowledge = appAcknowledge;
	}



	public String getSuccessfullAck() {
		return successfullAck;
	}



	public void setSuccessfullAck(String successfullAck) {
		this.successfullAck = successfullAck;
	}



	public String getSuccessfullMessage() {
		return successfullMessage;
	}



	public void setSuccessfullMessage(String successfullMessage) {
		this.successfullMessage = successfullMessage;
	}



	public String getErrorAck() {
		return errorAck;
	}



	public void setErrorAck(String errorAck) {
		this.errorAck = errorAck;
	}



	public String getErrorMessage() {
		return errorMessage;
	}



	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}



	public String getRejectedAck() {
		return rejectedAck;
	}



	public void setRejectedAck(String rejectedAck) {
		this.rejectedAck = rejectedAck;
	}



	public String getRejectedMessage() {
		return rejectedMessage;
	}



	public void setRejectedMessage(String rejectedMessage) {
		this.rejectedMessage = rejectedMessage;
	}



	public boolean isRejectDetail() {
		return rejectDetail;
	}



	public void setRejectDetail(boolean rejectDetail) {
		this.rejectDetail = rejectDetail;
	}



	public boolean isErrorDetail() {
		return errorDetail;
	}



	public void setErrorDetail(boolean errorDetail) {
		this.errorDetail = errorDetail;
	}



	/**
	 * The default is a two-segment template, an MSH header and an MSA line separated by a carriage
	 * return, built from $(...) placeholders.
	 */
	public String getSuccessAckPattern() {
		if (this.successAckPattern == null) {
			return "MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)";
		}
		return successAckPattern;
	}



	public void setSuccessAckPattern(String successAckPattern) {
		// Storing null for the default keeps set(get()) from turning an unset pattern into an
		// explicit one.
		if (successAckPattern != null && successAckPattern.equals("MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)")) {
			this.successAckPattern = null;
		} else {
			this.successAckPattern = successAckPattern;
		}
	}



	/**
	 * Falls back to the same template as the success pattern.
	 */
	public String getErrorAckPattern() {
		if (this.errorAckPattern == null) {
			return "MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)";
		}
		return errorAckPattern;
	}



	public void setErrorAckPattern(String errorAckPattern) {
		// Same null normalization as setSuccessAckPattern.
		if (errorAckPattern != null && errorAckPattern.equals("MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)")) {
			this.errorAckPattern = null;
		} else {
			this.errorAckPattern = errorAckPattern;
		}
	}



	/**
	 * Same fallback template as the other two patterns.
	 */
	public String getRejectAckPattern() {
		if (this.rejectAckPattern == null) {
			return "MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)";
		}
		return rejectAckPattern;
	}



	public void setRejectAckPattern(String rejectAckPattern) {
		// Same null normalization as the other two pattern setters.
		if (rejectAckPattern != null && rejectAckPattern.equals("MSH|^~\\&|$(MSH/MSH.5)||$(MSH/MSH.3)||$(dt:yyyyMMddHHmmss)||ACK^$(MSH/MSH.9/MSH.9.2)|$(ctrl:counter)|P|$(MSH/MSH.12)\rMSA|$(ACK.CODE)|$(MSH/MSH.10)|$(ACK.TEXT) $(ACK.DETAIL)")) {
			this.rejectAckPattern = null;
		} else {
			this.rejectAckPattern = rejectAckPattern;
		}
	}



	public String getEncoding() {
		// An unset encoding reads as UTF-8 without being stored, so copyState still copies null.
		if (this.encoding == null) return "UTF-8";
		return encoding;
	}



	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}


	
	public boolean isSignalEndOfConnection() {
		return signalEndOfConnection;
	}



	public void setSignalEndOfConnection(boolean signalEndOfConnection) {
		this.signalEndOfConnection = signalEndOfConnection;
	}
	

	
	public MLLPFrameCharacters getInboundFrameChars() {
		// When unset, each call returns a new default MLLPFrameCharacters that is not stored, so
		// changes to it are lost unless passed back through the setter.
		if (inboundFrameChars==null) return new MLLPFrameCharacters();
		return inboundFrameChars;
	}



	public void setInboundFrameChars(MLLPFrameCharacters inboundFrameChars) {
		this.inboundFrameChars = inboundFrameChars;
	}



	public int getMaxNumberOfJunkBytes() {
		return maxNumberOfJunkBytes;
	}



	public void setMaxNumberOfJunkBytes(int maxNumberOfJunkBytes) {
		this.maxNumberOfJunkBytes = maxNumberOfJunkBytes;
	}



	public MLLPFrameCharacters getOutboundFrameChars() {
		// Same unstored fallback as getInboundFrameChars.
		if (outboundFrameChars==null) return new MLLPFrameCharacters();
		return outboundFrameChars;
	}



	public void setOutboundFrameChars(MLLPFrameCharacters outboundFrameChars) {
		this.outboundFrameChars = outboundFrameChars;
	}



	public boolean isOverwriteOutboundSteps() {
		// Reports false whenever the step list is null, whatever the flag holds.
		if (this.ackOutboundSteps==null) return false;
		return overwriteOutboundSteps;
	}



	public void setOverwriteOutboundSteps(boolean overwriteOutboundSteps) {
		this.overwriteOutboundSteps = overwriteOutboundSteps;
	}



	/**
	 * Returns the live list, so changes made through it alter this configuration.
	 */
	public List<StreamStepConfig> getAckOutboundSteps() {
		return ackOutboundSteps;
	}



	public void setAckOutboundSteps(List<StreamStepConfig> ackOutboundSteps) {
		this.ackOutboundSteps = ackOutboundSteps;
	}
}
