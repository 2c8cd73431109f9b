// Stand-in for the host's event publisher contract: the process engine's entry for channel events.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Receives the events of a channel. A synchronous channel waits for the answer that the process
 * gives with the trigger through the channel's onResponseMessage.
 */
public interface EventPublisher {

	void publishEvent(FiredEvent event, String trigger) throws EpiBaseException;
}
