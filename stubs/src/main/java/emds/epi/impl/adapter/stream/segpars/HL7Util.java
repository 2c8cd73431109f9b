// Stand-in for the host's HL7 helper: records the MSH of the message read on this thread, infers escaping.
package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.server.message.Message;

import java.util.Map;

/**
 * HL7 helpers.
 */
public class HL7Util {

	private static final String HEADER_REQUESTED = "hl7.genericMessageHeader";
	private static final ThreadLocal<Message> HEADER = new ThreadLocal<Message>();

	/**
	 * Marks the props so that the de-serializer records the MSH of the message it reads on this
	 * thread; forgets the header recorded before.
	 */
	public static void aquireGenericMessageHeader(Map<String, String> props) {
		props.put(HEADER_REQUESTED, "true");
		HEADER.remove();
	}

	/**
	 * Called by the de-serializer with the MSH it read.
	 */
	public static void recordGenericMessageHeader(Map<String, String> props, Message header) {
		if (props != null && "true".equals(props.get(HEADER_REQUESTED))) {
			HEADER.set(header);
		}
	}

	/**
	 * @return the MSH recorded on this thread, null if none
	 */
	public static Message getGenericMessageHeader() {
		return HEADER.get();
	}

	public static Escape inferEscape(String pattern) {
		return new Escape(pattern);
	}
}
