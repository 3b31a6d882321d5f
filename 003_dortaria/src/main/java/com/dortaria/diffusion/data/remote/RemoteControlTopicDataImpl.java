package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.data.remote.RemoteControlTopicData;
import com.dortaria.diffusion.api.data.remote.RemoteServiceTopicData;
import com.dortaria.diffusion.api.internal.remote.RemoteControl;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.MessageSourceType;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.EventConnectionListener;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Remote Control topic data type.
 * <p>
 * The Remote Control topic is where remote services register domain topics. It keeps track of the remote sources
 * that have connected to it and the services they have registered.
 */
abstract class RemoteControlTopicDataImpl extends RemoteTopicDataImpl
                                     implements RemoteControlTopicData,
                                                EventConnectionListener {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteControlTopicDataImpl.class);

    /** The collection of source MessageSources connected for Remote registrations, keyed by client ID. */
    private Map<String, RemoteSource> theRemoteSources = Collections.synchronizedMap(
                                        new LinkedHashMap<String, RemoteSource>());

    /**
     * Constructor.
     * @throws APIException
     */
    RemoteControlTopicDataImpl() throws APIException {
    }

    //
    // Trait methods.
    //

    @Override
    public final boolean isRemoteControl() {
        // Fixed traits: this topic data is always a remote control and never a remote service, and
        // subclasses cannot change that.
        return true;
    }

    @Override
    public final boolean isRemoteService() {
        return false;
    }

    //
    // Lifecycle overrides.
    //

    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode parent) throws APIException {
        // The parent attach runs before the event listener is registered, so connection-closed
        // notifications only arrive once the topic is attached.
        super.attachedToTopic(topicName, parent);
        // Listen for event connection notifications
        Publishers.addEventListener(this, 131072);
    }

    @Override
    public void topicRemoved() {
        super.topicRemoved();
        // The listener is removed before services are closed. The loops work on a snapshot of the
        // sources, so closing services may change the source map without disturbing the iteration.
        Publishers.removeEventListener(this);
        for (RemoteSource source : getRemoteSources()) {
            // The cast assumes every service held by a source is a RemoteServiceTopicDataImpl.
            for (RemoteServiceTopicData service : source.getServices()) {
                ((RemoteServiceTopicDataImpl)service).closeService(RemoteServiceCloseReason.UNKNOWN);
            }
        }
    }

    //
    // Remote topic data overrides
    //

    @Override
    public final void populateTopicLoad(TopicMessage topicLoad) throws APIException {
        // There is no topic load for a remote control topic
    }

    //
    // Event connection listeners
    //

    @Override
    public final void eventConnectionAccepted(EventConnection eventConnection) {
        // No action required
    }

    @Override
    public final void eventConnectionClosed(EventConnection eventConnection) {
        // A remote event connection has closed : close its source, if any
        RemoteSource source = getRemoteSource(eventConnection);
        // A connection that never sent anything to this topic has no source, and nothing is closed
        // for it.
        if (source != null) {
            source.close(RemoteServiceCloseReason.CONNECTION_LOST);
        }
    }

    //
    // Methods
    //

    /**
     * Create a RemoteSource for the specified message source and record it.
     * @param source - The message source
     * @return The created source, or null if the source type is not supported.
     */
    final RemoteSource addSource(MessageSource source) {
        RemoteSource newSource;
        // Only event publishers (services) and servers (relays) become sources. Any other type is
        // logged and returns null, so callers must handle a null result.
        MessageSourceType type = source.getMessageSourceType();
        if (type == MessageSourceType.EVENT_PUBLISHER) {
            newSource = new RemoteServiceSource(source, this);
        } else if (type == MessageSourceType.SERVER) {
            newSource = new RemoteRelaySource(source, this);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempt to add unsupported source type '{}' to '{}'", type, this);
            }
            return null;
        }
        // Keyed by client ID: a second add for the same client replaces the earlier source in the
        // map.
        theRemoteSources.put(source.getClientID(), newSource);
        if (LOG.isTraceEnabled()) {
            LOG.trace("'{}' added source '{}'", this, source);
        }
        return newSource;
    }

    /**
     * Remove the specified remote source.
     * @param source - the source to remove
     * @return true if the source was removed
     */
    final boolean removeSource(RemoteSource source) {
        // Null is tolerated and reports that nothing was removed.
        if (null == source) {
            return false;
        }
        MessageSource messageSource = source.getMessageSource();
        // Removal is by client ID, so whatever source is stored under that ID is the one removed.
        return theRemoteSources.remove(messageSource.getClientID()) != null;
    }

    /**
     * Get the RemoteSource, if any, for the associated message source
     * @param messageSource - the message source
     * @return The remote source, or null if none for the message source
     */
    final RemoteSource getRemoteSource(MessageSource messageSource) {
        return theRemoteSources.get(messageSource.getClientID());
    }

    /**
     * Get a copy of all the remote sources
     * @return The collection of remote sources
     */
    final List<RemoteSource> getRemoteSources() {
        // A synchronized map must be locked by hand while its values are iterated. Copying under
        // the lock lets callers iterate, and close sources, without holding it.
        synchronized (theRemoteSources) {
            return new ArrayList<>(theRemoteSources.values());
        }
    }

    @Override
    public final List<RemoteServiceTopicData> getServices() {
        // A new list is built on each call, gathering the services of every current source.
        List<RemoteServiceTopicData> theServices = new ArrayList<>();
        for (RemoteSource source : getRemoteSources()) {
            theServices.addAll(source.getServices());
        }
        return theServices;
    }

    @Override
    public final RemoteServiceTopicData getService(String domainTopicName) {
        RemoteServiceTopicData service = null;
        // Sources are searched in insertion order, because the map is linked. The first source
        // with a service for the domain wins, and null is returned if none has one.
        for (RemoteSource source : getRemoteSources()) {
            service = source.getService(domainTopicName);
            if (null != service) {
                break;
            }
        }
        return service;
    }

    /**
     * Compute and return whether this topic has any Remote sources
     * @return true if it has one or more remote sources
     */
    final boolean hasSources() {
        return !theRemoteSources.isEmpty();
    }

    /**
     * Notify remote service of registration failure
     * @param source - The remote service
     * @param domain - The requested domain
     * @param reason - The failure reason
     */
    final void registrationFailed(RemoteSource source, String domain, String reason) {
        // Notify Service
        CommandMessage failureMsg;
        // If the failure notice cannot be built, nothing is sent and the source is closed with a
        // null reason.
        try {
            failureMsg = createCommandMessage(
                                        "N_REG_ERR",
                                        new String[] {domain, reason});
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_FAILED_TO_NOTIFY_REGISTER_FAIL"), this, domain, source, reason, e);
            }
            source.close(null);
            return;
        }
        source.send(failureMsg);
        // A failed registration closes the source only when it holds no services, so a source with
        // earlier successful registrations stays open.
        if (!source.hasServices()) {
            // No domains registered - close the source
            source.close(RemoteServiceCloseReason.REGISTER_FAILED);
        }
    }

    /**
     * Create and send a client connection notification to a source
     * @param source - The source to notify
     * @param client - The details of the connected client
     * @return true on success
     */
    final boolean sendClientMessageToSource(RemoteSource source, ClientDetails client) {
        String clientID = client.getClientID();
        CommandMessage commandMsg;
        try {
            // 200 is the initial message length for one client's details.
            commandMsg = createCommandMessage("N_CON", 200, new String[0]);
            RemoteControl.writeClientDetailsToMessage(client, commandMsg);
        } catch (APIException apie) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_UNABLE_TO_CREATE_CLIENT_NOTIFICATION_MESSAGE"), apie);
            }
            source.close(null);
            return false;
        }
        // The source records the client as known only when the send succeeds.
        if (source.send(commandMsg)) {
            source.addKnownClient(clientID);
            return true;
        }
        return false;
    }

    /**
     * Given a List of Client details, send them to the source in a single notification
     * @param source - The source
     * @param clients - the clients
     */
    final void notifyClientsToSource(RemoteSource source, List<ClientDetails> clients) {

        // An empty list sends nothing.
        if (clients.isEmpty()) {
            return;
        }

        // Create a client notification message with all the client details in it
        CommandMessage commandMsg;
        // The length grows with the client count: for example, 3 clients give 600.
        int lengthNeeded = 200 * clients.size();
        try {
            commandMsg = createCommandMessage("N_CON", lengthNeeded, new String[0]);
            for (ClientDetails client : clients) {
                RemoteControl.writeClientDetailsToMessage(client, commandMsg);
            }
        } catch (Exception e) {
            // Unlike the single-client path, a build failure here only logs, and the source stays
            // open.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("DATA_REMOTE_COULD_NOT_NOTIFY_MULTIPLE_CLIENTS"), this, source, e);
            }
            return;
        }

        // Send it to the remote source
        source.send(commandMsg);
    }
}
