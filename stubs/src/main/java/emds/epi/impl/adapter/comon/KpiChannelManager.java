// Stand-in for the host's KPI manager of a channel: plain invocation counters.
package emds.epi.impl.adapter.comon;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the invocations of a channel.
 */
public class KpiChannelManager {

	private final AtomicLong started = new AtomicLong();
	private final AtomicLong ok = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();

	public void onInvocationStart() {
		this.started.incrementAndGet();
	}

	public void onInvocationOk() {
		this.ok.incrementAndGet();
	}

	public void onInvocationErr() {
		this.failed.incrementAndGet();
	}

	public void onResetChannel() {
		this.started.set(0);
		this.ok.set(0);
		this.failed.set(0);
	}
}
