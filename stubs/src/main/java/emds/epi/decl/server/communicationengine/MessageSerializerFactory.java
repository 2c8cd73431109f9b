// Stand-in for the host's serializer factory contract.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Makes the de-serializer and serializer of a serialization config.
 */
public interface MessageSerializerFactory {

	MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException;

	MessageSerializer createMessageSerializer(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException;
}
