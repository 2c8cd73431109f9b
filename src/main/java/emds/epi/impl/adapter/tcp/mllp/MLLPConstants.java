package emds.epi.impl.adapter.tcp.mllp;

/**
 * holds all the constants used for the mllp implementation
 * 
 */
public class MLLPConstants {
    /**
     * MLLP frames a message as START_OF_BLOCK_CHAR, payload, END_OF_BLOCK_CHAR,
     * CARRIAGE_RETURN_CHAR; 0x0b is 11.
     */
    static final char START_OF_BLOCK_CHAR = 0x0b;
    static final char END_OF_BLOCK_CHAR = 0x1c; // = 28
    static final char CARRIAGE_RETURN_CHAR = 0x0d; // = 13

    /**
     * Acknowledge character.
     */
    static final char ACKNOWLEDGE_CHAR = 0x06; // = 6

    /**
     * Negative acknowledge character.
     */
    static final char NEG_ACKNOWLEDGE_CHAR = 0x15; // = 21

}
