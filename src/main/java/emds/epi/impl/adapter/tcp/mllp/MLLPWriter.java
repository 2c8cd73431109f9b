/*
 * Writes MLLP frames to an OutputStream through a 4096-byte buffer: either a payload framed by
 * writeStart and writeEnd, or a complete ACK or NAK frame. Bytes reach the inner stream only when
 * writeEnd, writeACK or writeNAK flushes, or when the buffer fills. createStartOnWrite defers the
 * start byte until the first payload write. lastWasAck records whether the latest frame was a
 * positive acknowledge.
 */
package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.impl.util.ResourceHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MLLPWriter extends OutputStream {

	private OutputStream baseTransport = null;
	/**
	 * Set only by writeACK; writing any other frame clears it.
	 */
	private boolean lastWasAck = false;
	/**
	 * Armed by createStartOnWrite and cleared by the first payload write.
	 */
	private boolean writeStart = false;
	private MLLPFrameCharacters frameCharacter = null; 
	
	public MLLPWriter(MLLPFrameCharacters frameCharacter, OutputStream inner) {
		this.baseTransport = new BufferedOutputStream(inner, 4096);
		this.frameCharacter = frameCharacter;
	}

	/**
	 * writes the start of block character.
	 * 
	 * @throws IOException
	 */
	public void writeStart() throws IOException {
		this.lastWasAck = false;
		this.baseTransport.write(this.frameCharacter.getStartOfBlock());
	}

	/**
	 * signals the end of output, flushes the stream 
	 * 
	 * @throws IOException
	 */
	public void writeEnd() throws IOException {
		this.lastWasAck = false;
		// Flushing here pushes the whole buffered frame out at once.
		this.baseTransport.write(this.frameCharacter.getEndOfBlock());
		this.baseTransport.flush();
	}

	/**
	 * a positive acknowledge is written into the stream
	 * 
	 * @throws IOException
	 */
	public void writeACK() throws IOException {
		this.lastWasAck = true;
		this.baseTransport.write(this.frameCharacter.getStartOfBlock());
		this.baseTransport.write(this.frameCharacter.getAcknowledge());
		this.baseTransport.write(this.frameCharacter.getEndOfBlock());
		this.baseTransport.flush();
	}
	
	/**
	 * a negative acknowledge is written into the stream
	 * 
	 * @throws IOException
	 */
	public void writeNAK() throws IOException {
		this.lastWasAck = false;
		this.baseTransport.write(this.frameCharacter.getStartOfBlock());
		this.baseTransport.write(this.frameCharacter.getNegAcknowledge());
		this.baseTransport.write(this.frameCharacter.getEndOfBlock());
		this.baseTransport.flush();
	}

	/**
	 * If nothing is ever written after createStartOnWrite, no start byte is sent.
	 */
	private void checkWriteStart() throws IOException {
		if (this.writeStart) {
			writeStart();
			this.writeStart = false;
		}
	}
	
	public void createStartOnWrite() {
		this.writeStart = true;
	}
	

	/**
	 * @return true, if the last bytes written where an aknowledge sequence.
	 */
	public boolean isLastWasAck() {
		return this.lastWasAck;
	}

	
	/**
	 * Does nothing, so the transport stays open; freeResource closes the buffered stream, which
	 * flushes and closes the inner one.
	 */
	@Override
	public void close() throws IOException {
	}

	
	@Override
	public void write(final int b) throws IOException {
		checkWriteStart();
		this.baseTransport.write(b);
	}
	
	@Override
	public void write(final byte[] b) throws IOException {
		checkWriteStart();
		this.baseTransport.write(b);
	}
	
	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		checkWriteStart();
		this.baseTransport.write(b, off, len);
	}

	
	public void freeResource() {
		ResourceHelper.close(this.baseTransport);
	}
}
