package com.dortaria.diffusion.api.management;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.management.ManagementUtils;
import com.dortaria.diffusion.properties.ManagementProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Creates MBeanServerConnection(s) to the remote and local server(s).
 */
public final class ManagementClient {

    /**
     * A list of all connections made via the ManagementClient.
     */
    private List<JMXConnector> theConnectionList;

    /**
     * The proxies for the Diffusion servers found on the connections.
     */
    private List<ServerProxy> theDiffusionServerProxies;

    /**
     * Any exceptions thrown by connection attempts.
     */
    private List<Exception> theNestedExceptions;

    /**
     * Create a ManagementClient.
     */
    public ManagementClient() {
        // Null until connect() runs; close() checks for this so it can be called before any
        // connection attempt.
        theConnectionList = null;
        theNestedExceptions = new ArrayList<Exception>();
        theDiffusionServerProxies = new ArrayList<ServerProxy>();
    }

    /**
     * Establish connections to the configured servers. Populates the
     * connection list.
     *
     * @return true if successful
     */
    public boolean connect() {
        // Each call starts over with empty proxy and exception lists and a new connection list,
        // closing the connections of an earlier call.
        close();
        theDiffusionServerProxies.clear();
        theNestedExceptions.clear();
        theConnectionList = new ArrayList<JMXConnector>();

        ArrayList<JMXServiceURL> urls = new ArrayList<JMXServiceURL>();
        try {

            // config connection list always takes precedence
            if (ManagementProperties.hasConnectionList()) {
                for (String connectionID : ManagementProperties
                        .getConnectionList()) {
                    urls.add(ManagementUtils.getJMXServiceURL(
                            Proxy.PROXY_DOMAIN, ManagementProperties
                                    .getConnectionHost(connectionID),
                            ManagementProperties
                                    .getConnectionPort(connectionID)));
                }
            } else {
                // If there is no connect list, the management properties are
                // used instead
                urls.add(ManagementUtils.getJMXServiceURL(Proxy.PROXY_DOMAIN));
            }
        } catch (DiffusionException ex) {
            // A failure partway through still lets the URLs built so far be tried; it is only
            // recorded in the exception list.
            theNestedExceptions.add(new APIException("Unable to generate URLs ",
                    ex));
        }

        return connect(urls);
    }

    /**
     * @param urls list of JMXServiceURLs
     * @return true if successfully connected
     */
    private boolean connect(ArrayList<JMXServiceURL> urls) {
        // True if at least one URL produced a connector, even when others failed or no Diffusion
        // server domains were found. An empty URL list gives false.
        boolean connected = false;

        for (JMXServiceURL url : urls) {
            try {
                HashMap<String, Object> env = new HashMap<String, Object>();

                // Every URL is tried with the same admin user and that user's password, passed as
                // a {user, password} array.
                String[] credentials = new String[] {
                        ManagementProperties.getAdminUser(),
                        ManagementProperties.getPassword(ManagementProperties
                                .getAdminUser()) };
                env.put(JMXConnector.CREDENTIALS, credentials);

                JMXConnector jmxc = JMXConnectorFactory.connect(url, env);
                // Listed at once, so close() still reaches it if a later step on this URL fails.
                theConnectionList.add(jmxc);

                MBeanServerConnection connection = jmxc
                        .getMBeanServerConnection();
                // Set before the domain lookup, so a later failure on this URL still leaves the
                // result true.
                connected = true;

                // The URL's address part is empty: the registry's host and port stand in its
                // path, "/jndi/rmi://host:port/Diffusion".
                URI registry = new URI(url.getURLPath().substring("/jndi/".length()));

                // find servers on this host.
                for (String domain : connection.getDomains()) {
                    // Only domains ending in ServerProxy.DOMAIN_POSTFIX are taken as Diffusion
                    // servers, e.g. "AServer/Diffusion". A proxy that fails to construct skips the
                    // remaining domains for this URL.
                    if (domain.endsWith(ServerProxy.DOMAIN_POSTFIX)) {
                        theDiffusionServerProxies.add(new ServerProxy(domain,
                                registry.getHost(), registry.getPort(), env));
                    }
                }
            } catch (Throwable ex) {
                // Catching Throwable keeps one failing URL from stopping the rest.
                theNestedExceptions.add(new APIException("Connection Error",
                        ex));
            }
        }

        return connected;
    }

    /**
     * @return true if one or more exceptions exist.
     */
    public boolean hasExceptions() {
        return theNestedExceptions.size() > 0;
    }

    /**
     * @return the exceptions
     */
    public List<Exception> getExceptions() {
        // This is the internal list itself, so later connect() or clearExceptions() calls change
        // what the caller holds.
        return theNestedExceptions;
    }

    /**
     * Clear the exception list(s).
     */
    public void clearExceptions() {
        theNestedExceptions.clear();
    }

    /**
     * Close all connections established by this client.
     */
    public void close() {
        for (ServerProxy proxy : theDiffusionServerProxies) {
            proxy.close();
        }
        if (null != theConnectionList) {
            // Close failures are ignored so every connector still gets a close attempt.
            for (JMXConnector connection : theConnectionList) {
                try {
                    connection.close();
                } catch (Throwable ignore) {

                }
            }
        }
    }

    /**
     * @return the diffusionServerProxies
     */
    public List<ServerProxy> getDiffusionServerProxies() {
        return theDiffusionServerProxies;
    }
}
