package com.dortaria.diffusion.servers;

/**
 * Factory interface for creating secondary server links.
 */
public interface RemoteServerSecondaryLinkFactory {

    /**
     * Property for the class name of the remote server configurator.
     */
    String REMOTE_SERVER_CONFIGURATOR_PROPERTY = "diffusion.remote.server.configurator";

    /**
     * Builds an initiator or acceptor link according to the definition's type.
     */
    RemoteServerSecondaryLink create(RemoteServerDefinition remoteServer);

}
