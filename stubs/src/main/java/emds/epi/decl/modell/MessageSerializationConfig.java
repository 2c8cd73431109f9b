// Stand-in for the host's serialization settings: here just the character encoding of the HL7 text.
package emds.epi.decl.modell;

/**
 * How messages are turned into bytes and back: the encoding of the text. Immutable.
 */
public class MessageSerializationConfig {

	private final String encoding;

	public MessageSerializationConfig(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return this.encoding;
	}
}
