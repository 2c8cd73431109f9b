// Stand-in for the host's HL7 escaping: replaces the separator characters of a value by escape sequences.
package emds.epi.impl.adapter.stream.segpars;

/**
 * HL7 escaping for the separators of a pattern that starts with MSH and its five separator
 * characters; for any other pattern values stay as they are.
 */
public class Escape {

	private static final String SEQUENCES = "FSRET";

	private final String separators;

	public Escape(String pattern) {
		this.separators = pattern != null && pattern.length() >= 8 && pattern.startsWith("MSH") ? pattern.substring(3, 8) : null;
	}

	/**
	 * Field, component, repetition, escape and sub-component characters become \F\ \S\ \R\ \E\
	 * \T\ (written with the pattern's escape character).
	 */
	public String escape(String value) {
		if (value == null || this.separators == null) {
			return value;
		}
		char escape = this.separators.charAt(3);
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			int index = this.separators.indexOf(c);
			if (index < 0) {
				builder.append(c);
			} else {
				builder.append(escape).append(SEQUENCES.charAt(index)).append(escape);
			}
		}
		return builder.toString();
	}
}
