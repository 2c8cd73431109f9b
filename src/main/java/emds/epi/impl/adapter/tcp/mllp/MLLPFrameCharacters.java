package emds.epi.impl.adapter.tcp.mllp;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Definition of MLLP characters
 */
public class MLLPFrameCharacters implements Serializable{
	private static final long serialVersionUID = 1L;
	/**	Startkennung  */
	private int startOfBlock;
	/**	Endedkennung - wird gesendet  */
	private int endOfBlock1;
	private int endOfBlock2;
	/** if true send also endchar 2 */
	private boolean useEndChar2;
	/** Received Acknoledge character	 */
	private int acknowledge;
	/** Received NAKNOWLEDGE character	 */
	private int negAcknowledge;
	/** is used for sending */
	private byte []endOfBlock;
	/** Constructs the data with default values */
	public MLLPFrameCharacters() {
		super();
		// VT
		this.startOfBlock = MLLPConstants.START_OF_BLOCK_CHAR;
		// ACK
		this.acknowledge =  MLLPConstants.ACKNOWLEDGE_CHAR;
		// NAK
		this.negAcknowledge = MLLPConstants.NEG_ACKNOWLEDGE_CHAR;
		// FS, CR
		this.endOfBlock=new byte[2];
		this.endOfBlock[0]= MLLPConstants.END_OF_BLOCK_CHAR;
		this.endOfBlock[1]= MLLPConstants.CARRIAGE_RETURN_CHAR;
	}
	/**
	 * Copy constructor
	 * @param orig origin
	 */
	public MLLPFrameCharacters(MLLPFrameCharacters orig) {
		super();
		this.startOfBlock = orig.startOfBlock;
		this.acknowledge =  orig.acknowledge;
		this.negAcknowledge = orig.negAcknowledge;
		// getEndOfBlock is used rather than the field so that a null array in the original is
		// built before it is copied.
		byte []data=orig.getEndOfBlock();
		// The end-of-block bytes are copied, so the copy and the original never share the same
		// array.
		this.endOfBlock=Arrays.copyOf(data,data.length);
	}
	/**
	 * Gets the startOfBlock.
	 * @return the startOfBlock.
	 */
	public int getStartOfBlock() {
		return startOfBlock;
	}
	/**
	 * Sets the startOfBlock.
	 * @param startOfBlock the startOfBlock to set.
	 */
	public void setStartOfBlock(int startOfBlock) {
		this.startOfBlock = startOfBlock;
	}
	/**
	 * Gets the acknowledge.
	 * @return the acknowledge.
	 */
	public int getAcknowledge() {
		return acknowledge;
	}
	/**
	 * Sets the acknowledge.
	 * @param acknowledge the acknowledge to set.
	 */
	public void setAcknowledge(int acknowledge) {
		this.acknowledge = acknowledge;
	}
	/**
	 * Gets the negAcknowledge.
	 * @return the negAcknowledge.
	 */
	public int getNegAcknowledge() {
		return negAcknowledge;
	}
	/**
	 * Sets the negAcknowledge.
	 * @param negAcknowledge the negAcknowledge to set.
	 */
	public void setNegAcknowledge(int negAcknowledge) {
		this.negAcknowledge = negAcknowledge;
	}
	/**
	 * @return the endOfBlock
	 */
	public byte [] getEndOfBlock() {
		// The array is built from endOfBlock1 and endOfBlock2 only while it is null; the default
		// constructor always sets it. Only the low byte is kept, so 284 (0x11C) becomes 28.
		if (endOfBlock==null) {
			int blen = useEndChar2 ? 2 : 1;
			endOfBlock=new byte[blen];
			endOfBlock[0]=(byte )(endOfBlock1 & 0xff);
			if (useEndChar2) {
				endOfBlock[1]=(byte) (endOfBlock2 & 0xff);
			}
		}
		// The internal array is returned itself, so changing its contents changes this object.
		return endOfBlock;
	}
	/**
	 * @param eob the endOfBlock to set
	 */
	public void setEndOfBlock(byte [] eob) {
		this.endOfBlock = eob;
	}
}
