// Stand-in for the host's extended communication layer contract, implemented by the protocol handlers.
package emds.epi.impl.adapter.tcp;

/**
 * A communication layer that a protocol implements.
 */
public interface CommunicationLayerExt extends CommunicationLayer {
}
