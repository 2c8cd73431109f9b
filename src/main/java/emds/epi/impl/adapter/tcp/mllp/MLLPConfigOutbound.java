/*
 * Holds the settings of an outbound MLLP channel: a TCP data reference, whether an acknowledgement
 * is needed, whether the connection is kept alive, a server flag, timing settings, frame
 * characters for each direction and a junk-byte limit. copyState copies them into another instance
 * of this class and duplicates the Duration and frame-character objects. The frame-character
 * getters substitute a new default object when a field is null.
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
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;

import java.util.List;

public class MLLPConfigOutbound extends StreamChannel {
	
	private Duration synchronouTimeout;
	private Reference<EnvironmentEntry> tcpData;
	private boolean needAcknowldegement;
	private boolean keepConnectionAlive;
	private MLLPFrameCharacters inboundFrameChars;
	/**
	 * Zero unless set; copyState copies it as is.
	 */
	private int maxNumberOfJunkBytes;
	private MLLPFrameCharacters outboundFrameChars;
	/**
	 * Defaults to true, unlike the inbound configuration, where synchronous starts false.
	 */
	private boolean synchronous = true;
	private Duration timeout;
	private boolean server;


	public MLLPConfigOutbound(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		
	}
	

	/**
	 * Appends the TCP data reference after the superclass's references, even when it is null.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		referenceList.add(this.tcpData);
	}
	
	
	
	/**
	 * Creates the same default request-response interface, DEFAULT_INTERFACE, as the inbound
	 * configuration.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true, null);
	}


	public boolean supportsCopy() {
		return true;
	}
	
	
	/**
	 * The target must be an MLLPConfigOutbound or the cast throws ClassCastException. Null
	 * Durations and frame characters here are skipped, leaving the target's own values, and the
	 * tcpData reference is shared, not copied.
	 */
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		MLLPConfigOutbound targetConfig = (MLLPConfigOutbound) target;
		super.copyState(scenario, targetConfig);
		if (synchronouTimeout != null) {
			targetConfig.synchronouTimeout = new Duration(this.synchronouTimeout);
		}		
		targetConfig.tcpData = this.tcpData;
		targetConfig.needAcknowldegement = this.needAcknowldegement;
		targetConfig.keepConnectionAlive = this.keepConnectionAlive;
		targetConfig.synchronous = this.synchronous;
		targetConfig.server = this.server;
		if (timeout!=null) {
			targetConfig.timeout = new Duration(this.timeout);
		}
		if (this.inboundFrameChars != null) {
			targetConfig.inboundFrameChars = new MLLPFrameCharacters(this.inboundFrameChars);
		}
		if (this.outboundFrameChars != null) {
			targetConfig.outboundFrameChars = new MLLPFrameCharacters(this.outboundFrameChars);
		}
		targetConfig.maxNumberOfJunkBytes = this.maxNumberOfJunkBytes;		
	}
	
	

	public boolean isSynchronous() {
		return synchronous;
	}



	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}
	

	
	
	public boolean isServer() {
		return server;
	}



	public void setServer(boolean server) {
		this.server = server;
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



	public Reference<EnvironmentEntry> getTcpData() {
		return tcpData;
	}



	public void setTcpData(Reference<EnvironmentEntry> tcpData) {
		this.tcpData = tcpData;
	}



	public boolean isNeedAcknowldegement() {
		return needAcknowldegement;
	}



	public void setNeedAcknowldegement(boolean needAcknowldegement) {
		this.needAcknowldegement = needAcknowldegement;
	}



	public boolean isKeepConnectionAlive() {
		return keepConnectionAlive;
	}



	public void setKeepConnectionAlive(boolean keepConnectionAlive) {
		this.keepConnectionAlive = keepConnectionAlive;
	}


	
	public MLLPFrameCharacters getInboundFrameChars() {
		// An unset value yields a new default object on each call that is not stored; use the
		// setter to keep changes.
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

}
