// Stand-in for the host's string repository: looks texts up in the project's strings file.
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Texts by key, from mllp-strings.properties on the class path; the key itself when missing.
 */
public class LocalizedStringRepository {

	private static final Properties STRINGS = new Properties();

	static {
		try (InputStream in = LocalizedStringRepository.class.getResourceAsStream("/mllp-strings.properties")) {
			if (in != null) {
				STRINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String get(String key) {
		return STRINGS.getProperty(key, key);
	}
}
