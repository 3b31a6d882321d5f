package com.dortaria.diffusion.clustering;

/**
 * An interface to a member of a cluster.
 *
 */
public interface ClusterMember {
    /**
     * @return the UUID of the node
     */
    String getUuid();

    /**
     * @return the user defined name of the node
     */
    String getServerName();

    /**
     * @return the release of the node
     */
    String getServerRelease();

    /**
     * @return the IP address of the node
     */
    String getHost();

    /**
     * @return the port of the node on the cluster bus
     */
    int getPort();

    /**
     * @return the soft limit on the number of local connections that can be
     *              established with the server
     */
    int getSoftConnectionLimit();

    /**
     * @return the hard limit on the number of local connections that can be
     *              established with the server
     */
    int getHardConnectionLimit();

    /**
     * @return the limit on the number of remote connections that may be
     *              established before the server will attempt to send
     *              redirects to the clients
     */
    int getSoftRemoteConnectionLimit();

    /**
     * @return the limit on the number of remote connections that can be
     *              established with the server (new connections are rejected
     *              once this number of connections are established)
     */
    int getHardRemoteConnectionLimit();
}
