/*
 * Handles one received MLLP packet with acknowledgements. An accepted request is answered with an
 * ACK, followed by an optional framed reply whose acknowledgement is then read back; a rejected
 * request gets a NAK and no reply.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.tcp.CommunicationLayerExt;

import java.io.IOException;
import java.io.InputStream;

public class MLLPProtocolV2 extends MLLProtocollBase implements CommunicationLayerExt {

	public MLLPProtocolV2(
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
        	// The ACK goes out before the reply, so the peer sees it even when no reply follows.
        	writer.writeACK();
        	
        	// triggers to write a start 
        	writer.createStartOnWrite();
			if (applicationLayer.handleResponse(writer)) {
				writer.writeEnd();
				// After a reply the peer's acknowledgement is read, and this method does not
				// inspect its value.
				reader.readAknowledge();
			}
			
        } else {
        	// A request the application layer rejects gets a NAK and no response frame.
        	writer.writeNAK();
        }
	}	
	
}
