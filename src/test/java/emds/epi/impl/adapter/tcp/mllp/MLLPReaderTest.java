package emds.epi.impl.adapter.tcp.mllp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MLLPReaderTest {

	private static MLLPReader reader(String wire, int junk) {
		return new MLLPReader(new MLLPFrameCharacters(), new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)), junk, "test");
	}

	private static String read(InputStream frame) throws IOException {
		return new String(frame.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void readsTwoFramesWithJunkBeforeTheSecond() throws IOException {
		MLLPReader reader = reader("\u000bfirst\u001c\rxy\u000bsecond\u001c\r", 2);
		assertEquals("first", read(reader.readNextPaket()));
		assertEquals("second", read(reader.readNextPaket()));
		assertNull(reader.readNextPaket());
	}

	@Test
	public void moreJunkThanAllowedFails() throws IOException {
		MLLPReader reader = reader("xyz\u000bmsg\u001c\r", 2);
		try {
			reader.readNextPaket();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No valid start byte received"));
		}
	}

	@Test
	public void wrongTerminatorFails() throws IOException {
		InputStream frame = reader("\u000bmsg\u001cX", 0).readNextPaket();
		try {
			read(frame);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("wrong terminator byte at position 6"));
		}
	}

	@Test
	public void acknowledgeFrameGivesItsByte() throws IOException {
		assertEquals(0x15, reader("\u000b\u0015\u001c\r", 0).readAknowledge());
	}
}
