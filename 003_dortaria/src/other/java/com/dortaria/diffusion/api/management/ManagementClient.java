package com.dortaria.diffusion.api.management;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.management.ManagementUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A class providing access to diffusion JMX (MBean) servers.
 */
public final class ManagementClient {

    private List<ServerProxy> theServerProxies;
    private List<JMXConnector> theConnectionList = null;
    private List<Exception> theNestedExceptions = new ArrayList<Exception>();


    /**
     * Constructor
     */
    public ManagementClient() {
        theServerProxies = new ArrayList<ServerProxy>();
    }


    /**
     * Connects to multiple diffusion servers.
     * 
     * @param serverDetails
     * @return True if a connection to at least one server is established.
     */
    public boolean connect(ManagementServerDetails... serverDetails) {
        return connect(Arrays.asList(serverDetails));
    }


    /**
     * Connects to multiple diffusion servers.
     * 
     * @param serverDetails
     * @return True if a connection to at least one server is established.
     */
    public boolean connect(List<ManagementServerDetails> serverDetails) {
        // Each call starts afresh: earlier proxies and errors are discarded, and the connectors of
        // an earlier call are closed before the list is replaced.
        theServerProxies.clear();
        theNestedExceptions.clear();
        close();
        theConnectionList = new ArrayList<JMXConnector>();

        boolean connected = false;

        // A failure on one server is recorded and the loop goes on, so the result is true if any
        // server connected.
        for (ManagementServerDetails details : serverDetails) {
            try {
                final JMXServiceURL url =
                    ManagementUtils.getJMXServiceURL("Diffusion", details
                        .getHost(), details.getConnectionPort(), details
                        .getRegistryPort());

                final HashMap<String, Object> env =
                    new HashMap<String, Object>();

                // Credentials go as a two-element array, user name then password; the same env is
                // handed to each ServerProxy.
                env.put(javax.management.remote.JMXConnector.CREDENTIALS,
                    new String[] {details.getUserName(),
                        details.getPassword()});

                final JMXConnector jmxc =
                    JMXConnectorFactory.connect(url, env);
                // Recorded before the domains are listed, so close() still reaches it if
                // getDomains fails.
                theConnectionList.add(jmxc);
                final MBeanServerConnection connection =
                    jmxc.getMBeanServerConnection();

                // iterate over domains, find all ending with Server/Diffusion
                final String[] domains = connection.getDomains();

                for (final String domain : domains) {
                    // One connection may yield several proxies, one per matching domain, or none.
                    if (domain.endsWith("Server/Diffusion")) {
                        theServerProxies.add(new ServerProxy(domain, details
                            .getHost(), details.getRegistryPort(), env));
                    }
                }

                connected = true;
            } catch (Throwable e) {
                theNestedExceptions.add(new APIException("Connection Error", e));
            }
        }

        return connected;
    }


    /**
     * @return have exceptions been thrown.
     */
    public boolean hasExceptions() {
        return theNestedExceptions.size() > 0;
    }


    /**
     * @return list of exceptions thrown.
     */
    public List<Exception> getExceptions() {
        // Returns the live list, so clearExceptions and later connect calls change what the caller
        // holds.
        return theNestedExceptions;
    }


    /** Clear exceptions. */
    public void clearExceptions() {
        theNestedExceptions.clear();
    }


    /** Closes the connections. */
    public void close() {
        if (theConnectionList != null) {
            for (final JMXConnector connection : theConnectionList) {
                try {
                    // Close failures are ignored so that every connector gets a close attempt.
                    connection.close();
                } catch (Throwable ignore) {
                    // no op
                }
            }
        }
    }


    /**
     * @return a list of proxies for the individual servers.
     */
    public List<ServerProxy> getServerProxies() {
        return theServerProxies;
    }
}
