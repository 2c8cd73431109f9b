// Stand-in for the host's de-serializer contract: turns the bytes of one message into a message.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.util.Map;

/**
 * Reads a message from its bytes.
 */
public interface MessageDeSerializer {

	Message deserialize(byte[] data, Map<String, String> props) throws EpiBaseException;
}
