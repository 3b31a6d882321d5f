package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.PropertyException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.publisher.PublisherServerConnection;
import com.dortaria.diffusion.api.publisher.PublisherServerConnectionFailPolicy;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;
import com.dortaria.diffusion.licensor.Licensor;
import com.dortaria.diffusion.properties.PublishersProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A manager to administer connections to servers from the Publisher.
 *
 */
public final class ServerConnectionManager implements RunnableTask {

    /**
     * The publisher this manager wraps.
     */
    private BasePublisher thePublisher;

    /**
     * Connections to servers.
     */
    private LinkedHashMap<String, PublisherServerConnectionImpl>
            theServerConnections =
                    new LinkedHashMap<String, PublisherServerConnectionImpl>();

    /**
     * Task that handles retry connections.
     */
    private ScheduledFuture<?> theRetryTask = null;
    /**
     * Retry interval (secs).
     */
    private long theRetryInterval = 5;

    /**
     * True when closing down.
     */
    private volatile boolean thisIsClosing = false;

    /**
     * Building block constructor, called from Publisher class.
     *
     * @param publisher
     */
    ServerConnectionManager(BasePublisher publisher) {
        thePublisher = publisher;
    }

    /**
     * Get the appropriate logger from the Publisher.
     *
     * @return a Logger
     */
    private LogWriter getLogger() {
        return thePublisher.getLogger();
    }

    /**
     * Add a new server connection specifying server name, host and port.
     *
     * @param name name of server - must be unique for this Publisher
     * @param host host name
     * @param port port number
     * @return newly created server object
     * @throws APIException
     */
    synchronized PublisherServerConnectionImpl addServerConnection(
            String name, String host, int port)
            throws APIException {
        // check licensed to distribute
        if (!Licensor.isDistributable()) {
            // The licence check comes before any argument handling, so an unlicensed server
            // rejects every call.
            throw new APIException(
                    "Server is not licensed to make Distributed connections");
        }

        String actualHost = host;
        // A null or blank host defaults to "localhost".
        if (actualHost == null || actualHost.trim().length() == 0) {
            actualHost = "localhost";
        }

        String actualName = name;
        if (actualName == null || actualName.trim().length() == 0) {
            // A null or blank name defaults to host and port, e.g. "localhost:8080". The map key
            // uses this defaulted name.
            actualName = actualHost + ":" + port;
        }

        // check connection does not already exist
        if (hasServerConnection(actualName)) {
            // Names must be unique per manager. Map lookup is exact, so the match is
            // case-sensitive.
            throw new APIException("Publisher '" + thePublisher
                    + "' already has a server connection" + " named '"
                    + actualName + "'");
        }

        // create new server connection
        PublisherServerConnectionImpl connection =
                new PublisherServerConnectionImpl(
                this, actualName, actualHost, port, thePublisher);

        // add to list of server connections
        theServerConnections.put(actualName, connection);

        return connection;
    }

    /**
     * Check if a PublisherServer by this name has already been
     * added to this Publisher.
     *
     * @param serverName the name of the server to check
     * @return true if a PublisherServer has been created with this name
     */
    boolean hasServerConnection(String serverName) {
        return theServerConnections.containsKey(serverName);
    }

    /**
     * Get a server connection of a given name.
     *
     * @param serverName
     * @return named server connection created by this manager
     */
    PublisherServerConnection getServerConnection(String serverName) {
        return theServerConnections.get(serverName);
    }
    
    /**
     * Close specified server connection and remove it.
     *
     * @param serverName
     * @return true if found
     */
    synchronized boolean removeServerConnection(
            String serverName) {

        // Closes the connection before dropping it from the map. An unknown name returns false and
        // has no effect.
        final ServerConnection connection = getServerConnection(serverName);
        if (connection != null) {
            // close the connection
            connection.close();
            // and remove from the manager list
            theServerConnections.remove(serverName);
            return true;
        }
        return false;
    }

    /**
     * Get the connections.
     *
     * @return could be an empty list
     */
    synchronized List<PublisherServerConnection> getServerConnections() {
        // A snapshot in the order connections were added, since the map is a LinkedHashMap.
        return new ArrayList<PublisherServerConnection>(
                theServerConnections.values());
    }

    /**
     * Read initial set of connections from properties file,
     * and adds but does not open them.
     *
     * @throws APIException
     */
    void initialLoad() throws APIException {
        // Clears the closing flag so the manager can be loaded again after close().
        thisIsClosing = false;
        
        String publisherID = thePublisher.getPublisherID();
        // The interval is read before any connection is added, because connect and retry messages
        // and the retry schedule use it.
        theRetryInterval = PublishersProperties
                .getPublisherServerRetryInterval(publisherID);

        for (String serverID : PublishersProperties
                .getPublisherServers(publisherID)) {

            // A failure for any server (licence, duplicate name, bad policy) aborts the load.
            // Servers added before it stay in the map, unopened.
            PublisherServerConnectionImpl connection = addServerConnection(
                    PublishersProperties.getServerName(serverID),
                    PublishersProperties.getServerHost(serverID),
                    PublishersProperties.getServerPort(serverID));

            // handle additional properties
            connection.setFailPolicy(getPublisherServerFailPolicy(
                    publisherID, serverID));

            ServerDetails serverDetails = connection.getServerDetails();

            // Input and output buffer sizes are set at the
            // connection level (ServerDetails)
            int value = PublishersProperties.
                    getPublisherServerInputBufferSize(
                    publisherID, serverID);

            // Zero or negative sizes leave the ServerDetails defaults in place.
            if (value > 0) {
                serverDetails.setInputBufferSize(value);
            }

            value = PublishersProperties.
                    getPublisherServerOutputBufferSize(
                    publisherID, serverID);

            if (value > 0) {
                serverDetails.setOutputBufferSize(value);
            }
        }
    }

    /**
     * @param publisherId
     * @param serverId
     * @return the fail policy for a particular Publisher/Server combination
     * @throws PropertyException if a policy is found which cannot be matched
     */
    private PublisherServerConnectionFailPolicy getPublisherServerFailPolicy(
            String publisherId, String serverId)
            throws PropertyException {

        String policyValue = PublishersProperties
                .getPublisherServerFailPolicy(publisherId,
                serverId, PublisherServerConnectionFailPolicy.DEFAULT
                .propertyValue(),
                PublisherServerConnectionFailPolicy.DEFAULT.propertyValue(),
                PublisherServerConnectionFailPolicy.RETRY.propertyValue(),
                PublisherServerConnectionFailPolicy.CLOSE.propertyValue());

        // Upper-casing lets lower- or mixed-case property values match the enum constant names.
        policyValue = policyValue.toUpperCase();

        return PublisherServerConnectionFailPolicy.valueOf(policyValue);
    }

    /**
     * Creates connections to the servers using their fail policies
     * to determine action
     *
     * @throws com.dortaria.diffusion.api.APIException
     */
    synchronized void connectToServers() throws APIException {
        // A CLOSE policy throws on the first failure, so later connections are not attempted.
        // RETRY marks the retry task as needed. Any other policy is only logged.
        boolean retriesRequired = false;
        for (final PublisherServerConnectionImpl connection
                : theServerConnections.values()) {

            if (!connection.isConnected()) {
                try {
                    connection.connect();
                    logConnectedMessage(connection);
                } catch (Exception e) {
                    final PublisherServerConnectionFailPolicy failPolicy =
                            connection.getFailPolicy();
                    if (failPolicy
                            == PublisherServerConnectionFailPolicy.CLOSE) {
                        // Throwing skips startRetryTask, even if an earlier connection in this
                        // pass needed retries.
                        throw new APIException("Publisher '"
                                + thePublisher + "' unable to connect "
                                + "to server '" + connection
                                + "' which has a close on "
                                + "fail policy", e);
                    } else if (failPolicy
                            == PublisherServerConnectionFailPolicy.RETRY) {
                        getLogger().warning("Publisher '" + thePublisher
                                + "' unable to connect " + "to server '"
                                + connection + "' - will retry every "
                                + theRetryInterval + " seconds");
                        retriesRequired = true;
                    } else {
                        getLogger().warning("Publisher '" + thePublisher
                                + "' unable to connect " + "to server '"
                                + connection
                                + "' - no recovery policy specified");
                    }
                }
            }
        }
        if (retriesRequired) {
            // The retry task is started at most once per pass, after all connections have been
            // tried.
            startRetryTask();
        }
    }

    private void logConnectedMessage(PublisherServerConnectionImpl connection) {
        getLogger().info("Publisher '" + thePublisher
                + "' connected to server '" + connection + "'");
    }

    /**
     * Timer thread.
     */
     @Override
     public void run() {
        // Takes the same lock as connectToServers, so a retry pass never overlaps a connect pass.
        synchronized(this) {
            boolean requiresRetries = false;

            for (final PublisherServerConnectionImpl connection :
                theServerConnections.values()) {

                if (!connection.isConnected()) {
                    // Only connections with a RETRY policy are retried. Others stay disconnected.
                    if (connection.getFailPolicy() ==
                            PublisherServerConnectionFailPolicy.RETRY) {
                        try {
                            connection.connect();
                            logConnectedMessage(connection);
                        } catch (Exception e) {
                            // keep trying until successful
                            requiresRetries = true;
                        }
                    }
                }
            }
            if (!requiresRetries) {
                // Once every RETRY connection is up, the task cancels itself. It passes false so
                // the thread running this pass is not interrupted.
                closeRetryTask(false);
            }
        }
    }

    /**
     * Handles a dropped connection.
     *
     * @param connection the lost connection
     */
    public boolean handleLostConnection(
            PublisherServerConnectionImpl connection) {
        // don't do anything if closing
        if (thisIsClosing) {
            // Losses during close() are expected. Returning false stops further handling and keeps
            // the retry task from restarting.
            return false;
        }

        PublisherServerConnectionFailPolicy failPolicy =
                connection.getFailPolicy();

        if (failPolicy == PublisherServerConnectionFailPolicy.CLOSE) {
            // log the event
            getLogger().severe("Publisher '" + thePublisher
                    + "' has lost connection to server '" + connection
                    + "' - Publisher closing");
            // shutdown the publisher
            try {
                // A CLOSE policy stops the whole publisher. Failures while stopping are only
                // logged.
                thePublisher.stopPublisher();
            } catch (Exception e) {
                getLogger().warning("Publisher " + thePublisher
                        + " failed in closedown", e);
            }
            return false;   // don't continue
        } else if (failPolicy == PublisherServerConnectionFailPolicy.RETRY) {
            // log the event
            getLogger().warning("Publisher '" + thePublisher
                    + "' has lost connection to server '"
                    + connection + "' - will retry every "
                    + theRetryInterval + " seconds");

            // start retry task if required
            // continue
            startRetryTask();
            // startRetryTask does nothing if a retry task is already scheduled.
            return true;
        } else {
            // any other fail policy
            // log the event
            getLogger().warning("Publisher '" + thePublisher
                    + "' has lost connection to server '"
                    + connection + "' - no recovery policy specified");
            // continue
            return true;
        }
    }

    /**
     * Start retry task
     *
     */
    private synchronized void startRetryTask() {
        // already running
        if (theRetryTask != null) {
            // At most one retry task is ever scheduled.
            return;
        }

        // start running retries
        try {
            // Both the first delay and the period are theRetryInterval seconds. With 5, the first
            // retry is 5 s after scheduling, then every 5 s.
            theRetryTask = ThreadService.scheduleBackgroundTask(this,
                    theRetryInterval, theRetryInterval,
                    TimeUnit.SECONDS, false);
        } catch (Throwable e) {
            getLogger().severe(
                    "Failure in server connection retry task for " + thePublisher, e);
            // no option but to shutdown...
            try {
                // A failure here is already logged as severe, so errors while stopping are
                // ignored.
                thePublisher.stopPublisher();
            } catch (Exception error) {
                // ignore
            }
        }
    }



    /**
     * Close all the connections.
     */
    synchronized void close() {

        // got to shutdown
        thisIsClosing = true;

        // The closing flag is set first, so a connection lost meanwhile cannot restart the task.
        // Cancelling with interrupt may stop a retry pass in progress.
        closeRetryTask(true);

        // close each connection, then clear the map
        for (final PublisherServerConnectionImpl connection
                : new ArrayList<PublisherServerConnectionImpl>(
                        theServerConnections.values())) {
            connection.close();
        }
        theServerConnections.clear();
    }

    /**
     * Closes the retry task.
     *
     * @param mayInterrupt
     */
    private synchronized void closeRetryTask(boolean mayInterrupt) {
        // Nulling the field lets a later startRetryTask schedule a fresh task.
        final ScheduledFuture<?> retryTask = theRetryTask;
        if (retryTask != null) {
            retryTask.cancel(mayInterrupt);
            theRetryTask = null;
        }
    }
    
    @Override
    public String toString() {
        return "Server Connection Manager for " + thePublisher.toString();
    }
}
