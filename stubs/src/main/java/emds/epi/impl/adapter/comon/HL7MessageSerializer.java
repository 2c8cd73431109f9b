// Stand-in for the host's HL7 de-serializer and serializer: checks and splits HL7 v2 text into segments.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.HL7Util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads HL7 v2 text: segments split on CR (LF and CRLF accepted), the first an MSH with its
 * separators, each segment id three upper-case letters or digits. Writes the text as it is.
 */
public class HL7MessageSerializer implements MessageDeSerializer, MessageSerializer {

	private final Charset charset;

	public HL7MessageSerializer(Charset charset) {
		this.charset = charset;
	}

	@Override
	public Message deserialize(byte[] data, Map<String, String> props) throws EpiBaseException {
		List<String> segments = new ArrayList<String>();
		for (String segment : new String(data, this.charset).split("\r\n|\r|\n")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		if (segments.isEmpty() || !segments.get(0).startsWith("MSH") || segments.get(0).length() < 8) {
			throw new TechnicalException("Not an HL7 message: the first segment must be MSH with its separators", false);
		}
		String msh = segments.get(0);
		Message header = new Message(msh, props);
		HL7Util.recordGenericMessageHeader(props, header);
		char fieldSeparator = msh.charAt(3);
		for (int i = 1; i < segments.size(); i++) {
			String segment = segments.get(i);
			if (!segment.matches("[A-Z0-9]{3}") && !(segment.length() > 3 && segment.substring(0, 3).matches("[A-Z0-9]{3}")
					&& segment.charAt(3) == fieldSeparator)) {
				throw new TechnicalContextException("Invalid HL7 segment " + (i + 1) + ": " + segment, false, header);
			}
		}
		return new Message(String.join("\r", segments), props);
	}

	@Override
	public byte[] serialize(Message message) throws EpiBaseException {
		return message.getText().getBytes(this.charset);
	}
}
