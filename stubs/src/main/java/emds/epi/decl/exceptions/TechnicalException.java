// Stand-in for the host's technical exception: a failure that may or may not be worth a retry.
package emds.epi.decl.exceptions;

/**
 * A technical failure; canRepeatAction tells whether the same action may succeed later.
 */
public class TechnicalException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	private final boolean repeatable;

	public TechnicalException(String message, boolean repeatable) {
		super(message);
		this.repeatable = repeatable;
	}

	public TechnicalException(String message, Throwable cause, boolean repeatable) {
		super(message, cause);
		this.repeatable = repeatable;
	}

	public boolean canRepeatAction() {
		return this.repeatable;
	}
}
