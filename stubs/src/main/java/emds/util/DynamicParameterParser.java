// Stand-in for the host's parameter parser: fills the $(...) expressions of a text pattern.
package emds.util;

import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.HL7AckExprFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a pattern into text and $(...) expressions. A set parameter wins over the factory's
 * expression; a missing value is empty.
 */
public class DynamicParameterParser {

	private final List<String> parts = new ArrayList<String>();
	private final HL7AckExprFactory factory;
	private final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Even indexes of parts hold text, odd ones expressions.
	 */
	public DynamicParameterParser(String pattern, HL7AckExprFactory factory) {
		this.factory = factory;
		int position = 0;
		int start;
		while ((start = pattern.indexOf("$(", position)) >= 0 && pattern.indexOf(')', start) > 0) {
			int end = pattern.indexOf(')', start);
			this.parts.add(pattern.substring(position, start));
			this.parts.add(pattern.substring(start + 2, end));
			position = end + 1;
		}
		this.parts.add(pattern.substring(position));
	}

	public void setParameter(String name, String value) {
		this.parameters.put(name, value);
	}

	public void clear() {
		this.parameters.clear();
	}

	public String buildText(Message message) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < this.parts.size(); i++) {
			String part = this.parts.get(i);
			if (i % 2 == 0) {
				builder.append(part);
			} else if (this.parameters.containsKey(part)) {
				String value = this.parameters.get(part);
				builder.append(value == null ? "" : value);
			} else {
				builder.append(this.factory.evaluate(part, message));
			}
		}
		return builder.toString();
	}
}
