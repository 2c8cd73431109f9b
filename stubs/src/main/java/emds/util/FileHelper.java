// Stand-in for the host's file helper: reads a file's bytes.
package emds.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileHelper {

	public static byte[] readContent(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
