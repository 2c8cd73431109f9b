// Stand-in for the host's base exception: the checked exception of the whole server.
package emds.epi.decl.exceptions;

/**
 * Base of all server exceptions. With a cause, the message ends with the cause's text, so a
 * wrapped failure still tells what went wrong.
 */
public class EpiBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message) {
		super(message);
	}

	public EpiBaseException(String message, Throwable cause) {
		super(cause == null ? message : message + " (" + cause.getMessage() + ")", cause);
	}
}
