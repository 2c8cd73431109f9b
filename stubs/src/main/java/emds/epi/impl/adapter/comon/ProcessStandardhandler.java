// Stand-in for the host's standard handler: hands a channel's events to the process and waits for answers.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands each event with a fresh trigger id to the assigned publisher. A synchronous call waits for
 * the answer that signalReceivedData brings for its trigger; an answer that comes before the wait
 * begins is kept.
 */
public class ProcessStandardhandler {

	private static final AtomicLong TRIGGERS = new AtomicLong();

	private final String name;
	private EventPublisher publisher;
	/** Triggers of the waiting calls, with their answer once it has come. */
	private final Map<String, SignalContainer> waiting = new HashMap<String, SignalContainer>();

	public ProcessStandardhandler(String name, boolean inbound) {
		this.name = name;
	}

	public void assignEventPublisher(EventPublisher eventPublisher) {
		this.publisher = eventPublisher;
	}

	public void signalAsynchronousMessage(RuntimeContextHandle handle, FiredEvent event, ChannelQOSLevel qos) throws EpiBaseException {
		publish(handle, event, this.name + "#" + TRIGGERS.incrementAndGet());
	}

	/**
	 * Waits up to timeoutMillis for the answer; without one, a failure whose default error says so.
	 */
	public SignalContainer signalSynchronousMessage(RuntimeContextHandle handle, FiredEvent event, long timeoutMillis, ChannelQOSLevel qos)
			throws EpiBaseException {
		String trigger = this.name + "#" + TRIGGERS.incrementAndGet();
		synchronized (this.waiting) {
			this.waiting.put(trigger, null);
		}
		try {
			publish(handle, event, trigger);
			long end = System.currentTimeMillis() + timeoutMillis;
			synchronized (this.waiting) {
				long rest = timeoutMillis;
				while (this.waiting.get(trigger) == null && rest > 0) {
					this.waiting.wait(rest);
					rest = end - System.currentTimeMillis();
				}
				SignalContainer answer = this.waiting.get(trigger);
				if (answer != null) {
					return answer;
				}
			}
			return failure("The process did not answer within " + timeoutMillis + " ms");
		} catch (InterruptedException e) {
			return failure("Interrupted while waiting for the process");
		} finally {
			synchronized (this.waiting) {
				this.waiting.remove(trigger);
			}
		}
	}

	private static SignalContainer failure(String text) {
		VariableContainer data = new VariableContainer();
		data.setDefaultError(text);
		return new SignalContainer(ProcessSignal.FAILURE, data);
	}

	/**
	 * Hands the event to the publisher and ends the context handle: commit, or rollback on failure.
	 */
	private void publish(RuntimeContextHandle handle, FiredEvent event, String trigger) throws EpiBaseException {
		try {
			if (this.publisher == null) {
				throw new TechnicalException("No process assigned to channel " + this.name, true);
			}
			this.publisher.publishEvent(event, trigger);
			handle.commit();
		} catch (EpiBaseException | RuntimeException e) {
			handle.rollback();
			throw e;
		} finally {
			handle.close();
		}
	}

	/**
	 * The answer of the process for a trigger; ignored when no call waits for it.
	 */
	public void signalReceivedData(ProcessSignal signal, String trigger, VariableContainer data) {
		synchronized (this.waiting) {
			if (this.waiting.containsKey(trigger)) {
				this.waiting.put(trigger, new SignalContainer(signal, data));
				this.waiting.notifyAll();
			}
		}
	}

	/**
	 * Releases every waiting call with a failure.
	 */
	public void signalStopOfInboundChannels() {
		synchronized (this.waiting) {
			for (Map.Entry<String, SignalContainer> entry : this.waiting.entrySet()) {
				if (entry.getValue() == null) {
					entry.setValue(failure("Channel " + this.name + " stopped"));
				}
			}
			this.waiting.notifyAll();
		}
	}
}
