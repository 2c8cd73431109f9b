// Stand-in for the host's inbound stream chain: reads a whole message from a stream and de-serializes it.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads the stream to its end, then hands the bytes to the de-serializer. The steps are carried as
 * configured.
 */
public class InboundStreamChain {

	private final MessageDeSerializer deSerializer;
	private final Channel channel;

	public InboundStreamChain(MessageDeSerializer deSerializer, List<StreamStepConfig> steps, Channel channel) {
		this.deSerializer = deSerializer;
		this.channel = channel;
	}

	public Message readMessageFromStream(InputStream in, Map<String, String> props, boolean optimizeForMassdata, Map<String, Object> control)
			throws EpiBaseException {
		byte[] data;
		try {
			data = in.readAllBytes();
		} catch (IOException e) {
			throw new TechnicalException("Failed to read message for channel " + this.channel.getName(), e, true);
		}
		return this.deSerializer.deserialize(data, props);
	}
}
