// Stand-in for the host's duration: a span of time in milliseconds.
package emds.util;

/**
 * A duration.
 */
public class Duration {

	private final long millis;

	public Duration(long millis) {
		this.millis = millis;
	}

	public Duration(Duration other) {
		this.millis = other.millis;
	}

	public long getMillis() {
		return this.millis;
	}

	public int getMillisInt() {
		return (int) Math.min(Integer.MAX_VALUE, this.millis);
	}

	@Override
	public String toString() {
		return this.millis / 1000 + " s";
	}
}
