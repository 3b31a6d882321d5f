package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler.NotificationLevel;
import com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler.SelectionMode;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies a Client from a Topic Notify Topic of changes in Topics. This
 * class is not thread safe and external synchronization is expected.
 */
final class ClientNotifier {

    private static final Logger LOG =
        LoggerFactory.getLogger(ClientNotifier.class);

    /** Interested client */
    private final ClientImpl theClient;

    /** The level of detail of client notifications */
    private NotificationLevel theNotificationLevel =
        NotificationLevel.MINIMUM;

    /**
     * Is the {@link #theClient} interested in metadata for new Topic
     * notifications?
     * */
    private boolean theClientCanCacheMetadata = false;

    /** Topic selectors defining the interested Topics */
    private Set<TopicSelector> theSelectors = new LinkedHashSet<>();

    /**
     * If {@link #theClientCanCacheMetadata}, then all the top level node
     * metadata that the client has seen.
     */
    private Map<String,String> theCachedMetadata = new HashMap<>();

    /** Do we send delete notifications? */
    private boolean thisIsNotifyingDeletes = false;

    /** Do we send update notifications? */
    private boolean thisIsNotifyingUpdates = false;

    /**
     * Constructor
     * @param client  interested client
     */
    ClientNotifier(TopicClient client) {
        theClient = (ClientImpl) client;
    }

    /**
     * Notifies the client of a Topic add if the Topic represented by
     * <code>addNotifier</code> matches the client's Topic selection and
     * the notification detail matches.
     * @param addNotifier  the Topic added
     * @return  <code>true</code> if a notification was sent
     * @throws APIException  if the notification could not be generated or sent
     */
    boolean notifyAdd(final TopicAddNotifier addNotifier)
        throws APIException {

        // Topics matched by no selector produce nothing. With no selectors at all nothing matches,
        // so a client that never sent a selection gets no add notifications.
        if (!selects(addNotifier.getTopicName())) {
            return false;
        }

        // Full metadata is sent by default. The name alone is sent only once this client has
        // already been sent that top level node.
        boolean useMetadataName = false;

        if (addNotifier.canCacheMetadata()) {

            MNode metadata = addNotifier.getMetadata();

            // Both the Topic Notify Topic and this client must opt into caching; otherwise the
            // full metadata form is always used.
            if (metadata != null && theClientCanCacheMetadata) {

                /*
                 * Only the top level node metadata name is cached
                 */
                String nodeName = metadata.getName();

                // A name already in the cache means the client has been sent this node before. A
                // name is recorded only when the level includes metadata, since at other levels
                // the client never received it. So the first add for a node carries full metadata
                // and later adds carry just the name.
                if (theCachedMetadata.containsKey(nodeName)) {
                    useMetadataName = true;
                }
                else if (theNotificationLevel.hasMetadata()) {
                    theCachedMetadata.put(nodeName, nodeName);
                }
            }
        }

        // The message may come from the add notifier's cache, so one message object can be sent to
        // several clients asking for the same level and name flag.
        TopicMessage message =
            addNotifier.getMessage(theNotificationLevel, useMetadataName);

        theClient.send(message);
        return true;
    }

    /**
     * Does the client's selectors match the Topic?
     * @param topicName  the Topic to test
     * @return  <code>true</code> if there is a match
     */
    private boolean selects(final String topicName) {

        for (TopicSelector selector : theSelectors) {
            if (selector.matches(topicName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes selection changes for the client notifier. Returns the list of
     * Topics <i>added</i> to the selection (or <code>null</code> if none)
     * @param mode  how to change the current selections
     * @param topics  the Topics selection request (ignored if
     * {@link SelectionMode#CLEAR})
     * @return  Topics <i>added</i> to the current selection
     */
    Set<Topic> changeSelections(
        final SelectionMode mode,
        final TopicSet topics) {

        synchronized(theSelectors) {

            if (LOG.isTraceEnabled()) {
                LOG.trace("{} {} for client {}.", mode, topics, theClient);
            }

            switch(mode) {

            case ADD:

                return addSelections(topics, false);

            case REPLACE:

                return addSelections(topics, true);

            case REMOVE:

                // Only selectors equal to those parsed from the request are removed. Patterns that
                // fail to parse are dropped and remove nothing. Nothing is added, hence null.
                theSelectors.removeAll(topicSetToSelectors(topics));

                return null;

            case CLEAR:

                // The topics argument is ignored here and may be null, as handleSelectRequest
                // passes for CLEAR.
                theSelectors.clear();

                return null;

            default:

                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "Invalid selection mode '{}' sent from Client '{}' for " +
                        "Topic Notify Topic",
                        mode,
                        theClient);
                }

                return null;
            }
        }

    }

    /**
     * Makes the additional selections requested.
     * @param topics  requested additional selections
     * @param replace  should the existing selections be replaced?
     * @return  <code>Topic</code>s added to the selection
     */
    private Set<Topic> addSelections(TopicSet topics, boolean replace) {

        // Unparseable patterns are logged and dropped. If none remain, the current selections stay
        // unchanged, even for REPLACE.
        Set<TopicSelector> newSelectors = topicSetToSelectors(topics);

        if (newSelectors.isEmpty()) {
            return null;
        }

        TopicTree topicTree = Publishers.getTopicTree();

        Set<Topic> addedTopics = null;

        // With no existing selectors every matched Topic is new, so the tree is searched only
        // once.
        if (theSelectors.isEmpty()) {

            /* first selection request */
            if (replace) {
                theSelectors.clear();
            }

            theSelectors.addAll(newSelectors);

            // At level NONE the added Topics are not computed and null is returned. setDetailLevel
            // returns the whole selection once the level leaves NONE.
            if (theNotificationLevel != NotificationLevel.NONE) {
                addedTopics = topicTree.getTopics(newSelectors);
            }
        }
        else {

            // The difference is taken against the selectors before they are replaced or extended.
            // Example: old selection matches A and B, new matches B and C, so only C is returned.
            // Topics dropped by a REPLACE produce no notification.
            if (theNotificationLevel != NotificationLevel.NONE) {

                Set<Topic> oldTopics = topicTree.getTopics(theSelectors);
                Set<Topic> newTopics = topicTree.getTopics(newSelectors);

                addedTopics = new LinkedHashSet<>();

                for (Topic topic : newTopics) {
                    if (!oldTopics.contains(topic)) {
                        addedTopics.add(topic);
                    }
                }
            }

            if (replace) {
                theSelectors.clear();
            }

            theSelectors.addAll(newSelectors);
        }

        return addedTopics;
    }

    /**
     * Converts a set of <code>String</code>s to a set of
     * <code>TopicSelector</code>s.
     * @param topics  the <code>String</code>s topic paths and selectors
     * @return  the <code>TopicSelector</code>s
     */
    private Set<TopicSelector> topicSetToSelectors(final TopicSet topics) {

        // Keeps request order and drops duplicate selectors.
        Set<TopicSelector> selectors = new LinkedHashSet<>();

        for (String pattern : topics) {
            // A failure parsing one pattern skips only that pattern; the rest of the set is still
            // converted.
            try {
                selectors.add(TopicSelector.parse(pattern));
            }
            catch(Throwable ex) {

                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("DATA_NOTIFY_INVALID_TOPIC_SELECTOR"),
                        theClient,
                        pattern);
                }
            }
        }

        return selectors;
    }

    /**
     * Sets the detail level of Topic selection notifications to the
     * requested level. If the Client previously had no notifications (i.e.
     * {@link NotificationLevel#NONE}) then this method will return the list
     * of Topics selected.
     * @param level  detail level of notifications
     * @param cache  can Client cache metadata
     * @param notifyRemoves  notify Topic removes?
     * @param notifyUpdates  notify Topic updates?
     * @return  Topics selected. Only non-<code>null</code> if moving from
     * 'No notifications' to 'Send notifications'
     */
    Set<Topic> setDetailLevel(
        final NotificationLevel level,
        final boolean cache,
        final boolean notifyRemoves,
        final boolean notifyUpdates) {

        Set<Topic> selectedTopics = null;

        // Must be read before the level is overwritten, because only a change away from NONE
        // returns the selection.
        boolean wasNotNotifyingAdds =
            theNotificationLevel == NotificationLevel.NONE;

        theNotificationLevel = level;
        theClientCanCacheMetadata = cache;

        // Turning caching off forgets which metadata this client has seen, so re-enabling it
        // starts again with full metadata.
        if (!cache) {
            theCachedMetadata.clear();
        }

        thisIsNotifyingDeletes = notifyRemoves;
        thisIsNotifyingUpdates = notifyUpdates;

        if (LOG.isTraceEnabled()) {

            LOG.trace(
                "Notify level for client '{}' set to Add={}, Remove={}, " +
                "Update={}.",
                theClient,
                level,
                notifyRemoves,
                notifyUpdates);
        }

        // Example: NONE to MINIMUM with selectors returns every selected Topic. A change between
        // two non-NONE levels returns null, and nothing is re-sent.
        if (isNotifyingAdds() && wasNotNotifyingAdds) {
            selectedTopics = Publishers.getTopicTree().getTopics(theSelectors);
        }

        return selectedTopics;
    }

    /**
     * Accessor
     * @return the client
     */
    ClientImpl getClient() {
        return theClient;
    }

    /**
     * Does this client have any selections?
     * @return <code>true</code> if there is a selection
     */
    private boolean isNotifying() {
        return !theSelectors.isEmpty();
    }

    /**
     * Is this client interested in Topic adds?
     * @return <code>true</code> if it is
     */
    boolean isNotifyingAdds() {
        return isNotifying() &&
               theNotificationLevel != NotificationLevel.NONE;
    }

    /**
     * Does this client want to be notified of removal of the Topic?
     * @param topicName  target Topic
     * @return <code>true</code> if so
     */
    boolean shouldNotifyDelete(String topicName) {
        // Delete and update notifications follow their own flags, not the level, so they are still
        // sent at level NONE.
        return isNotifying() &&
               thisIsNotifyingDeletes &&
               selects(topicName);
    }

    /**
     * Does this client want to be notified of updates for the Topic?
     * @param topicName  target Topic Name
     * @return <code>true</code> if so
     */
    boolean shouldNotifyUpdate(String topicName) {
        return isNotifying() &&
               thisIsNotifyingUpdates &&
               selects(topicName);
    }
}
