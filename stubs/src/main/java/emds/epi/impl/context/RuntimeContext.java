// Stand-in for the host's runtime context: a plain per-thread transaction context.
package emds.epi.impl.context;

import java.util.logging.Logger;

/**
 * The transaction context of the current thread.
 */
public class RuntimeContext {

	private static Logger logger = Logger.getLogger("emds.runtime.context");
	private static final ThreadLocal<RuntimeContext> CURRENT = new ThreadLocal<RuntimeContext>();

	private final int qos;
	private int commits;
	private int rollbacks;

	private RuntimeContext(int qos) {
		this.qos = qos;
	}

	public static RuntimeContextHandle createContext(boolean newTransaction) {
		return createContext(newTransaction, 0);
	}

	/**
	 * Makes a new context the current one of this thread.
	 */
	public static RuntimeContextHandle createContext(boolean newTransaction, int qos) {
		RuntimeContext context = new RuntimeContext(qos);
		CURRENT.set(context);
		return new RuntimeContextHandle(context);
	}

	/**
	 * @return the current context of this thread; made when the thread has none
	 */
	public static RuntimeContext obtainContext() {
		RuntimeContext context = CURRENT.get();
		if (context == null) {
			context = new RuntimeContext(0);
			CURRENT.set(context);
		}
		return context;
	}

	public void freeRessourcesAndCommit() {
		this.commits++;
		logger.finest("commit " + this.commits + " (qos " + this.qos + ")");
	}

	void rollback() {
		this.rollbacks++;
		logger.finest("rollback " + this.rollbacks + " (qos " + this.qos + ")");
	}

	void detach() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}
}
