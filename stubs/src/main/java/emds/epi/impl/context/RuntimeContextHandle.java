// Stand-in for the host's handle of a runtime (transaction) context.
package emds.epi.impl.context;

/**
 * Ends a runtime context: commit or rollback, then close.
 */
public class RuntimeContextHandle {

	private final RuntimeContext context;
	private boolean closed;

	RuntimeContextHandle(RuntimeContext context) {
		this.context = context;
	}

	public void commit() {
		this.context.freeRessourcesAndCommit();
	}

	public void rollback() {
		this.context.rollback();
	}

	/**
	 * Closes the context; the thread has no context afterwards.
	 */
	public void close() {
		this.closed = true;
		this.context.detach();
	}

	public boolean isClosed() {
		return this.closed;
	}
}
