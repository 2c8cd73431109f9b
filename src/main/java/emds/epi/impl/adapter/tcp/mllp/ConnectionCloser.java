/*
 * Closes outbound MLLP connections that have gone unused for longer than a timeout. Channels sit
 * in a doubly linked list ordered by last use, oldest first, with a map from channel to list node
 * for direct lookup. connectionUsed moves a channel to the newest end and starts the background
 * thread on first use. That thread's run loop calls check, which closes the oldest channel once
 * its deadline passes and otherwise waits on this object. The list, map and flags are guarded by
 * this object's monitor, which wait and notify also use.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ConnectionCloser implements Runnable, MLLPConnectionCloseService {
	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");
	/**
	 * Default of 30000 ms, kept unless loadConfiguration finds a timeout attribute.
	 */
	private long timeoutMillis = 1000 * 30; // 30 seconds
	
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		EnvironmentSettingsService environmentService = (EnvironmentSettingsService) ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		String attrValue = configurationElement.getAttribute("timeout");
		if (attrValue != null)  {
			// The environment settings service converts the attribute text to milliseconds;
			// "5,MINUTE" is passed as its third argument.
			int milliSeconds = environmentService.getMilliseconds("MLLPConnectionCloseService.timeout", attrValue, "5,MINUTE");
			timeoutMillis = milliSeconds;
		}
	}

	public synchronized void releaseService() {
		releaseThread();
	}
	
	/**
	 * List node for one tracked channel; lastInvocation is the wall-clock time in ms of its latest
	 * connectionUsed call.
	 */
	private class ChannelInvocation {
		MLLPOutboundInstance channelInstance;
		long lastInvocation;
		ChannelInvocation older;
		ChannelInvocation newer;
		ChannelInvocation(MLLPOutboundInstance instance) {
			this.channelInstance = instance;
		}
	}
	
	private final Map<MLLPOutboundInstance, ChannelInvocation> channels;
	private ChannelInvocation oldest;
	private ChannelInvocation newest;
	private boolean running = false;
	/**
	 * True only while the thread waits without a timeout in resume, the one case where
	 * connectionUsed must notify.
	 */
	private boolean resumed = false;
	private int numberOfTimeouts;
	private Thread thread;

	public ConnectionCloser() {
		channels = new HashMap<MLLPOutboundInstance, ChannelInvocation>();
	}
	
	@Override
	public long getConfiguredTimeoutMillis() { 
		return timeoutMillis;
	}
	
	public synchronized int getNumberOfTimeOuts() { return numberOfTimeouts; }
	/**
	 * Unlinks the head node and its map entry; with a single node, both list ends become null.
	 */
	private void removeOldest() {
		
		if (oldest == null) return;
		
		MLLPOutboundInstance mllpChannel = oldest.channelInstance;
		ChannelInvocation invocation = channels.remove(mllpChannel);
		assert invocation == oldest;
		oldest = oldest.newer;
		
		if (oldest == null) {
			newest = null;
		} else {
			oldest.older = null;
		}
		
	}
	/**
	 * Splices a node out and moves oldest or newest when the node sat at an end; the map and the
	 * node's own links are left to the caller.
	 */
	private void unchain(ChannelInvocation invocation) {
		if (invocation.older != null) {
			invocation.older.newer = invocation.newer;
		} else {
			oldest = invocation.newer;
		}
		
		if (invocation.newer != null) {
			invocation.newer.older = invocation.older;
		} else {
			newest = invocation.older;
		}
	}
	@Override
	public synchronized void connectionUsed(MLLPOutboundInstance mllpChannel) {
		logger.fine("used connection for mllp channel " + mllpChannel.getName());
		ChannelInvocation invocation = channels.get(mllpChannel);
		if (invocation != null) {
			unchain(invocation);	
		} else {
			invocation = new ChannelInvocation(mllpChannel);
			channels.put(mllpChannel, invocation);
		}
		// Re-appending at the newest end keeps the list sorted by lastInvocation: with A, B, C and
		// a use of A, unchain leaves B, C and the append gives B, C, A.
		invocation.lastInvocation = System.currentTimeMillis();
		invocation.newer = null;
		invocation.older = newest;
		if (newest != null) {
			newest.newer = invocation;
		} else {
			oldest = invocation;
		}
		newest = invocation;
		
        // The thread starts lazily, and after releaseService clears running, a later use starts a
        // new one.
        if (!running) {
        	running = true;
        	thread = new Thread(this, "MLLP durable connection closer");
        	thread.start();
        }
        // A timed wait needs no notify: the new or moved node is newest, so no deadline moves
        // earlier, and check recomputes when the wait ends.
        if (resumed) {
	        notify();
        }
        
	}
	@Override
	public synchronized void connectionOutOfUse(MLLPOutboundInstance mllpChannel) {	
		logger.fine("closing connection for mllp channel " + mllpChannel.getName());
		// Only stops tracking; the connection is not closed here, and an untracked channel is
		// ignored.
		ChannelInvocation invocation = channels.remove(mllpChannel);
		if (invocation != null) {
			assert invocation.channelInstance == mllpChannel;
			unchain(invocation);
		}
	}
	
	@Override
	public int getNumberOfUsedConnections() {
		return channels.size();
	}
	
	@Override
	public void run() {
		logger.fine("start connection closer");
		while (running) {
			check();
		}
		logger.fine("terminate connection closer");
	}
	
	private void resume() {
		try {
			logger.fine("wait unconditionally");
			resumed = true;
			this.wait();
		} catch (InterruptedException e) {
			logger.fine("connection closer was interrupted");
		}	
		resumed = false;
	}
	
	private synchronized void check() {

		if (oldest==null) {
			resume();
			return;
		}
		
		long currentMillis = System.currentTimeMillis();
		// Example: lastInvocation 10000, timeout 30000 and now 35000 give a 5000 ms wait; at now
		// 40000 it is 0 and the channel is closed.
		long waitMillis = oldest.lastInvocation + timeoutMillis - currentMillis;
		MLLPOutboundInstance mllpChannel = oldest.channelInstance;
		if (waitMillis <= 0) {	
			// The node is unlinked before closeConnection, which runs while this monitor is held.
			removeOldest();
			logger.fine("close outdated connection on " + mllpChannel.getName());
			numberOfTimeouts++;
			mllpChannel.closeConnection();
		} else {
			try {
				logger.fine("wait for " + waitMillis);
				this.wait(waitMillis);
			} catch (InterruptedException e) {
				logger.fine("connection closer was interrupted");
			}
		}	
	}	
	
	private void releaseThread() {
		if (running) { 
			running = false;
			notify();
			try {
				thread.join(500);
			} catch (InterruptedException e) {
				thread.interrupt();
			}		
		}
		thread = null;
	}


	
}
