/*
 * Holds the settings for one outgoing connection: a list of servers, a timeout, credentials,
 * topics, several mode flags and a listener. Callers fill the object through setters and read it
 * back through getters, in any order. Each value is stored as given, with a few exceptions. Null
 * server entries are dropped. A timeout that is not positive is ignored. An empty topic list
 * passed as strings is stored as null. No method here opens a connection or checks values against
 * each other.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.connection.ConnectionDetails;
import com.dortaria.diffusion.api.connection.ConnectionDetailsListener;
import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * Implementation of ConnectionDetails interface
 */

public final class ConnectionDetailsImpl implements ConnectionDetails {

    /**
     * Read from the global configuration once, when the object is built. Later changes to that
     * configuration do not reach an existing instance; only setConnectionTimeout changes it
     * afterwards.
     */
    private long theConnectionTimeout = ConfigManager.getConfig().getTimeouts()
            .getConnectionTimeout();

    /**
     * Null until setCredentials is called, and null may also be set explicitly.
     */
    private Credentials theCredentials;

    /**
     * Null means no topics. The varargs setTopics turns an empty set into null, so "no topics" has
     * a single form there.
     */
    private TopicSet theTopics = null;

    /**
     * Never null: it starts empty and setServerDetails always replaces it with a new, non-null
     * list.
     */
    private ArrayList<ServerDetails> theServerDetails = new ArrayList<ServerDetails>();

    private boolean thisisAutoAcknowledging = false;

    private boolean thisIsAutoFailover;

    private boolean thisIsLoadBalancing;

    private boolean thisIsCascading;

    /**
     * Stored and returned only; no method here calls it.
     */
    private ConnectionDetailsListener theListener = null;

    public ConnectionDetailsImpl() {
    }

    /**
     * Applies the same filtering as setServerDetails, so a null collection gives an empty list,
     * not an error.
     */
    public ConnectionDetailsImpl(Collection<ServerDetails> servers) {
        setServerDetails(servers);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setServerDetails
     * (java.util.Collection)
     */
    @Override
    public void setServerDetails(Collection<ServerDetails> servers) {

        // Add servers that are not null
        ArrayList<ServerDetails> details = new ArrayList<ServerDetails>();
        // A null collection gives an empty list, which also clears any servers held before.
        if (servers != null) {
            // Replaces any servers already held, so a second call sets a new list rather than
            // adding to it.
            for (ServerDetails element : servers) {
                // Null entries are skipped, so the list never holds null. For example, [a, null,
                // b] is stored as [a, b].
                if (element != null) {
                    details.add(element);
                }
            }
        }
        // The new list is built first and assigned in one step, so a reader never sees a
        // half-filled list.
        theServerDetails = details;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#getServerDetails
     * ()
     */
    @Override
    public List<ServerDetails> getServerDetails() {
        // Returns the held list itself, so a caller who changes the returned list changes this
        // object's server list.
        return theServerDetails;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#getConnectionTimeout
     * ()
     */
    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setConnectionTimeout
     * (long)
     */
    @Override
    public void setConnectionTimeout(long timeout) {
        // Zero and negative values are ignored and the previous value is kept.
        // setConnectionTimeout(0) leaves the configured default in place, while
        // setConnectionTimeout(5000) replaces it.
        if (timeout > 0) {
            theConnectionTimeout = timeout;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#getCredentials
     * ()
     */
    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setCredentials
     * (com.dortaria.diffusion.api.Credentials)
     */
    @Override
    public void setCredentials(Credentials credentials) {
        theCredentials = credentials;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setTopics(java
     * .lang.String[])
     */
    @Override
    public void setTopics(String... topics) {
        // Builds a set from the names. If that set is empty, for example when called with no
        // arguments, the field becomes null rather than an empty set.
        theTopics = new TopicSet(topics);
        if (theTopics.isEmpty()) {
            theTopics = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setTopics(com
     * .dortaria.diffusion.api.topic.TopicSet)
     */
    @Override
    public void setTopics(TopicSet topics) {
        // Stored as given, with no empty check. An empty TopicSet passed here stays non-null,
        // unlike the varargs overload.
        theTopics = topics;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#getTopics()
     */
    @Override
    public TopicSet getTopics() {
        return theTopics;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setAutoAcknowledging
     * (boolean)
     */
    @Override
    public void setAutoAcknowledging(boolean auto) {
        thisisAutoAcknowledging = auto;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#isAutoAcknowledging
     * ()
     */
    @Override
    public boolean isAutoAcknowledging() {
        return thisisAutoAcknowledging;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setAutoFailover
     * (boolean)
     */
    @Override
    public void setAutoFailover(boolean value) {
        thisIsAutoFailover = value;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#isAutoFailover
     * ()
     */
    @Override
    public boolean isAutoFailover() {
        return thisIsAutoFailover;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setLoadBalancing
     * (boolean)
     */
    @Override
    public void setLoadBalancing(boolean value) {
        thisIsLoadBalancing = value;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#isLoadbalancing
     * ()
     */
    @Override
    public boolean isLoadbalancing() {
        return thisIsLoadBalancing;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setCascading
     * (boolean)
     */
    @Override
    public void setCascading(boolean value) {
        thisIsCascading = value;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#isCascading()
     */
    @Override
    public boolean isCascading() {
        return thisIsCascading;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#setListener
     * (com.dortaria.diffusion.api.connection.ConnectionDetailsListener)
     */
    @Override
    public void setListener(ConnectionDetailsListener listener) {
        theListener = listener;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dortaria.diffusion.api.connection.ConnectionDetails#getListener()
     */
    @Override
    public ConnectionDetailsListener getListener() {
        return theListener;
    }
}
