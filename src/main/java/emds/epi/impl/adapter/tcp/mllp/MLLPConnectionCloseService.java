package emds.epi.impl.adapter.tcp.mllp;

import emds.epi.decl.server.baseservices.Service;

/**
 * This interface defines a service that handles the close of tcp channels of mllp outbound connections.
 */
public interface MLLPConnectionCloseService extends Service {
    /**
     * Marks a connection as in use until connectionOutOfUse is called for it;
     * getNumberOfUsedConnections counts such connections.
     */
    public final static String NAME = "MLLPConnectionCloseService";
    
    void connectionUsed(MLLPOutboundInstance connection);
    void connectionOutOfUse(MLLPOutboundInstance connection);
    /**
     * Number of constructed connections, that are actually in use.
     * @return number of connections.
     */
    int getNumberOfUsedConnections();
    /**
     * The configured timeout for closing connections.
     * @return timeout in milliseconds.
     */
    long getConfiguredTimeoutMillis();
}
