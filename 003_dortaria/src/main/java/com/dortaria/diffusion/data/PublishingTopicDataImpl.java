package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicDataInitialiser;
import com.dortaria.diffusion.api.data.TopicDataListener;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.data.routing.Router;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.message.DataMessageImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of PublishingTopicData.
 */
public abstract class PublishingTopicDataImpl extends SingleStateTopicData
    implements PublishingTopicData {
    // Class Fields
    private static final Logger LOG =
        LoggerFactory.getLogger(PublishingTopicDataImpl.class);

    // Instance Fields
    private String[] theLoadHeaders = null;
    private boolean thisRequiresLoadAck = false;
    private boolean thisRequiresDeltaAck = false;
    private boolean thisIsUpdating = false;
    private boolean thisHasUpdateErrors = false;
    private Set<TopicDataListener> theListeners;
    private boolean thisHasListeners = false;
    private long theLastUpdateTime;
    private Set<Router> theRouters = null;
    private TopicDataInitialiser theInitialiser = null;

    {
        theLastUpdateTime = System.currentTimeMillis();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isPublishing() {
        return true;
    }

    @Override
    protected final void attachedToTopic(String topicName, TopicTreeNode parent)
        throws APIException {
        // The base call discards any cached load message before the initialiser runs.
        // prepareTopicData then runs last, on data the initialiser has already filled in.
        super.attachedToTopic(topicName, parent);
        if (theInitialiser != null) {
            // initialise the data with the initialiser
            try {
                theInitialiser.initialise(topicName, parent, this);
            } catch (Throwable ex) {
                // Any failure in the initialiser, including an Error, comes back as an
                // APIException that names the initialiser, and prepareTopicData is then not run.
                throw new APIException(
                    "Error in data initialiser " + theInitialiser, ex);
            }
        }
        prepareTopicData();
    }

    /**
     * Prepare the data for publishing.
     */
    protected abstract void prepareTopicData() throws APIException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setLoadHeaders(String... headers) throws APIException {
        lock();
        try {
            // If the passed headers array is empty, set to null
            // to prevent the Topic Specification storing an
            // empty header string
            if (headers == null || headers.length == 0) {
                theLoadHeaders = null;
            } else {
                theLoadHeaders = headers;
            }
            // A cached load message would still carry the old headers, so it is dropped and the
            // next getLoadMessage builds a new one.
            removeTopicLoadMessage();
        } finally {
            unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getLoadHeaders() {
        return theLoadHeaders;
    }

    @Override
    public final void setLoadAckRequired(boolean ackRequired)
        throws APIException {
        lock();
        try {
            thisRequiresLoadAck = ackRequired;
            // The ack flag is applied when the load message is built, so a cached load message
            // made under the old setting is dropped.
            removeTopicLoadMessage();
        } finally {
            unlock();
        }
    }

    @Override
    public final boolean isLoadAckRequired() {
        return thisRequiresLoadAck;
    }

    @Override
    public final void setDeltaAckRequired(boolean ackRequired)
        throws APIException {
        // Nothing needs dropping here, because each delta message is built fresh and reads this
        // flag at build time.
        thisRequiresDeltaAck = ackRequired;
    }

    @Override
    public final boolean isDeltaAckRequired() {
        return thisRequiresDeltaAck;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean prepareLoadMessage(TopicMessage message)
        throws APIException {
        // test if the load message can be cached
        boolean cache = super.prepareLoadMessage(message);
        // A load message that needs an ack is never cached, so getLoadMessage builds a separate
        // one on every call.
        if (thisRequiresLoadAck) {
            message.setAckRequired();
            cache = false;
        }
        if (theLoadHeaders != null) {
            message.setHeaders(theLoadHeaders);
        }
        return cache;
    }

    @Override
    public final TopicMessage generateDeltaMessage(String... headers)
        throws APIException {
        return generateDeltaMessageSupport(false, headers);
    }

    @Override
    public final TopicMessage generateAckDeltaMessage(String... headers)
        throws APIException {
        return generateDeltaMessageSupport(true, headers);
    }

    private TopicMessage generateDeltaMessageSupport(
        boolean ack, String... headers) throws APIException {
        // A delta can only be built by the thread that holds the lock inside a
        // startUpdate/endUpdate block. Once the block has an error, every later delta is refused.
        if (!isLockedByCurrentThread() || !isUpdating()) {
            throw new APIException("There is no current update block");
        } else if (hasUpdateErrors()) {
            // the Topic will no longer be consistent with the state of the
            // Data
            throw new APIException("Errors have occurred in this update block");
        }
        try {
            TopicMessage message;
            message = createDeltaMessage();
            if (ack || isDeltaAckRequired()) {
                message.setAckRequired();
            }
            message.setHeaders(headers);
            // With no changes, the delta still carries its headers and ack flag but no data.
            if (hasChanges()) {
                populateDeltaMessage(message);
            }
            message.rewind();
            return message;
        } catch (Throwable ex) {
            // Any failure marks the block as failed, so endUpdate aborts it instead of committing
            // it.
            setUpdateErrors(true);
            throw new APIException("Unable to build delta Message", ex);
        }
    }

    private TopicMessage generateLoadMessage() throws APIException {
        if (!isLockedByCurrentThread() || !isUpdating()) {
            throw new APIException("There is no current update block");
        } else if (hasUpdateErrors()) {
            // the Topic will no longer be consistent with the state of the
            // Data
            throw new APIException("Errors have occurred in this update block");
        }
        try {
            TopicMessage message;
            message = createLoadMessage();
            // The return value, which says whether the message may be cached, is ignored because
            // this message is published, not cached. The call is still needed to apply the load
            // headers and ack flag.
            prepareLoadMessage(message);
            populateDeltaMessage(message);
            message.rewind();
            return message;
        } catch (Throwable ex) {
            setUpdateErrors(true);
            throw new APIException("Unable to build load Message", ex);
        }
    }

    private TopicMessage generateDeltaMessageSupport(
        boolean ack,
        List<String> headers)
        throws APIException {

        // An empty list gives an empty header array, and other data uses it to copy the headers of
        // the original message.
        return generateDeltaMessageSupport(ack, headers.toArray(new String[0]));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean updateAndPublish(TopicMessage message)
        throws TimeoutException, APIException {
        return updateAndPublish(message, MessagePriority.NORMAL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean updateAndPublish(
        TopicMessage message, MessagePriority priority)
        throws TimeoutException, APIException {
        // The whole update, including publishing, runs inside one update block, because generating
        // the message needs the lock and the updating flag.
        startUpdate();
        try {
            // When the update reports no change, nothing is published, but endUpdate still runs in
            // the finally block and releases the lock.
            if (!update(message)) {
                return false;
            }
            // The message is only built when someone would receive it: a subscriber here or on
            // related data, or a router.
            if (hasSubscribers()) {
                // The kind of message sent follows the kind of message received: a delta update
                // goes out as a delta, anything else as a full load message.
                if (message.isDelta()) {
                    publishToAll(generateDeltaMessage(), null, priority);
                } else {
                    publishToAll(generateLoadMessage(), null, priority);
                }
            }
        } finally {
            endUpdate();
        }
        // True means the data changed, whether or not anything was published.
        return true;
    }

    @Override
    public final void publishMessage(TopicMessage message)
        throws APIException {
        publishToAll(message, null, null);
    }

    @Override
    public final void publishMessage(
        TopicMessage message, MessagePriority priority)
        throws APIException {
        publishToAll(message, null, priority);
    }

    @Override
    public final void publishExclusiveMessage(
        TopicMessage message, TopicClient client)
        throws APIException {
        publishToAll(message, client, null);
    }

    @Override
    public final void publishExclusiveMessage(
        TopicMessage message, TopicClient client, MessagePriority priority)
        throws APIException {
        publishToAll(message, client, priority);
    }

    private void publishToAll(
        TopicMessage message, TopicClient client, MessagePriority priority)
        throws APIException {
        // The own Topic comes first. If it throws, related data and routers get nothing. A failure
        // for related data, by contrast, is only logged.
        publish(message, client, priority);
        publishToOthers(message, client, priority);
        // This check runs without the lock and is repeated under the lock in publishToRouters,
        // because removeRouter or topicRemoved may clear the set in between.
        if (theRouters != null) {
            publishToRouters(message, priority);
        }
    }

    private void publish(
        TopicMessage message, TopicClient client, MessagePriority priority)
        throws APIException {
        Topic topic = getTopic();
        if (topic == null) {
            throw new APIException("Data is not attached to a Topic");
        } else if (client == null) {
            // A null priority selects the Topic's own default overload, not an explicit priority.
            if (priority == null) {
                topic.publishMessage(message);
            } else {
                topic.publishMessage(message, priority);
            }
        } else {
            if (priority == null) {
                topic.publishExclusiveMessage(message, client);
            } else {
                topic.publishExclusiveMessage(message, client, priority);
            }
        }
    }

    private void publishToOthers(
        TopicMessage message, TopicClient client, MessagePriority priority) {
        // Each related data builds its own delta from its own state, copying the ack flag and
        // headers of the original. That build needs the current update block. A failure is logged
        // and the remaining data are still served.
        for (PublishingTopicDataImpl other : getOthers()) {
            try {
                TopicMessage otherMessage;
                otherMessage =
                    other.generateDeltaMessageSupport(
                        message.isAckRequired(), message.getHeaders());
                other.publish(otherMessage, client, priority);
            } catch (Exception ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText(
                        "DATA_UNABLE_TO_PUBLISH_TO_OTHERS"),
                        this, other, ex);
                }
            }
        }
    }

    private void publishToRouters(
        TopicMessage message, MessagePriority priority)
        throws APIException {
        lock();
        try {
            if (theRouters != null) {
                for (Router router : theRouters) {
                    // Routers are given the original message, not a rebuilt one.
                    router.publish(message, priority);
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasSubscribers() {
        if (super.hasSubscribers()) {
            return true;
        }
        for (TopicDataImpl other : getOthers()) {
            if (other.getTopic().hasSubscribers()) {
                return true;
            }
        }
        // theRouters is never left as an empty set, so a non-null set means at least one router is
        // attached.
        if (theRouters != null) {
            // any attached router counts as a subscriber
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void initialise(TopicMessage message) throws APIException {
        // Check that initialisation is allowed
        checkInitialiseAllowed();
        // save the current buffer position of the message
        DataMessageImpl dataMessage = (DataMessageImpl) message;
        // The read position is saved and restored so the caller's message is left as it was. The
        // rewind lets initialiseSupport read from the start.
        int currentPosition = dataMessage.bufferPosition();
        message.rewind();
        try {
            initialiseSupport(message);
        } finally {
            // restore buffer position
            dataMessage.bufferPosition(currentPosition);
        }
    }

    /**
     * Check initialisation is OK before proceeding.
     *
     * @throws APIException throws if initialisation is not allowed
     *         at the present time.
     */
    protected final void checkInitialiseAllowed() throws APIException {
        // only allow initialisation if the data is not attached to a Topic
        if (hasTopic()) {
            throw new APIException(
                "Topic Data can not be initialised when attached to a Topic");
        }
    }

    /**
     * Initialise the data from the supplied main message.
     * <code>checkInitialiseAllowed</code> will have vetted the initialisation
     * before this method is called.
     *
     * @param message with which to initialise the data
     * @throws APIException if the data could not be initialised from
     *  <code>message</code>.
     */
    protected abstract void initialiseSupport(TopicMessage message)
        throws APIException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void startUpdate() throws TimeoutException, APIException {
        // Update blocks do not nest: a second startUpdate on the thread that already holds the
        // lock throws.
        if (!hasTopic()) {
            throw new APIException("Topic Data is not attached to a Topic");
        } else if (isLockedByCurrentThread()) {
            throw new APIException("Data is already locked by current thread");
        }
        // acquire the lock
        lock();
        // The error flag is reset because a new block must not inherit a failure from an earlier
        // one.
        setUpdating(true);
        setUpdateErrors(false);
        try {
            startUpdateSupport();
        } catch (Exception ex) {
            // If startUpdateSupport fails, the block is undone and the lock released here, so the
            // caller must not call endUpdate.
            setUpdating(false);
            unlock();
            throw new APIException("Unable to start update", ex);
        }
    }

    /**
     * Do the data specific part of startUpdate.
     */
    protected abstract void startUpdateSupport() throws APIException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean update(TopicMessage message) throws APIException {
        // A null message is a no-op returning false, and no lock or block check is made for it.
        if (message == null) {
            return false;
        }
        checkUpdateAllowed();
        // save the current buffer position of the message
        DataMessageImpl dataMessage = (DataMessageImpl) message;
        // The position is restored in every case, including failure, so the caller can reuse or
        // re-read the message.
        int currentPosition = dataMessage.bufferPosition();
        try {
            message.rewind();
            return updateSupport(message);
        } catch (Throwable ex) {
            setUpdateErrors(true);
            throw new APIException("Update of Topic Data Failed", ex);
        } finally {
            // restore buffer position
            dataMessage.bufferPosition(currentPosition);
        }
    }

    /**
     * Check update is OK before proceeding.
     *
     * @throws APIException throws if update is not allowed
     * at the present time.
     */
    protected final void checkUpdateAllowed() throws APIException {
        // Command data is updated without a lock or update block. All other data needs both, and
        // no earlier error in the block.
        if (!isCommand()) {
            // command data does not need to be locked
            if (!isLockedByCurrentThread() || !isUpdating()) {
                throw new APIException(
                "Data is not locked for update by the current thread");
            } else if (thisHasUpdateErrors) {
                // the Topic will no longer be consistent with the
                // state of the Data
                throw new APIException(
                    "Errors have occurred in this update block");
            }
        }
    }

    /**
     * Set that there are update errors.
     *
     * @param updateErrors true if there are updates errors
     */
    public void setUpdateErrors(boolean updateErrors) {
        thisHasUpdateErrors = updateErrors;
    }

    /**
     * Test if there have been any errors during the current update.
     *
     * @return true if there have been errors
     */
    public boolean hasUpdateErrors() {
        return thisHasUpdateErrors;
    }

    /**
     * Test if there is a current update.
     *
     * @return true if there is a current update block
     */
    protected boolean isUpdating() {
        return thisIsUpdating;
    }

    /**
     * Set whether the data is updating.
     *
     * @param updating true if the data is starting an update, otherwise false
     */
    protected void setUpdating(boolean updating) {
        thisIsUpdating = updating;
    }

    /**
     * Do the data specific part of update.
     *
     * @param message the update
     * @return true if there were changes to the data as a result of the update
     */
    protected abstract boolean updateSupport(TopicMessage message)
        throws APIException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void abortUpdate() {
        // This does nothing when there is no block or another thread holds the lock, so it is
        // harmless to call twice.
        if (!isUpdating() || !isLockedByCurrentThread()) {
            return;
        }
        try {
            abortUpdateSupport();
        } finally {
            setUpdating(false);
            setUpdateErrors(false);
            unlock();
        }
    }

    /**
     * Do the data specific part of abortUpdate.
     */
    protected abstract void abortUpdateSupport();

    /**
     * {@inheritDoc}
     */
    @Override
    public final void endUpdate() {
        boolean updated = false;
        if (isUpdating() && isLockedByCurrentThread()) {
            try {
                // A block with errors is rolled back, not committed, because the Topic would no
                // longer match the data.
                if (hasUpdateErrors()) {
                    abortUpdateSupport();
                } else {
                    // Only a commit that changed the data updates the timestamp, drops the cached
                    // load message and notifies listeners.
                    if (endUpdateSupport()) {
                        theLastUpdateTime = System.currentTimeMillis();
                        removeTopicLoadMessage();
                        updated = true;
                    }
                }
            } finally {
                // This cleanup always runs, so the lock is released even when endUpdateSupport or
                // abortUpdateSupport throws.
                setUpdating(false);
                setUpdateErrors(false);
                unlock();
            }
        }
        // Listeners are called after the lock is released, so callbacks never run while holding
        // it. The unsynchronised flag read is a quick test that is repeated under the monitor.
        if (thisHasListeners && updated) {
            // Updated successfully and there are listeners
            List<TopicDataListener> listeners = null;
            synchronized (this) {
                if (thisHasListeners) {
                    // Iterating over a copy lets a listener add or remove listeners while being
                    // called back.
                    listeners = new ArrayList<TopicDataListener>(theListeners);
                }
            }
            if (listeners != null) {
                for (TopicDataListener listener : listeners) {
                    try {
                        listener.topicDataChanged(this);
                    } catch (Throwable t) {
                        // A throwing listener is logged, and the rest are still notified.
                        if (LOG.isErrorEnabled()) {
                            LOG.error(
                                I18nUtils.getText(
                                    "DATA_TOPICDATALISTENER_ERROR"),
                                listener, t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Do the data specific part of endUpdate.
     *
     * @return true if the data was updated
     */
    protected abstract boolean endUpdateSupport();

    /**
     * Populate the specified delta message with current state.
     *
     * @param message the delta message
     * @throws APIException if the message can not be populated with the
     * current state of the data.
     */
    protected abstract void populateDeltaMessage(TopicMessage message)
        throws APIException;

    /**
     * @return any other PublishingTopicData that is currently attached
     * to a Topic
     */
    protected abstract List<PublishingTopicDataImpl> getOthers();

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean addListener(TopicDataListener listener) {
        if (theListeners == null) {
            // The set keeps listeners in the order they registered. A duplicate is rejected and
            // returns false.
            theListeners = new LinkedHashSet<TopicDataListener>();
        }
        if (theListeners.add(listener)) {
            thisHasListeners = true;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean removeListener(TopicDataListener listener) {
        if (theListeners != null && theListeners.remove(listener)) {
            if (theListeners.isEmpty()) {
                // The flag is cleared only when the last listener goes, and the empty set is kept.
                thisHasListeners = false;
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLastUpdateTimeMillis() {
        return theLastUpdateTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void topicRemoved() {
        // Nothing is done unless routers are attached. The check is repeated under the lock
        // because the set can be cleared concurrently.
        if (theRouters != null) {
            try {
                lock();
                try {
                    if (theRouters != null) {
                        String topicName = getTopic().getName();
                        for (Router router : theRouters) {
                            // Each router is told the Topic name before the routers and listeners
                            // are dropped.
                            router.topicRemoved(topicName);
                        }
                    }
                    theRouters = null;
                    synchronized (this) {
                        theListeners = null;
                        thisHasListeners = false;
                    }
                } finally {
                    unlock();
                }
            } catch (Exception ex) {
                // A failure to lock is logged, not thrown, so Topic removal carries on.
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText(
                        "DATA_UNABLE_TO_LOCK_TOPIC_FOR_ROUTER_REMOVAL"), this);
                }
            }
        }
    }

    /**
     * Add a cross-Topic Router to this data.
     *
     * @param router to be added
     * @throws APIException if the router can not be added
     */
    public final void addRouter(Router router) throws APIException {
        lock();
        try {
            if (theRouters == null) {
                theRouters = new LinkedHashSet<Router>();
            }
            // Adding the same router twice keeps a single entry, and only a real addition is
            // traced.
            if (theRouters.add(router) && LOG.isTraceEnabled()) {
                LOG.trace("Router '{}' added to {}.", router, this);
            }
        } finally {
            unlock();
        }
    }

    /**
     * Remove a cross-Topic Router from this data.
     *
     * @param router to remove
     * @throws TimeoutException if the data could not be locked
     */
    public final void removeRouter(Router router) throws TimeoutException {
        lock();
        try {
            if (theRouters != null) {
                if (theRouters.remove(router) && LOG.isTraceEnabled()) {
                    LOG.trace("Router '{}' removed from {}.", router, this);
                }
                if (theRouters.isEmpty()) {
                    // An empty set is turned back into null so that a non-null set always means at
                    // least one router.
                    theRouters = null;
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Update the Topic Specification with the information associated with the
     * Data.
     *
     * @param topicDefinition the Topic Definition to update
     */
    @Override
    public void updateTopicDefinition(TopicDefinition topicDefinition) {
        super.updateTopicDefinition(topicDefinition);
        // setLoadHeaders never stores an empty array, and the length test guards against one
        // anyway.
        if (theLoadHeaders != null && theLoadHeaders.length > 0) {
            topicDefinition.setListProperty(
                TopicProperty.LOAD_HEADERS, theLoadHeaders);
        }
        // Each property is written only when it differs from its default, so unset options stay
        // out of the definition.
        if (thisRequiresLoadAck) {
            topicDefinition.setProperty(
                TopicProperty.LOAD_ACK_REQUIRED, thisRequiresLoadAck);
        }
        if (thisRequiresDeltaAck) {
            topicDefinition.setProperty(
                TopicProperty.DELTA_ACK_REQUIRED, thisRequiresDeltaAck);
        }
        if (theInitialiser != null) {
            topicDefinition.setProperty(
                TopicProperty.DATA_INITIALISER_CLASS,
                theInitialiser.getClass().getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setInitialiser(TopicDataInitialiser initialiser) {
        theInitialiser = initialiser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final TopicDataInitialiser getInitialiser() {
        return theInitialiser;
    }
}
