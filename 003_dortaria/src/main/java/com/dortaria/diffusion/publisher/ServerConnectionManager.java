/*
 * Keeps the publisher's peer server connections by name, in insertion order, creates them from
 * configuration or from direct calls, and drives their connecting and shutdown. initialLoad reads
 * each remote server config, builds plain TCP or TLS server details, registers a connection
 * through addServerConnection, then applies the fail policy, retry interval, queue definition and
 * buffer sizes. connectToServers then calls tryConnect on each connection in map order. close
 * raises the closing flag that connections check when they lose their link, cancels retries, and
 * closes and forgets every connection.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.config.RemoteServerConfig;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.TCPSSLServerDetailsImpl;
import com.dortaria.diffusion.api.internal.connection.TCPServerDetailsImpl;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.licence.LicensableProduct;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.utils.JVMSupport;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ServerConnectionManager manages the various pieces of the Server
 * Connection (Peer) Communications for the Publisher.
 */
public final class ServerConnectionManager {

    private static final Logger LOG =
        LoggerFactory.getLogger(ServerConnectionManager.class);

    /**
     * Owning publisher; connections reach it through getPublisher on this manager.
     */
    private BasePublisher thePublisher;

    /**
     * Keyed by connection name. LinkedHashMap keeps insertion order, so connectToServers and close
     * visit connections in the order they were added, which is config order for those loaded by
     * initialLoad. Changes to the map happen under the manager lock, but hasServerConnection and
     * getServerConnection read it without that lock.
     */
    private LinkedHashMap<String, PublisherServerConnectionImpl> theServerConnections =
        new LinkedHashMap<String, PublisherServerConnectionImpl>();

    /**
     * Volatile because connections read it through isClosing in handleLostConnection without
     * holding the manager lock. close sets it and initialLoad clears it.
     */
    private volatile boolean thisIsClosing = false;

    ServerConnectionManager(BasePublisher thePublisher) {
        this.thePublisher = thePublisher;
    }

    BasePublisher getPublisher() {
        return thePublisher;
    }

    synchronized PublisherServerConnectionImpl addServerConnection(
            String theName, ServerDetails theServerDetails) throws APIException {

       // Verify this Publisher has a licence to make server
       // connections (Distributed mode).

        LicensableProduct product =
            Licensor.getProduct("Distribution");

        // Licence checks run before any name handling, so an unlicensed publisher gets this
        // exception even for a duplicate or blank name.
        if (Licensor.hasProductExpired(product)) {
            throw new APIException(
                "Server is not licensed to make Distributed connections");
        }

        if (!Licensor.checkServerSideAddressingForProduct(product)) {
            throw new APIException(
                "Distributed connections not in valid address scheme");
        }

        String connectionName = theName;

        // A null, empty or all-whitespace name falls back to host and port, e.g. host "h1" and
        // port 8080 give "h1:8080".
        if (connectionName== null || connectionName.trim().length() == 0) {
            connectionName = theServerDetails.getHost() + ":" +
               theServerDetails.getPort();
        }

       // A peer connection name (if supplied) must be unique

        if (hasServerConnection(connectionName)) {
            // A duplicate name is rejected and the existing connection is left untouched.
            throw new APIException("Publisher '" + getPublisher()
                + "' already has a server connection named '" + connectionName + "'");
        }

        // The connection keeps this manager as a back-reference so it can reach the publisher and
        // the closing flag.
        PublisherServerConnectionImpl peerConnection =
            new PublisherServerConnectionImpl(this, connectionName, theServerDetails,
                    new BasePublisherServerConnectionListener(thePublisher));
        theServerConnections.put(connectionName, peerConnection);

        return peerConnection;
   }


    boolean hasServerConnection(String theServerName) {
        return theServerConnections.containsKey(theServerName);
    }


    PublisherServerConnection getServerConnection(String theServerName) {
        return theServerConnections.get(theServerName);
    }


    synchronized boolean removeServerConnection(String theServerName) {

       ServerConnection connection =
           this.getServerConnection(theServerName);

       // The connection is closed before it is removed from the map. An unknown name changes
       // nothing and returns false.
       if (connection != null) {
           connection.close();
           theServerConnections.remove(theServerName);
           return true;
       }

       return false;
    }


    synchronized List<PublisherServerConnection> getServerConnections() {
        // Returns a snapshot copy, so callers can iterate it without holding the manager lock.
        return new ArrayList<PublisherServerConnection>(theServerConnections.values());
    }


    void initialLoad() throws APIException {
        // Clearing the flag lets connections apply their fail policies again after an earlier
        // close.
        thisIsClosing = false;

       // Load any connections from the Config

        for (RemoteServerConfig config :thePublisher.getConfig().getRemoteServers()) {
            // A failure for one config is logged and skipped, and the remaining configs still
            // load.
            try {
                loadServerConnection(config);

                if (LOG.isInfoEnabled()) {
                    LOG.info(I18nUtils.getText("PUBLISHER_SERVER_CONNECTION_ADDED"),
                            config.getServerName(), thePublisher);
                }
            }
            catch (Throwable ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("PUBLISHER_SERVER_CONNECTION_ADD_FAILED"),
                            config.getServerName(), thePublisher, ex);
                }
            }

        }
    }


    private void loadServerConnection(RemoteServerConfig theRemoteServerConfig) throws APIException {

        ServerDetails serverDetails;

        // For SSL, loadSSLContext returns null when no keystore location is configured, and that
        // null becomes the context on the details.
        if (theRemoteServerConfig.isSSL()) {
            serverDetails =
                new TCPSSLServerDetailsImpl(
                    theRemoteServerConfig.getHost(),
                    theRemoteServerConfig.getPort());

            serverDetails.setSSLContext(
                    loadSSLContext(theRemoteServerConfig));
        }
        else {
            serverDetails =
                new TCPServerDetailsImpl(
                    theRemoteServerConfig.getHost(), theRemoteServerConfig.getPort());
        }

        Credentials credentials = theRemoteServerConfig.getCredentials();
        if (credentials != null) {
            serverDetails.setCredentials(credentials);
        }

        // Add the connection to the server details

        PublisherServerConnectionImpl serverConnection =
            addServerConnection(theRemoteServerConfig.getServerName(), serverDetails);

        // The connection is already registered at this point. If setRetryInterval rejects a
        // non-positive interval or the queue definition is unknown, the APIException propagates
        // while the connection stays in the map with only the settings applied so far.
        serverConnection.setFailPolicy(theRemoteServerConfig.getFailPolicy());
        serverConnection.setRetryInterval(theRemoteServerConfig.getRetryInterval());
        
        String queueDefinitionName = theRemoteServerConfig.getQueueDefinition();
        if(queueDefinitionName != null) {
            serverConnection.setOutboundMessageQueueDefinition(
                    queueDefinitionName);
        }
        
        int bufferSize = theRemoteServerConfig.getInputBufferSize();
        // A zero or negative size leaves the details' own default in place.
        if (bufferSize>0) {
            serverDetails.setInputBufferSize(bufferSize);
        }

        bufferSize = theRemoteServerConfig.getOutputBufferSize();
        if (bufferSize>0) {
            serverDetails.setOutputBufferSize(bufferSize);
        }

    }


    private SSLContext loadSSLContext(RemoteServerConfig theRemoteServerConfig)
            throws APIException {

        String keyStreamFileName =
            theRemoteServerConfig.getKeyStoreFileLocation();
        if (keyStreamFileName == null) {
            return null;
        }

        FileInputStream keyStoreIn = null;
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance("JKS");

            File keystoreFile = new File(keyStreamFileName);
            if (!keystoreFile.exists()) {
                // This exception is caught by the Throwable handler below and wrapped again, so
                // callers see it as the cause of the "Unable to load SSL Context" exception.
                throw new APIException("Keystore File " +
                    keystoreFile.getCanonicalPath() + " does not exist");
            }

            char[] keystorePassword =
                theRemoteServerConfig.getKeyStorePassword().toCharArray();

            keyStoreIn = new FileInputStream(keystoreFile);
            keyStore.load(keyStoreIn, keystorePassword);

            if (LOG.isInfoEnabled()) {
                LOG.info(I18nUtils.getText("PUBLISHER_SERVER_KEYSTORE_LOADED"),
                        theRemoteServerConfig.getServerName(),
                        thePublisher, keystoreFile.getCanonicalPath());
            }

            SSLContext context = SSLContext.getInstance("TLS");

            // Construct the trust manager factories for the connections

            KeyManagerFactory keyManagerFactory =
                    JVMSupport.getKeyManagerFactory();
            // One JKS store supplies both the client key material and the trust anchors, and one
            // password unlocks both the store and its keys.
            keyManagerFactory.init(keyStore, keystorePassword);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // A null SecureRandom makes JSSE use its default source of randomness.
            context.init(
                keyManagerFactory.getKeyManagers(),
                trustManagerFactory.getTrustManagers(),
                null); /* randomness source (null is ok) */

            return context;

        }
        catch (Throwable ex) {
            throw new APIException("Unable to load SSL Context for Server " +
                theRemoteServerConfig.getServerName(), ex);
        }
        finally {
            // Runs on success and on failure, so the keystore file stream is released either way.
            IOUtils.close(keyStoreIn);
        }
    }


    synchronized void connectToServers() throws APIException {
        // Return values are ignored because each connection handles a failed attempt through its
        // own fail policy. A CLOSE-policy failure throws out of this loop, and later connections
        // are not attempted.
        for (PublisherServerConnectionImpl conn : theServerConnections.values()) {
            conn.tryConnect();
        }
    }


    /**
     * Close the ServerConnection Manager. This stops any connection retry
     * tasks, closes all the server connections and forgets them.
     */
    synchronized void close() {

        // Set first, so a handleLostConnection running during shutdown returns without restarting
        // retries or stopping the publisher.
        thisIsClosing = true;

       // Close down all the retry tasks, then close and remove all the server connections

       // Stop the connection retry task if running.

       for (PublisherServerConnectionImpl conn :
               new ArrayList<PublisherServerConnectionImpl>(theServerConnections.values())) {
           // The retry task is cancelled before close, so a scheduled retry cannot reconnect a
           // connection that is being shut down. The loop iterates over a copy of the values.
           conn.closeRetryTask();
           conn.close();
       }

       // Names are forgotten, so addServerConnection can reuse them later.
       theServerConnections.clear();
   }


   boolean isClosing() {
       return thisIsClosing;
   }

    @Override
    public String toString() {
       return "Server Connection Manager for " + thePublisher.toString();
    }
}
