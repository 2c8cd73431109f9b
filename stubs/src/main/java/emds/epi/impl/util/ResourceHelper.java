// Stand-in for the host's resource helper: closes streams and sockets quietly.
package emds.epi.impl.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes resources, null-safe and without throwing.
 */
public class ResourceHelper {

	public static void close(Closeable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (IOException e) {
			// closing quietly
		}
	}
}
