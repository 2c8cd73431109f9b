// Stand-in for the host's exchange patterns of a service interface.
package emds.epi.decl.modell;

/**
 * How a service interface exchanges messages.
 */
public enum ServiceExchangePattern {
	REQUEST, REQUEST_RESPONSE
}
