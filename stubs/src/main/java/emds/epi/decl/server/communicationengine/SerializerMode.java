// Stand-in for the host's serializer modes: the direction a message travels through a channel.
package emds.epi.decl.server.communicationengine;

/**
 * INGOING for messages read, OUTGOING for messages written.
 */
public enum SerializerMode {
	INGOING, OUTGOING
}
