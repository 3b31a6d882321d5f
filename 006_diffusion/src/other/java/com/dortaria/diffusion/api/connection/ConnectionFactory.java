package com.dortaria.diffusion.api.connection;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.connection.ConnectionDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.HTTPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.TCPSSLServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.TCPServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.WebSocketServerDetailsImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Factory for ConnectionDetails and ServerDetails.
 */
public final class ConnectionFactory {

    private ConnectionFactory() {
        // static access only
    }

    /**
     * Returns a container for connection information.
     *
     * @return information about the server, credentials and causes.
     */
    public static ConnectionDetails createConnectionDetails() {
        return new ConnectionDetailsImpl();
    }

    /**
     * Create a new ConnectionDetails with the give list of ServerDetails.
     *
     * @param serverDetails connection details for one or many {@link com.dortaria.diffusion.api.Server}s.
     *
     * @return the connection details
     */
    public static ConnectionDetails createConnectionDetails(Collection<ServerDetails> serverDetails) {

        ConnectionDetails connectionDetails = new ConnectionDetailsImpl(serverDetails);

        return connectionDetails;
    }

    /**
     * Create a new ConnectionDetails for the given URLs.
     * <p>
     * The supported URL schemes are...
     *
     * <pre>
     * dpt
     * dpts
     * http
     * https
     * ws
     * wss
     * </pre>
     *
     * @param serverURLs URL representations of a @link {@link com.dortaria.diffusion.api.Server}
     * to establish a session with.
     *
     * @throws APIException There's an issue with one of <code>serverURLs</code>
     *
     * @return the connection details
     */
    public static ConnectionDetails createConnectionDetails(String... serverURLs) throws APIException {

        ConnectionDetails connectionDetails = new ConnectionDetailsImpl();

        // A null or empty array leaves the details with no servers set. A single bad url aborts
        // the whole call.
        if (serverURLs != null && serverURLs.length > 0) {

            ArrayList<ServerDetails> serverDetailsList = new ArrayList<ServerDetails>();

            for (String url : serverURLs) {
                serverDetailsList.add(createServerDetails(url));
            }

            connectionDetails.setServerDetails(serverDetailsList);
        }

        return connectionDetails;
    }

    /**
     * Create a new ConnectionDetails with a list of ServerDetails in priority order. The connection will attempt to connect to
     * the first ServerDetails in the list. If the connection fails the second one will be attempted etc.
     *
     * @param serverDetails connection details for one or many {@link com.dortaria.diffusion.api.Server}s.
     *
     * @return the connection details
     */
    public static ConnectionDetails createConnectionDetails(ServerDetails... serverDetails) {

        ConnectionDetails connectionDetails = new ConnectionDetailsImpl();

        if (serverDetails != null && serverDetails.length > 0) {

            // Entries are copied in the caller's order, which is the connection priority order;
            // null entries are copied as they are.
            ArrayList<ServerDetails> serverDetailsList = new ArrayList<ServerDetails>();

            for(ServerDetails serverDetailsEntry : serverDetails) {
                serverDetailsList.add(serverDetailsEntry);
            }

            connectionDetails.setServerDetails(serverDetailsList);
        }

        return connectionDetails;
    }

    /**
     * Returns a container for information about the Server.
     *
     * @param url URL representation of a @link {@link com.dortaria.diffusion.api.Server}
     * to establish a session with.
     *
     * @return information about the server
     * @throws APIException if the URL or its scheme is invalid
     */
    public static ServerDetails createServerDetails(String url) throws APIException {
        try {
            String[] aux = url.split(":");
            if (aux == null || aux.length < 2
                || (aux.length < 3 && !aux[0].startsWith("http") && !aux[0].startsWith("ws"))) {
                throw new APIException("Invalid Url: " + url);
            }
            String scheme = aux[0];
            String host = getClearHost(aux[1]);

            if (scheme.equals("dpt")) {
                return new TCPServerDetailsImpl(host, Integer.parseInt(aux[2]));
            }

            if (scheme.equals("dpts")) {
                return new TCPSSLServerDetailsImpl(host, Integer.parseInt(aux[2]));
            }

            // This is a prefix test, so "https" and "wss" also match here. These schemes get the
            // whole url rather than the split parts.
            if (scheme.startsWith("http")) {
                return new HTTPServerDetailsImpl(url);
            }

            if (scheme.startsWith("ws")) {
                return new WebSocketServerDetailsImpl(url);
            }

            throw new APIException("Invalid Scheme: " + scheme);
        } catch (RuntimeException e) {
            // Runtime failures pass through unwrapped rather than as APIException. These include a
            // NumberFormatException from a non-numeric port and a NullPointerException from a null
            // url.
            throw e;
        } catch (Exception e) {
            throw new APIException("Invalid Url: " + url);
        }
    }


    private static String getClearHost(String host) throws APIException {
        // Only the leading "//" is removed, so "//localhost" becomes "localhost"; a host part
        // without it is rejected.
        if (host != null && host.startsWith("//")) {
            return host.substring(2);
        }
        throw new APIException("Invalid DiffusionURL host " + host);
    }

}
