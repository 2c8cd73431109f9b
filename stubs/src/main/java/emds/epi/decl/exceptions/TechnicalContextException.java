// Stand-in for the host's technical exception that carries the message part read before the failure.
package emds.epi.decl.exceptions;

import emds.epi.decl.server.message.Message;

/**
 * A technical failure with its error context: the HL7 de-serializer throws it for a message that
 * fails after its MSH was read, carrying that MSH.
 */
public class TechnicalContextException extends TechnicalException {

	private static final long serialVersionUID = 1L;

	private final transient Message errorContext;

	public TechnicalContextException(String message, boolean repeatable, Message errorContext) {
		super(message, repeatable);
		this.errorContext = errorContext;
	}

	public Message getErrorContext() {
		return this.errorContext;
	}
}
