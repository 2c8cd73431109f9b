// Stand-in for the host's ack expression factory: evaluates the $(...) expressions of an HL7 ack pattern.
package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.server.message.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Expressions of an ack pattern: SEG/SEG.n is field n of segment SEG, SEG/SEG.n/SEG.n.m its
 * component m, dt:FORMAT the current time, ctrl:counter a number that grows by one on each use.
 */
public class HL7AckExprFactory {

	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * @return the value of the expression against the message, empty when it has none
	 */
	public String evaluate(String expression, Message message) {
		if (expression.startsWith("dt:")) {
			return new SimpleDateFormat(expression.substring(3)).format(new Date());
		}
		if (expression.equals("ctrl:counter")) {
			return String.valueOf(COUNTER.incrementAndGet());
		}
		String[] path = expression.split("/");
		if (message == null || path.length < 2 || path.length > 3) {
			return "";
		}
		try {
			String field = field(message.getText(), path[0], Integer.parseInt(path[1].substring(path[1].lastIndexOf('.') + 1)));
			if (path.length == 2 || field.isEmpty()) {
				return field;
			}
			String[] components = field.split(Pattern.quote(String.valueOf(message.getText().charAt(4))), -1);
			int component = Integer.parseInt(path[2].substring(path[2].lastIndexOf('.') + 1));
			return component >= 1 && component <= components.length ? components[component - 1] : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * Field n of the first segment with the id; in MSH, field 1 is the field separator itself.
	 */
	private static String field(String text, String segmentId, int n) {
		String separator = String.valueOf(text.charAt(3));
		for (String segment : text.split("\r")) {
			if (!segment.startsWith(segmentId + separator)) {
				continue;
			}
			String[] items = segment.split(Pattern.quote(separator), -1);
			if (segmentId.equals("MSH")) {
				if (n == 1) {
					return separator;
				}
				n--;
			}
			return n >= 1 && n < items.length ? items[n] : "";
		}
		return "";
	}
}
