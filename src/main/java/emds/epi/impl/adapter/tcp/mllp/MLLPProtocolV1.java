/*
 * Handles one received MLLP packet by passing it to the application layer and, when the request is
 * accepted, writing the framed reply. No ACK or NAK is sent in either case; all connection
 * handling is left to the base class.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.tcp.CommunicationLayerExt;

import java.io.IOException;
import java.io.InputStream;

public class MLLPProtocolV1 extends MLLProtocollBase implements CommunicationLayerExt {

	public MLLPProtocolV1(
			KpiChannelManager kpiManager,
			OrchestraApplicationLayer applicationLayer,
			boolean showDisconnect, 
			Reference<Channel> channelReference, 
			MLLPFrameCharacters mllpInChars, 
			int maxNumberOfJunkBytes, 
			MLLPFrameCharacters mllpOutChars) {
		
		super(applicationLayer, kpiManager, showDisconnect, channelReference, mllpInChars, maxNumberOfJunkBytes, mllpOutChars);
	}

	@Override
	protected void handleProtocol(MLLPReader reader, InputStream paket, MLLPWriter writer) throws IOException, EpiBaseException {
		
		// handle application data
		if (applicationLayer.handleRequest(paket)) {
			// The start frame is deferred until the first write, so an empty response writes
			// nothing.
			writer.createStartOnWrite();
			if (applicationLayer.handleResponse(writer)) {
				// The end frame is written and flushed only when handleResponse reports that a
				// reply was produced.
				writer.writeEnd();
				writer.flush();
			}
		}
	}
		
}
