// Stand-in for the host's outbound channel contract: a channel the process calls to send a message.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An outbound channel, driven by the server: init, setName, start, serveMethod per call, stop.
 */
public interface OutboundChannel {

	void setName(QName channelName);

	QName getName();

	AdapterState getState();

	void init(Channel config) throws EpiBaseException;

	void reConfigure(Channel config) throws EpiBaseException;

	void resetAdapterState();

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;

	Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData) throws EpiBaseException;

	boolean supportsGlobalTransaction();
}
