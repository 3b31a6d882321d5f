/*
 * Mirrors the topics chosen by one selector on a remote session into this server. start registers
 * a topic stream and subscribes. The stream then calls addTopic, onValue, onDelta and removeTopic,
 * and close detaches the link and removes the local copies. The state moves CLOSED, STARTING,
 * STARTED and back to CLOSED under the instance lock: start acts only from CLOSED, and close acts
 * only from STARTING or STARTED. A shared set of failed paths limits error logging to the first
 * failure per path. That set is emptied for a path by removeTopic and emptied entirely by close.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddException;
import com.dortaria.diffusion.api.internal.topic.TopicAddExistsIncompatibleException;
import com.dortaria.diffusion.api.internal.topic.TopicAddExistsMismatchException;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.comms.connector.ReadinessConditions;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.update.UpdateResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * An object that connects a set of topics, specified by a {@link InternalTopicSelector},
 * on an external client to topics on this server.
 * <P>
 * Responsible for mirroring updates on the external topics to this server.
 *
 */
@ThreadSafe
final class FanOutLinkImpl
    implements FanOutLink {

    private static final Logger LOG = I18nLogger.getLogger(FanOutLinkImpl.class);

    private final String theName;
    private final FanOutClient theFanOutClient;

    private final InternalTopicSelector theTopicSelector;

    private final TopicTree theTopicTree;

    private final InternalTopics.TopicStream theTopicStream;

    /**
     * Paths whose add or update failed. It is a synchronized wrapper, so the unsynchronized
     * callbacks and close can add, check and remove paths without taking the link's lock.
     */
    private final Set<String> theFailedTopics = Collections.synchronizedSet(new HashSet<>());

    /**
     * Only read or written inside synchronized methods, including the private ones that call
     * setState.
     */
    @GuardedBy("this") private FanOutLink.State theState = FanOutLink.State.CLOSED;

    /**
     * The topics feature for the client.
     * <P>
     * Only valid when {@link #theState} is {@link FanOutLink.State#STARTING},
     * {@link FanOutLink.State#STARTED}.
     */
    private volatile InternalTopics theTopicsFeature = null;
    /**
     * Used only when the subscription succeeds, to complete the readiness condition keyed by
     * client name and link name.
     */
    private final ReadinessConditions readinessConditions;

    /**
     * Construct
     * @param name The name of the link
     * @param fanOutClient The client for the link
     * @param topicSelector The selector of topics to be linked
     * @param topics The topic tree to add and update topics
     */
    FanOutLinkImpl(
        String name,
        FanOutClient fanOutClient,
        InternalTopicSelector topicSelector,
        TopicTree topics,
        ReadinessConditions readinessConditions) {

        // The default stream is a FanOutLinkTopicStream that forwards each callback to this link.
        this(
            name,
            fanOutClient,
            topicSelector,
            topics,
            readinessConditions,
            FanOutLinkTopicStream::new);
    }

    /**
     * Constructor
     */
    FanOutLinkImpl(
            String name,
            FanOutClient fanOutClient,
            InternalTopicSelector topicSelector,
            TopicTree topics,
            ReadinessConditions readinessConditions,
            Function<FanOutLinkImpl, InternalTopics.TopicStream> topicStreamFactory) {

        theName = name;
        theFanOutClient = fanOutClient;
        theTopicSelector = topicSelector;
        theTopicTree = topics;
        this.readinessConditions = readinessConditions;
        // Assigned last, so every other field is already set when the factory receives this partly
        // built link.
        theTopicStream = topicStreamFactory.apply(this);
    }

    @Override
    public InternalTopicSelector getSelector() {
        return theTopicSelector;
    }

    @Override
    public synchronized void start(InternalTopics topics)
        throws SessionClosedException {

        // A repeat call while STARTING or STARTED is ignored, so one link never registers its
        // stream twice.
        if (theState != FanOutLink.State.CLOSED) {
            // Don't allow start to be called in other states
            return;
        }

        // STARTING is set before the stream is registered so that checkSubscriptionResult and
        // close both accept the link. The feature is assigned under the same lock, so close never
        // sees STARTING with a null feature.
        setState(FanOutLink.State.STARTING);
        theTopicsFeature = topics;
        try {
            topics.addTopicStream(theTopicSelector, theTopicStream);
        }
        catch (SessionClosedException ex) {
            LOG.warn("FANOUT_LINK_FAILED_TO_START", this, ex);
            setState(FanOutLink.State.CLOSED);
            throw ex;
        }

        // The subscription completes asynchronously, possibly after start has returned and
        // released the lock, so its outcome is handled by a separate synchronized method.
        topics.subscribe(
            theTopicSelector)
            .whenComplete((voidResult, e) -> checkSubscriptionResult(e));
    }

    /**
     * If close already ran, the state is no longer STARTING and the result is ignored. A failure
     * calls close while the state is still STARTING, so close proceeds, and the reentrant lock is
     * already held.
     */
    private synchronized void checkSubscriptionResult(Throwable e) {
        // Keep the code execution inside the synchronized block
        if (theState == FanOutLink.State.STARTING) {
            if (e != null) {
                LOG.warn("FANOUT_LINK_FAILED_TO_START", this, e);
                close();
            }
            else {
                setState(FanOutLink.State.STARTED);
                readinessConditions.fanoutReady(theFanOutClient.getName(), theName).complete();
            }
        }
        // else the connection has already been closed
    }

    /**
     * Not synchronized. A mismatch or incompatibility is logged as a warning and any other add
     * failure as an error, and both record the path so later update errors for it are not logged
     * again.
     */
    @Override
    public void addTopic(String topicPath, TopicSpecification specification) {
        try {
            theFanOutClient.addTopic(topicPath, specification);
        }
        catch (TopicAddExistsMismatchException | TopicAddExistsIncompatibleException ex) {
            LOG.warn("FANOUT_TOPIC_ADD_FAILED_MISMATCH", this, topicPath, ex);
            theFailedTopics.add(topicPath);
        }
        catch (TopicAddException ex) {
            LOG.error("FANOUT_TOPIC_ADD_FAILED", this, topicPath, ex);
            theFailedTopics.add(topicPath);
        }
    }

    @Override
    public void onValue(String topicPath, IBytes value) {

        // The update is applied only when the found topic is a UniversalTopic. A missing topic
        // gives null, which fails instanceof and is logged as a warning.
        final Topic topic = theTopicTree.findTopic(topicPath);
        if (topic instanceof UniversalTopic) {
            final UpdateResult response = ((UniversalTopic) topic).internalUpdate(OperationType.FANOUT, value);
            // Update failures are reported through the result rather than thrown.
            response.ifError((e, d) -> handleUpdateError(topicPath, e));
        }
        else {
            LOG.warn("Fan-out error  - Topic {} = {}", topicPath, topic);
        }
    }

    @Override
    public void onDelta(String topicPath, IBytes delta) {

        final Topic topic = theTopicTree.findTopic(topicPath);
        if (topic instanceof UniversalTopic) {
            final UpdateResult response = ((UniversalTopic) topic).internalApplyDelta(
                OperationType.FANOUT,
                delta);
            response.ifError((e, d) -> handleUpdateError(topicPath, e));
        }
        else {
            LOG.warn("Fan-out error  - Topic {} = {}", topicPath, topic);
        }
    }

    /**
     * Logs only the first failure for a path. Later failures stay silent until removeTopic or
     * close clears the path.
     */
    private void handleUpdateError(String topicPath, ErrorReason error) {
        if (!theFailedTopics.contains(topicPath)) {
            LOG.error("FANOUT_TOPIC_UPDATE_FAILED", topicPath, this, error);
            theFailedTopics.add(topicPath);
        }
    }

    /**
     * Clearing the path first means a topic that is later subscribed again gets its errors logged
     * afresh.
     */
    @Override
    public void removeTopic(String topicPath) {
        // Keep failed topic paths in sync with updates on the real topics
        theFailedTopics.remove(topicPath);
        // Remove topic in case it has been added
        theFanOutClient.removeTopic(topicPath);
    }

    /**
     * Returns at once when CLOSED, so repeated closes and a close racing the subscription callback
     * are harmless.
     */
    @Override
    public synchronized void close() {
        if (theState != FanOutLink.State.STARTING && theState != FanOutLink.State.STARTED) {
            // Don't allow closing in other states
            return;
        }

        // Non-null here, because start assigns it under the lock before any state that passes the
        // check above.
        final Topics topics = theTopicsFeature;

        try {
            final Session session = topics.getSession();
            // The stream and subscription are removed remotely only while the session is open. A
            // SessionClosedException skips that step but still falls through to the local cleanup.
            if (!session.getState().isClosed()) {
                topics.removeStream(theTopicStream);
                topics
                    .unsubscribe(theTopicSelector)
                    .whenComplete((voidResult, e) -> checkUnsubscriptionResult(e));
            }
        }
        catch (SessionClosedException ex) {
            // The session has already closed; local state is still cleaned up below
            LOG.debug("Fanout link '{}' session closed during detachment", this);
        }

        // Runs whatever the session state, so the local copies of selected topics are removed even
        // after a session loss.
        theFanOutClient.removeTopics(theTopicSelector);

        // Resetting everything lets a later start begin with no stale feature or failed paths.
        theTopicsFeature = null;
        theFailedTopics.clear();
        setState(FanOutLink.State.CLOSED);
    }

    private void checkUnsubscriptionResult(Throwable e) {
        if (e != null) {
            LOG.debug("Fan-out link '{}' unsubscription failed", this, e);
        }
    }

    /**
     * Every caller already holds the instance lock, and each change is logged at info level.
     */
    private void setState(FanOutLink.State newState) {
        theState = newState;
        LOG.info("FANOUT_LINK_STATE_CHANGED", this, newState);
    }

    synchronized FanOutLink.State getState() {
        return theState;
    }

    @Override
    public String toString() {
        // Formats as "[client] name", the form used in this link's log messages.
        return new StringBuilder()
                .append('[')
                .append(theFanOutClient)
                .append("] ")
                .append(theName)
                .toString();
    }
}
