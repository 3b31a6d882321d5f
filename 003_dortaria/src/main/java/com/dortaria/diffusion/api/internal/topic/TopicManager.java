package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicDetails;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicStatus;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.data.childlist.ChildListTopicDataImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Registers the topics one publisher creates and adds them to the shared tree. One read/write lock
 * guards the name map, and every add and remove holds its write lock. The lock is reentrant, so
 * addTopics and removeTopics can call the single-topic methods while already holding it.
 */
public final class TopicManager {
    /**
     * Read once when the class loads. It is false unless the system property is set to "true".
     */
    public static final boolean ASYNC_AUTOSUBSCRIBE = Boolean.getBoolean("diffusion.async.autosubscribe");

    private final Publisher thePublisher;

    private TopicTreeImpl theTopicTree;

    private Map<String, TopicImpl> theTopics = new HashMap<String, TopicImpl>();
    private final ReentrantReadWriteLock theTopicsLock = new ReentrantReadWriteLock();
    private final Lock theTopicsReadLock = theTopicsLock.readLock();
    private final Lock theTopicsWriteLock = theTopicsLock.writeLock();

    /**
     * @param publisher
     */
    public TopicManager(Publisher publisher) {
        thePublisher = publisher;
        // The shared tree must be a TopicTreeImpl, or this cast throws ClassCastException.
        theTopicTree = (TopicTreeImpl) Publishers.getTopicTree();
    }

    /**
     * @return theTopicTree
     */
    public TopicTree getTopicTree() {
        return theTopicTree;
    }

    /**
     *
     * @param name
     * @param parent
     * @param definition
     * @return - New Topic.
     * @throws TopicInvalidException
     * @throws APIException
     */
    public Topic addTopic(String name, TopicTreeNode parent, TopicDefinition definition) throws TopicInvalidException,
            APIException {
        return addTopicInternal(name, parent, definition, null, true);
    }

    /**
     *
     * @param name
     * @param parent
     * @param details
     * @return - New topic.
     * @throws TopicInvalidException
     * @throws APIException
     */
    public Topic addTopic(String name, TopicTreeNode parent, TopicDetails details) throws TopicInvalidException,
            APIException {
        return addTopicInternal(name, parent, null, details, false);
    }

    /**
     *
     * @param name
     * @param parent
     * @param topicDefinition
     * @param topicDetails
     * @param useDefinition
     * @return New Topic
     * @throws TopicInvalidException
     * @throws APIException
     */
    private Topic addTopicInternal(String name,
                                   TopicTreeNode parent,
                                   TopicDefinition topicDefinition,
                                   TopicDetails topicDetails,
                                   boolean useDefinition)
        throws TopicInvalidException, APIException {
        if (name == null) {
            throw new TopicInvalidException("Null topic name");
        }
        TopicTreeNodeImpl parentNode = (TopicTreeNodeImpl) parent;
        // A null parent means the tree root. A topic parent is checked here, before the lock is
        // taken; intermediate levels are checked again under the lock.
        if (parentNode == null) {
            parentNode = theTopicTree;
        } else if (parentNode.isTopic()) {
            checkParent((TopicImpl) parentNode);
            //If the parent of the topic to be created
            //is a topic that does not exist anymore
            //throw an Exception
        }

        // "a/b/c" gives three levels: "a" and "b" are created as intermediate topics if absent,
        // and "c" is the new topic. String.split drops trailing empty strings, so "a/b/" gives two
        // levels. Every level must pass isValidTopicNodeName, or nothing is created.
        String[] levelNames = topicNameLevels(name);

        theTopicsWriteLock.lock();
        try {
            // The missing levels and the leaf are created under one write lock, so no other thread
            // can add or remove a level in between.
            parentNode = createIntermediateTopics(parentNode, levelNames);

            TopicImpl topic = null;
            if (useDefinition) {
                topic = new TopicImpl(levelNames[levelNames.length - 1], parentNode, topicDefinition,
                                                                                                    thePublisher);
            } else {
                topic = new TopicImpl(levelNames[levelNames.length - 1], parentNode, topicDetails, thePublisher);
            }
            newTopicCreated(topic, parentNode);
            return topic;
        } finally {
            theTopicsWriteLock.unlock();
        }
    }

    /**
     *
     * @param parent
     * @param levelNames
     * @return parent node
     * @throws APIException
     */
    private TopicTreeNodeImpl createIntermediateTopics(TopicTreeNodeImpl parent, String[] levelNames)
        throws APIException {
        // Walks every level but the last. Missing levels are created with null details, and
        // existing ones are checked for owner and removal. Returns the node under which the last
        // level goes, which is the given parent for a single-level name.
        assert theTopicsLock.isWriteLockedByCurrentThread();

        TopicTreeNodeImpl parentNode = parent;
        int numberOfLevels = levelNames.length;

        if (numberOfLevels > 1) {
            // create topics at intermediate levels of the hierarchy if required.
            for (int i = 0; i < numberOfLevels - 1; i++) {
                String topicName = levelNames[i].trim();

                // get the existing topic
                TopicImpl topic = (TopicImpl) parentNode.getTopic(topicName);
                if (topic == null) {
                    // it doesn't exist so create it.
                    topic = new TopicImpl(topicName, parentNode, (TopicDetails) null, thePublisher);
                    newTopicCreated(topic, parentNode);
                } else {
                    // An existing level that another publisher owns, or that was removed, aborts
                    // the add with APIException. Levels created earlier in this loop stay
                    // registered.
                    checkParent(topic);
                }
                parentNode = topic;
            }
        }

        return parentNode;
    }

    /**
     * @param name
     * @return level names
     * @throws TopicInvalidException
     */
    private static String[] topicNameLevels(String name) throws TopicInvalidException {
        final String[] levelNames = name.split("/");
        for (String levelName: levelNames) {
            if (!TopicSelector.isValidTopicNodeName(levelName)) {
                throw new TopicInvalidException("Invalid topic node name " + levelName);
            }
        }
        return levelNames;
    }

    /**
     * @param parent
     * @throws APIException
     */
    private void checkParent(TopicImpl parent) throws APIException {
        // Ownership is compared by reference with this manager's publisher.
        TopicProvider parentProvider = parent.getTopicProvider();
        if (parentProvider != thePublisher) {
            throw new APIException("'" + thePublisher + "' has attempted to add a Topic to a parent Topic '" + parent
                + "' which is owned by '" + parentProvider + "'");
        }
        if (parent.getStatus() == TopicStatus.REMOVED) {
            throw new APIException("Attempt to add Topic to removed Topic " + parent);
        }
    }

    /**
     * @param topic
     * @param parentNode
     */
    private void newTopicCreated(TopicImpl topic, TopicTreeNodeImpl parentNode) {
        // The topic is registered first, so a listener on this thread calling getTopic finds it.
        // Auto-subscribe is inherited from the parent before any clients are subscribed.
        putTopic(topic);
        topic.setAutoSubscribe(parentNode.isAutoSubscribing());

        // Send Topic Children Add notifications.
        if (!parentNode.isRoot()) {
            Topic parent = (Topic) parentNode;
            if (parent.hasData()) {
                TopicDataImpl parentData = (TopicDataImpl) parent.getData();
                // A child-list parent is told the new child's name with change code "A".
                if (parentData.isChildList()) {
                    ((ChildListTopicDataImpl) parentData).childChanged(topic.getNodeName(), "A");
                }
            }
        }
        theTopicTree.notifyTopicAdded(topic);

        // This runs while the write lock is still held, so a synchronous subscription holds up
        // every add, remove and lookup on this manager from other threads.
        if (topic.isAutoSubscribing()) {
            if (ASYNC_AUTOSUBSCRIBE) {
                topic.subscribeClientsAsync(false);
            } else {
                topic.subscribeClients(false);
            }
        }
    }

    /**
     * Must only be called when write lock has been acquired.
     * @param topic
     */
    private void putTopic(TopicImpl topic) {
        // Keyed by getName(); getTopic, removeTopic and deleteTopic look up by the same string.
        if (!theTopicsLock.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException(
                "This method must be called in the context of a addTopic call, therefore while holding the write lock.");
        }
        theTopics.put(topic.getName(), topic);
    }

    /**
     * @param topics
     * @param parent
     * @throws TopicInvalidException
     * @throws APIException
     */
    public void addTopics(TopicSet topics, TopicTreeNode parent) throws TopicInvalidException, APIException {
        // A null set is ignored. validate runs before any lock is taken. Names are then added in
        // the set's iteration order, and a failure stops the loop with the earlier names still
        // added.
        if (topics != null) {
            topics.validate(false);

            theTopicsWriteLock.lock();
            try {
                for (String topicName: topics) {
                    addTopic(topicName, parent, (TopicDetails) null);
                }
            } finally {
                theTopicsWriteLock.unlock();
            }
        }
    }

    /**
     * Returns a {@link Topic} for the given name, or null if the named topic does not exist.
     *
     * @param topicName a topic name; non-<code>null</code>
     * @return a {@link Topic} object, or <code>null</code>
     */
    public Topic getTopic(String topicName) {
        theTopicsReadLock.lock();
        try {
            return theTopics.get(topicName);
        } finally {
            theTopicsReadLock.unlock();
        }
    }

    /**
     * Returns all Topics currently defined.
     *
     * @return a {@link List} of Topic objects; non-<code>null</code>, but empty if no Topics are yet defined.
     */
    public List<Topic> getTopics() {
        theTopicsReadLock.lock();
        try {
            // A copy, so callers can iterate it without the lock, and later adds or removes do not
            // show in it.
            return new ArrayList<Topic>(theTopics.values());
        } finally {
            theTopicsReadLock.unlock();
        }
    }

    /**
     * Returns the number of Topics currently defined.
     *
     * @return a non-negative number
     */
    public int getNumberOfTopics() {
        theTopicsReadLock.lock();
        try {
            return theTopics.size();
        } finally {
            theTopicsReadLock.unlock();
        }
    }

    /**
     * @param topicName Topic for removal.
     * @return true if remove is successful.
     */
    public boolean removeTopic(String topicName) {
        theTopicsWriteLock.lock();
        try {
            // cheap check for existence.
            TopicImpl topic = theTopics.get(topicName);
            // An unknown name returns false and changes nothing.
            if (topic == null) {
                return false;
            }
            // removeSupport runs while the topic can still be found by name in the map.
            topic.removeSupport();
            deleteTopic(topicName);
            return true;
        } finally {
            theTopicsWriteLock.unlock();
        }
    }

    /**
     * @param hierarchicName
     */
    public void deleteTopic(String hierarchicName) {
        // Works only while the current thread holds this manager's write lock, as inside
        // removeTopic; otherwise it throws IllegalStateException. A null name is ignored.
        if (!theTopicsLock.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException(
                "This method must be called in the context of a removeTopic call, therefore while holding the write lock.");
        }
        if (hierarchicName != null) {
            theTopics.remove(hierarchicName);
        }
    }

    /**
     * @param topics
     * @return TopicSet
     */
    public TopicSet removeTopics(TopicSet topics) {
        // Returns only the names that were registered and then removed; a null input gives an
        // empty set. The write lock is held across the whole loop, so the removals happen as one
        // batch.
        final TopicSet topicsRemoved = new TopicSet();
        if (topics != null) {
            theTopicsWriteLock.lock();
            try {
                for (String topic: topics) {
                    if (removeTopic(topic)) {
                        topicsRemoved.add(topic);
                    }
                }
            } finally {
                theTopicsWriteLock.unlock();
            }
        }
        return topicsRemoved;
    }
}
