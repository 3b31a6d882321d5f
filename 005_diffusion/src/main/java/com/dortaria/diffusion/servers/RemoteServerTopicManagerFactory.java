package com.dortaria.diffusion.servers;

/**
 * Topic manager factory.
 * <P>
 * Produces a manager for topics sourced from a remote server.
 *
 */
public interface RemoteServerTopicManagerFactory {

    /**
     * Create a remote server topic manager.
     *
     * @param remoteServerName remote server name
     * @return remote server topic manager
     */
    RemoteServerTopicManager createRemoteServerTopicManager(String remoteServerName);
}
