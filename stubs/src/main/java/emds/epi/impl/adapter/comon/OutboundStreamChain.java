// Stand-in for the host's outbound stream chain: serializes a message, or writes given bytes, to a stream.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes messages to a stream; without a serializer only writeBytesDirect can be used. The steps
 * are carried as configured.
 */
public class OutboundStreamChain {

	private final MessageSerializer serializer;
	private final Channel channel;

	public OutboundStreamChain(MessageSerializer serializer, List<StreamStepConfig> steps, Channel channel) {
		this.serializer = serializer;
		this.channel = channel;
	}

	public void writeMessageToStream(OutputStream out, Message message, Map<String, ?> props, Map<String, Object> control) throws EpiBaseException {
		if (this.serializer == null) {
			throw new TechnicalException("No serializer for channel " + this.channel.getName(), false);
		}
		writeBytesDirect(out, this.serializer.serialize(message), message, props, control);
	}

	public void writeBytesDirect(OutputStream out, byte[] data, Message message, Map<String, ?> props, Map<String, Object> control)
			throws EpiBaseException {
		try {
			out.write(data);
		} catch (IOException e) {
			throw new TechnicalException("Failed to write message for channel " + this.channel.getName(), e, true);
		}
	}
}
