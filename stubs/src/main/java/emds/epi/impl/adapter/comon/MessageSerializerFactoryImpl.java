// Stand-in for the host's serializer factory: makes the HL7 de-serializer and serializer of a config.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;

import java.nio.charset.Charset;

/**
 * The one serializer factory; every config gets the HL7 de-serializer and serializer in its
 * encoding.
 */
public class MessageSerializerFactoryImpl implements MessageSerializerFactory {

	private static final MessageSerializerFactoryImpl INSTANCE = new MessageSerializerFactoryImpl();

	public static MessageSerializerFactoryImpl getInstance() {
		return INSTANCE;
	}

	@Override
	public MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException {
		return new HL7MessageSerializer(charsetOf(config));
	}

	@Override
	public MessageSerializer createMessageSerializer(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException {
		return new HL7MessageSerializer(charsetOf(config));
	}

	private static Charset charsetOf(MessageSerializationConfig config) throws ConfigurationException {
		String encoding = config == null || config.getEncoding() == null ? "UTF-8" : config.getEncoding();
		try {
			return Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Unknown encoding " + encoding);
		}
	}
}
