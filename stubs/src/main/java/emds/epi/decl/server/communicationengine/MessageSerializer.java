// Stand-in for the host's serializer contract: turns a message into its bytes.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

/**
 * Writes a message as bytes.
 */
public interface MessageSerializer {

	byte[] serialize(Message message) throws EpiBaseException;
}
