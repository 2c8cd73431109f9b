// Stand-in for the host's lower-protocol reader contract, implemented by the MLLP reader.
package emds.epi.impl.adapter.tcp;

/**
 * A reader of a framing protocol below the messages.
 */
public interface LowerProtocollReader {
}
