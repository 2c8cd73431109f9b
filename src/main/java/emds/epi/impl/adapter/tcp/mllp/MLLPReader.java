/*
 * Reads MLLP-framed data from a byte stream. readNextPaket skips up to a configured number of junk
 * bytes until the start-of-block byte, then returns a nested stream that yields payload bytes and
 * reports the end-of-block sequence as end of stream. readAknowledge instead reads a short
 * acknowledge frame and returns its middle byte. The field readCount is shared between
 * readNextPaket and the nested stream, so getReceivedByteCount reports the bytes of the current
 * packet, framing included. Each call to readNextPaket resets the count, and its returned stream
 * must be read to its end before the next call.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.impl.adapter.tcp.LowerProtocollReader;
import emds.epi.impl.util.ResourceHelper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MLLPReader implements LowerProtocollReader {
	
	private static Logger logger = Logger.getLogger("emds.runtime.adapter.tcp.mllp");
	
	private final InputStream baseTransport;
	private final MLLPFrameCharacters frameCharacters;
	/**
	 * The start byte itself counts, so with 3 allowed junk bytes at most 4 bytes are read while
	 * looking for the start byte.
	 */
	private final int maxNumberOfStartBytes;
	/**
	 * Reset to 0 by readNextPaket; the payload stream then sets it to 1, so positions in its
	 * messages count the start byte as 1 and junk bytes are excluded.
	 */
	private int readCount;
	private String extendErrorMessage;
	
	
	public MLLPReader (final MLLPFrameCharacters frameCharacters, final InputStream baseTranport,
			final int maxNumberOfJunkBytes, final String extendErrorMessage) {
		this.baseTransport = baseTranport;
		this.frameCharacters = frameCharacters;
		this.maxNumberOfStartBytes = maxNumberOfJunkBytes + 1;
		this.extendErrorMessage = extendErrorMessage;
	}
	
	
	/**
	 * Payload view of the transport; closing it leaves the transport open, which only freeResource
	 * closes.
	 */
	private class MLLPInputStream extends FilterInputStream {
		
		private boolean isEOF = false;
		
		protected MLLPInputStream(final InputStream innerTransport) {
			super(innerTransport);
			MLLPReader.this.readCount = 1; // because we have already read the first character.
		}

		@Override
		public int read() throws IOException {
			// Once the terminator has been consumed or found missing, no further byte is taken
			// from the transport, so the next packet's bytes stay unread.
			if (isEOF) return -1;
			
			int value = this.in.read();
			// Any payload byte equal to the first end byte ends the payload; the remaining end
			// bytes are checked only after it.
			final byte[] endOfBlock = MLLPReader.this.frameCharacters.getEndOfBlock();
			final int firstEndByte = endOfBlock[0];
			
			++MLLPReader.this.readCount;
			
			// End of stream before the terminator is a protocol error, and isEOF makes later reads
			// return -1.
			if (value == -1) {
				this.isEOF = true;
				final String errMsg = String.format(
						"Missing terminator byte at position %d. Expected %s",
						MLLPReader.this.readCount,
						MLLPReader.formatByte(firstEndByte));
				throw new IOException ("Invalid protocol sequence. " + errMsg);
			} else  if (value == firstEndByte) {
				this.isEOF = true;
				// With an end block of 0x1C 0x0D and data start, 'A', 'B', 0x1C, 0x0D, readCount
				// goes 2, 3, 4, 5, so a wrong final byte is reported at position 5.
				for (int index=1; index<endOfBlock.length; ++index) {
					value = this.in.read();
					++MLLPReader.this.readCount;
					final int expected = endOfBlock[index];
					if (value != expected) {
						final String errMsg;
						if (value == -1) {
							errMsg = String.format(
									"Missing terminator byte at position %d. Expected %s",
									MLLPReader.this.readCount,
									MLLPReader.formatByte(expected));
						} else {
							errMsg = String.format(
									"Received wrong terminator byte at position %d. Expected %s, Found %s",
									MLLPReader.this.readCount,
									MLLPReader.formatByte(expected),
									MLLPReader.formatByte(value));
						}
						throw new IOException("Invalid protocol sequence. " + errMsg);
					}
				}
				// The terminator bytes are consumed but never handed to the caller.
				return -1;
			} else {
				return value;
			}			
		}

		
		@Override
		public int read(final byte[] b) throws IOException {
			if (this.isEOF) return -1;

			// Goes through read() one byte at a time so terminator detection applies; it returns
			// the bytes stored before the end, or -1 if none, and 0 for an empty array.
			for (int i=0; i< b.length; i++) {
				final int data = read();
				if (data == -1) {
					return (i == 0)? -1: i;
				} else { 
					b[i] = (byte) data;
				}
			}
			return b.length;
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			if (this.isEOF) return -1;

			// Same scheme as above, filling b from off; a len of 0 returns 0.
			for (int i=0; i < len; i++) {
				final int data = read();
				if (data == -1) {
					return (i == 0) ? -1 : i;
				} else {
					b[off+i] = (byte) data;
				}
			}
			return len;
		}
		
		
		@Override
		public void close() throws IOException {
		}		
	}	
	
	
	
	
	/**
	 * Returns null on idle timeout or on end of stream before a start byte, throws when the junk
	 * limit is used up, and otherwise returns a stream positioned just after the start byte.
	 */
	public InputStream readNextPaket() throws IOException {
		int data = -1;

		this.readCount = 0;

		final int startOfBlock = this.frameCharacters.getStartOfBlock();
		final StringBuilder dataBeforeStartByte = new StringBuilder();

		// With 2 allowed junk bytes (limit 3), the input 'x', 'y', start ends with readCount 3 and
		// logs [xy], while 'x', 'y', 'z' ends the loop without a start byte and throws.
		do {
			try {
				data = this.baseTransport.read();
			}  catch (final SocketTimeoutException e) {
				// idle timeout of the connection expired
				String error = "Idletime of the connection has expired. Freeing resources. Closing connection.";
				error = extendErrorMessage(error);
				logger.info(error);
				return null;
			}
			if (data < 0)
				return null; // received EOF
			this.readCount++;
			if (data == startOfBlock)
				break;
			// Junk bytes are kept in readable form only for the log and error messages.
			addFormattedByte(dataBeforeStartByte, data);
		} while (this.readCount < this.maxNumberOfStartBytes);

		// The start byte check is needed because the start byte may itself arrive as the last
		// permitted byte; a readCount above 1 means junk came before it.
		if (data != startOfBlock && this.readCount == this.maxNumberOfStartBytes) {
			String errMsg = String.format(
					"Invalid protocol sequence. No valid start byte received. Start byte expected %s, found [%s]",
					formatByte(startOfBlock), dataBeforeStartByte.toString());
			errMsg = extendErrorMessage(errMsg);
			throw new IOException(errMsg);
		} else if (this.readCount > 1) {
			String infoMsg = String.format(
					"Invalid bytes before start byte received: [%s]", dataBeforeStartByte.toString());
			infoMsg = extendErrorMessage(infoMsg);
			logger.info(infoMsg);
		}

		return new MLLPInputStream(this.baseTransport);
	}

	// for reporting only
	public int getReceivedByteCount() {
		return this.readCount;
	}
	

	// ## little helper ##

	private static String formatByte(final int codePoint) {
		// Wraps the formatted byte in brackets, e.g. 0x0B gives "[0x0B]" and 'A' gives "[A]".
		final StringBuilder builder = new StringBuilder(20);
		builder.append('[');
		addFormattedByte(builder, codePoint);
		builder.append(']');
		return builder.toString();
	}
	
	
	private static void addFormattedByte(final StringBuilder builder, final int codePoint) {
		// Letters and digits print as characters; everything else prints as upper-case hex padded
		// to two digits, e.g. 13 gives "0x0D".
		if (Character.isLetterOrDigit(codePoint) == false) {
			builder.append("0x");
			final String hexStr = Integer.toHexString(codePoint).toUpperCase();
			if (hexStr.length() < 2) {
				builder.append('0');
			}
			builder.append(hexStr);
		} else {
			builder.append((char) codePoint);
		}
	}	
	
	
	
	// ## implement read acknowledge ##
	
	private void readAndCheck(final String byteName, final int bytePos, final int requiredCharacter) throws IOException {
		// Consumes exactly one byte; bytePos only feeds the message and does not touch readCount.
		final int data = this.baseTransport.read();
		if (data == -1) {
			String errMsg = String.format(
					"Missing %s byte at position %d. Expected %s",
					byteName, bytePos, formatByte(requiredCharacter));
			errMsg = extendErrorMessage(errMsg);
			throw new IOException("Invalid acknowledge sequence. " + errMsg);
		} else if (data != requiredCharacter) {
			String errMsg = String.format(
					"Received wrong %s byte at position %d. Expected %s, Found %s",
					byteName, bytePos, formatByte(requiredCharacter), formatByte(data));
			errMsg = extendErrorMessage(errMsg);
			throw new IOException("Invalid acknowledge sequence. " + errMsg);
		}
	}
	
	
	/**
	 * Expects start byte, one acknowledge byte at position 2, then the end block from position 3;
	 * the middle byte is returned unchecked for the caller to compare.
	 */
	public int readAknowledge() throws IOException {
		readAndCheck("start", 1, this.frameCharacters.getStartOfBlock());
		final int result = this.baseTransport.read();
		if (result == -1) {
			String errMsg =	"Invalid protocol sequence. Missing acknowledge byte at position 2.";
			errMsg = extendErrorMessage(errMsg);
			throw new IOException(errMsg);
		}
		
		final byte[] endOfBlock = this.frameCharacters.getEndOfBlock();
		for (int idx = 0; idx < endOfBlock.length; idx++) {
			readAndCheck("terminator", 3+idx, endOfBlock[idx]);
		}
		
		return result;
	}
	
	
	public boolean hasNext() {
		try {
			// available() does not block, so false means only that nothing is buffered yet, not
			// that the stream has ended; an I/O failure also yields false.
			return this.baseTransport.available() > 0;
		} catch (final IOException e) {
			logger.log(Level.WARNING, "Failed to check MLLP input for available response", e);
		}
		return false;
	}

	
	public void freeResource() {
		ResourceHelper.close(this.baseTransport);
	}
	
	
	/**
	 * read remaining bytes, write a warning
	 * 
	 */
	public void readRemainingData() {
		try {
			int junksize = 0;
			// Drains only what available() reports, repeating until it reports 0, so it never
			// waits for more data.
			int cnt = this.baseTransport.available();
			while (cnt > 0) {
				junksize = junksize + cnt;
				byte[] buffer = new byte[cnt];
				this.baseTransport.read(buffer);
				cnt = this.baseTransport.available();
			}
			if (junksize > 0) {
				String errMsg = "skipped " + junksize + " unexpected bytes on the MLLP input stream";
				errMsg = extendErrorMessage(errMsg);
				logger.warning(errMsg);
			}
		}  catch (final IOException e) {
			String errMsg = "Failed to read junkt from input";
			errMsg = extendErrorMessage(errMsg);
			logger.log(Level.WARNING, errMsg, e);
		}
	}
	
	private String extendErrorMessage(String errMsg) {
		// For extra text "ch1", "X" becomes "X - ch1"; a null or empty extra leaves the message
		// unchanged.
		if ((this.extendErrorMessage != null) && (!this.extendErrorMessage.isEmpty())) {
			return errMsg + " - " + this.extendErrorMessage;
		} else {
			return errMsg;
		}
	}	
}
