/*
 * Collects the settings a client needs to connect: the servers to try, a connection timeout,
 * credentials, initial topics, a listener, and flags for acknowledgement, failover, load balancing
 * and cascading. The timeout is copied from the global ConfigManager timeouts when each instance
 * is created, so later changes to that config do not reach existing instances. Setters store
 * values without checks, with three exceptions: server lists skip nulls, the timeout ignores
 * values that are not positive, and an empty topic array becomes null.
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

/**
 * Implementation of the ConnectionDetails interface.
 */
public final class ConnectionDetailsImpl implements ConnectionDetails {

    /** The ConnectionTimeout value. */
    private long theConnectionTimeout =
        ConfigManager.getConfig().getTimeouts().getConnectionTimeout();

    /** The default Credentials. */
    private Credentials theCredentials = null;

    /**
     * The default set of initial topics.
     */
    private TopicSet theTopics = null;

    /**
     * A list containing details of the servers to connect to.
     */
    private List<ServerDetails> theServerDetails =
        new ArrayList<ServerDetails>();

    /**
     * Auto-acknowledging flag.
     */
    private boolean thisisAutoAcknowledging = false;

    /**
     * Auto fail-over flag. Default: False
     */
    private boolean thisIsAutoFailover = false;

    /**
     * Load balancing flag. Default: False
     */
    private boolean thisIsLoadBalancing = false;

    /**
     * Cascading flag. Default: False
     */
    private boolean thisIsCascading = false;

    /**
     * The ConnectionDetailsListener. Default: 'null'.
     */
    private ConnectionDetailsListener theListener = null;

    /**
     * Create a ConnectionDetails object.
     */
    public ConnectionDetailsImpl() {
        super();
    }

    /**
     * Create a ConnectionDetails object.
     * 
     * @param servers The list of initial servers to create.
     */
    public ConnectionDetailsImpl(Collection<ServerDetails> servers) {
        super();
        // Delegates to setServerDetails, so a null collection leaves the list empty and null
        // entries are dropped.
        setServerDetails(servers);
    }

    @Override
    public void setServerDetails(Collection<ServerDetails> servers) {
        // Servers are appended to the existing list, never replacing it, so calling this twice
        // with the same collection adds each server twice.
        if (servers != null) {
            for (ServerDetails element : servers) {
                if (element != null) {
                    theServerDetails.add(element);
                }
            }
        }

    }

    @Override
    public List<ServerDetails> getServerDetails() {
        // Returns the live list rather than a copy, so changes made by the caller alter this
        // object's servers.
        return theServerDetails;
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public void setConnectionTimeout(long timeout) {
        // Zero or negative timeouts are ignored, and the previous value, from config or from an
        // earlier call, stays in place.
        if (timeout > 0) {
            theConnectionTimeout = timeout;
        }
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public void setCredentials(Credentials credentials) {
        theCredentials = credentials;
    }

    @Override
    public void setTopics(String... topics) {
        theTopics = new TopicSet(topics);
        // When the built set is empty it is replaced by null, so calling this with no topic
        // strings makes getTopics return null rather than an empty set.
        if (theTopics.isEmpty()) {
            theTopics = null;
        }
    }

    @Override
    public void setTopics(TopicSet topics) {
        // Unlike the varargs form, this stores the set as given, so an empty set stays empty and
        // is not turned into null.
        theTopics = topics;
    }

    @Override
    public TopicSet getTopics() {
        return theTopics;
    }

    @Override
    public void setAutoAcknowledging(boolean auto) {
        thisisAutoAcknowledging = auto;
    }

    @Override
    public boolean isAutoAcknowledging() {
        return thisisAutoAcknowledging;
    }

    @Override
    public void setAutoFailover(boolean value) {
        thisIsAutoFailover = value;
    }

    @Override
    public boolean isAutoFailover() {
        return thisIsAutoFailover;
    }

    @Override
    public void setLoadBalancing(boolean value) {
        thisIsLoadBalancing = value;
    }

    @Override
    public boolean isLoadbalancing() {
        return thisIsLoadBalancing;
    }

    @Override
    public void setCascading(boolean value) {
        thisIsCascading = value;
    }

    @Override
    public boolean isCascading() {
        return thisIsCascading;
    }

    @Override
    public void setListener(ConnectionDetailsListener listener) {
        theListener = listener;
    }

    @Override
    public ConnectionDetailsListener getListener() {
        return theListener;
    }
}
