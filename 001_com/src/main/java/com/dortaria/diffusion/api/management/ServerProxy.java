package com.dortaria.diffusion.api.management;

import com.dortaria.diffusion.api.APIException;

import java.util.HashMap;

import javax.management.ObjectName;

/**
 * Proxy class for the Diffusion Server management API.
 */
public final class ServerProxy extends Proxy {
    /**
     * The suffix used for Server names in the list returned by a call to
     * getDomains() on the MBeanServerConnection.
     */
    static final String DOMAIN_POSTFIX = "Server" + PROXY_POSTFIX;

    /**
     * The Server name.
     */
    private String theServerName;

    /**
     * Creates proxy by connecting to the server specified by domain, host and
     * port.
     *
     * @param domain
     *            the domain of the Diffusion Server including the postfix
     * @param host
     *            the host name of machine on which the Diffusion Server runs
     * @param port
     *            the port on which the management API listens for connections
     * @param env
     *            the credentials to be used for connection
     * @throws APIException
     *             if unable to connect
     */
    ServerProxy(String domain, String host, int port, HashMap<String, Object> env)
            throws APIException {
        // The superclass connects first; if that throws, the server name is never set.
        super(domain, host, port, env);

        // The server name is the first part of the domain - upto the /.
        int slashIndex = domain.indexOf('/');
        // The superclass already required "/Diffusion" in the domain, so a '/' exists and
        // slashIndex is not -1. "AServer/Diffusion" gives "AServer".
        theServerName = domain.substring(0, slashIndex);
    }

    @Override
    ObjectName getObjectName() {
        try {
            // The default name Diffusion:name=Server is what invoke() with no key pairs targets.
            return new ObjectName(Proxy.PROXY_DOMAIN, "name", "Server");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return theServerName;
    }

    /**
     * Stops this server.
     *
     * @throws APIException
     *             if unable to stop the server
     */
    public void stopServer() throws APIException {
        // No key pairs, so this runs the no-argument operation on Diffusion:name=Server.
        invoke("stopController");
    }
}
