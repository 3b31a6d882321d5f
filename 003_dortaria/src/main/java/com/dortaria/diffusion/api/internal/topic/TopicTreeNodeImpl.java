/*
 * Implements a node of the topic tree, holding its child topics in a concurrent map keyed by their
 * trimmed node names and deriving its slash-separated hierarchic name from its parent when
 * constructed. Lookups walk that map level by level, splitting a path on "/" and descending one
 * child per segment. Selector queries dispatch on the selector type and gather matches into one
 * insertion-ordered set through recursive depth-first walks of the children. Removal goes through
 * the parent's map. Equality and hashing rest only on a per-node number drawn from a class-wide
 * counter.
 */
package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal implementation of the API for nodes in the {@link TopicTree}
 * 
 */
public abstract class TopicTreeNodeImpl implements TopicTreeNode {

    private final static Logger LOG = LoggerFactory
        .getLogger(TopicTreeNodeImpl.class);

    /**
     * Next number to hand out; it is read and incremented only while holding the class lock in the
     * constructor.
     */
    private static volatile int theNextNodeNumber = 0;

    private final String theName;
    private final String theHierarchicName;
    private final boolean isRoot;

    private TopicTreeNodeImpl theParent = null;

    /**
     * Child topics keyed by node name, created with initial capacity 4, load factor 0.75 and
     * concurrency level 4; no two children can share a name.
     */
    private final ConcurrentHashMap<String, Topic> theChildren = new ConcurrentHashMap<String, Topic>(
        4, 0.75f, 4);

    /**
     * Unique per constructed node until the int counter wraps; it is the sole basis of hashCode
     * and equals.
     */
    private final int theNodeNumber;

    private boolean thisIsAutoSubscribing = false;


    /**
     * Constructor
     * 
     * @param name
     * @param parent
     *            if one is provided
     */
    TopicTreeNodeImpl(String name, TopicTreeNodeImpl parent) {
        // The increment is not atomic, so the class lock keeps two nodes built at once from
        // getting the same number.
        synchronized (TopicTreeNodeImpl.class) {
            theNodeNumber = theNextNodeNumber++;
        }

        theParent = parent;

        if (name != null) {
            theName = name.trim();
            // With no parent the node is taken as the root, whose hierarchic name stays empty.
            if (theParent == null) {
                // This must be the root
                theHierarchicName = "";
                isRoot = true;
            } else {
                // Children of the root take their bare name, so no leading "/" appears. For
                // example, child "a" of the root gets "a", and its child "b" gets "a/b".
                if (!theParent.isRoot()) {
                    theHierarchicName = theParent.getHierarchicName()
                        + "/"
                        + theName;
                } else {
                    theHierarchicName = theName;
                }

                isRoot = false;
            }
        } else {
            throw new NullPointerException("Name cannot be null");
        }
    }


    public final String getHierarchicName() {
        return theHierarchicName;
    }


    @Override
    public final String getNodeName() {
        return theName;
    }


    @Override
    public final TopicTreeNode getParent() {
        return theParent;
    }


    @Override
    public TopicTree getRoot() {
        // Recurses up the parent chain; a node with no parent must supply its own result.
        return theParent.getRoot();
    }


    @Override
    public final boolean isRoot() {
        return isRoot;
    }


    @Override
    public boolean isTopic() {
        return false;
    }


    @Override
    public final int getLevel() {
        int level = 0;

        TopicTreeNode parent = this;
        // Counts the ancestors, so the root is level 0 and a child of the root is level 1.
        while ((parent = parent.getParent()) != null) {
            level++;
        }

        return level;
    }


    /**
     * Set auto subscription of this node. Associated Topics also have their
     * auto subscribing set to the new value.
     * 
     * @param autoSubscribe
     */
    @Override
    public final void setAutoSubscribe(boolean autoSubscribe) {
        // pass the request on to each of its nodes
        for (final Topic topic : getTopics()) {
            // Children are updated before the early return below, so a repeated call with an
            // unchanged value still reaches every child.
            topic.setAutoSubscribe(autoSubscribe);
        }

        // do the work here only if needed
        if (thisIsAutoSubscribing == autoSubscribe) {
            return;
        }

        thisIsAutoSubscribing = autoSubscribe;

        if (autoSubscribe) {
            // The trigger runs only when the flag switches from off to on, never when it is turned
            // off.
            triggerAutoSubscription();
        }
    }


    /**
     * Trigger the auto-subscription.
     */
    protected abstract void triggerAutoSubscription();


    @Override
    public final boolean isAutoSubscribing() {
        return thisIsAutoSubscribing;
    }


    final int getNodeNumber() {
        return theNodeNumber;
    }


    final void addChild(Topic child) throws TopicInvalidException {
        if (child == null) {
            return;
        }

        final String childName = child.getNodeName();

        // put the topic
        if (null != theChildren.putIfAbsent(childName, child)) {
            throw new TopicInvalidException(
                isRoot()
                    ? String.format("Topic \"%s\" already exists", childName)
                    : String
                        .format("Topic \"%s\" already has a child topic called \"%s\"",
                            getHierarchicName(), childName));
        }
    }


    private Topic getChild(String name) {
        return theChildren.get(name);
    }


    @Override
    public final Set<Topic> getTopics() {
        // Returns a fresh snapshot, so later changes to the children do not show in it.
        return new HashSet<Topic>(theChildren.values());
    }


    @Override
    public final Set<Topic> getTopics(String specifier)
        throws TopicInvalidException {
        final Set<Topic> topics = new LinkedHashSet<Topic>();

        // With no children or a null specifier the result is an empty, mutable set, and parsing is
        // skipped.
        if (hasTopics() && specifier != null) {
            getTopics(specifier, topics);
        }

        return topics;
    }


    @Override
    public final Set<Topic> getTopics(TopicSet topicSet) {
        final Set<Topic> topics = new LinkedHashSet<Topic>();

        if (hasTopics() && topicSet != null) {
            for (final String specifier : topicSet) {
                // A specifier that fails to parse is only logged at trace level and skipped, so
                // the valid specifiers still contribute; matches from all of them share one set,
                // so a topic appears once, at its first match.
                try {
                    getTopics(specifier, topics);
                } catch (final Exception e) {
                    // can potentially be a lot of log messages
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Error on getTopics {}", e);
                    }
                }
            }
        }

        return topics;
    }


    private void getTopics(String specifier, Set<Topic> topics)
        throws TopicInvalidException {
        try {
            // Any failure in parsing or selection is wrapped as TopicInvalidException naming the
            // specifier.
            final TopicSelector selector = TopicSelector.parse(specifier);
            getTopics(selector, topics);
        } catch (final Exception e) {
            throw new TopicInvalidException(
                "Invalid topic selector pattern " + specifier, e);
        }
    }


    @Override
    public final Set<Topic> getTopics(TopicSelector selector) {
        if (selector != null && hasTopics()) {
            final Set<Topic> topics = new LinkedHashSet<Topic>();
            getTopics(selector, topics);
            return topics;
        }

        // This overload returns an immutable empty set, unlike the other query overloads, which
        // return a new mutable set.
        return Collections.emptySet();
    }


    /**
     * Find all topics
     * 
     * @return all topics
     */
    @Override
    public final Set<Topic> getAllTopics() {
        final Set<Topic> topics = new LinkedHashSet<Topic>();
        getAllTopics(topics);
        return topics;
    }


    private void getAllTopics(Set<Topic> topics) {
        // Pre-order depth-first walk: each child is added before its own descendants.
        for (final Topic topic : theChildren.values()) {
            topics.add(topic);
            ((TopicTreeNodeImpl) topic).getAllTopics(topics);
        }
    }


    @Override
    public final Set<Topic> getTopics(Collection<TopicSelector> selectors) {
        // Matches from all selectors merge into one insertion-ordered set without duplicates.
        final Set<Topic> topics = new LinkedHashSet<Topic>();

        if (hasTopics() && selectors != null) {
            for (final TopicSelector selector : selectors) {
                getTopics(selector, topics);
            }
        }

        return topics;
    }


    @Override
    public Topic getTopic(String name) {
        if (name == null) {
            return null;
        }

        // get each node upto last
        int pos = 0; // starting pos of node
        int end; // index of the separator ending the node

        TopicTreeNodeImpl node = this;

        Topic child = null;
        // The path is relative to this node. For "a/b/c", "a" is found here, then "b" under it,
        // and finally "c" is looked up under "b"; a missing segment returns null at once.
        while ((end = name.indexOf("/", pos)) != -1) {
            final String nodename = name.substring(pos, end);
            node = (TopicTreeNodeImpl) node.getChild(nodename);
            if (node == null) {
                return null;
            }
            pos = end + 1;
        }

        // use final node
        child = node.getChild(name.substring(pos));

        return child;
    }


    /**
     * Gets a value indicating whether this node has any topics below it.
     * 
     * @return <code>true</code> if this node has topics; <code>false</code>
     *         otherwise
     */
    @Override
    public final boolean hasTopics() {
        return !theChildren.isEmpty();
    }


    @Override
    public final boolean hasTopic(String name) {
        return getTopic(name) != null;
    }


    /**
     * Intended for use in remove operations only.
     * 
     * Removes the topic from the parent node.
     * 
     * @return true if this topic was removed.
     */

    protected boolean doRemoveFromParent() {
        if (theParent != null) {
            // Removes whatever the parent holds under this node's name, returning false when there
            // is no parent or no entry under that name.
            final Topic oldTopic = theParent.theChildren.remove(getNodeName());
            if (oldTopic == null) {
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * Removes a topic.
     * 
     * @param topicName
     *            the name of the topic to remove
     * @return <code>true</code> if the topic was removed from the tree;
     *         <code>false</code> otherwise
     */

    @Override
    public final boolean removeTopic(String topicName) {
        final Topic topic = getTopic(topicName);
        if (topic != null) {
            // Removal is delegated to the topic itself, which removes it from its parent.
            return topic.remove();
        }
        return false;
    }


    private void getTopics(TopicSelector selector, Set<Topic> topics) {
        switch (selector.getType()) {
        case ALL:
            // An inclusive ALL selector on a non-root node adds this node as a Topic before its
            // descendants; on the root only the descendants are added.
            if (selector.selectsAllInclusive() && !isRoot()) {
                topics.add((Topic) this);
                getAllTopics(topics);
            } else {
                getAllTopics(topics);
            }
            break;
        case NAME:
            // The selector's topic name is resolved as a path relative to this node.
            final Topic topic = getTopic(selector.getTopicName());
            if (topic != null) {
                // Below-only selection adds the descendants, and also the named topic when the
                // selection is inclusive; otherwise only the named topic is added.
                if (selector.selectsAllBelow()) {
                    if (selector.selectsAllInclusive()) {
                        topics.add(topic);
                    }
                    ((TopicTreeNodeImpl) topic).getAllTopics(topics);
                } else {
                    topics.add(topic);
                }
            }
            break;
        case PATTERN:
            final TopicSelectorSinglePattern singlePatternSel =
                (TopicSelectorSinglePattern) selector;
            // A single pattern is tried against the children at every depth of this subtree.
            selectChildTopics(topics, singlePatternSel.getPattern(), selector
                .selectsAllBelow(), selector.selectsAllInclusive());
            break;
        case PATTERNS:
            final TopicSelectorPatterns patternSel =
                (TopicSelectorPatterns) selector;
            // Patterns apply one per level: the pattern at index 0 is tested on this node's
            // children, the next one on their children, and so on. With patterns [a.*, b], child
            // "ab" matches and its child "b" is then tested against the last pattern.
            selectChildTopics(topics, patternSel.getPatterns(), 0, selector
                .selectsAllBelow(), selector.selectsAllInclusive());
            break;
        default:
            break;
        }
    }


    private void selectChildTopics(Set<Topic> topics,
        List<Pattern> patterns, int index, boolean selectsAllBelow,
        boolean inclusive) {
        final Pattern pattern = patterns.get(index);
        // Only at the last pattern are matches collected; at earlier levels a match only moves the
        // search one level down.
        final boolean lastLevel = (index == (patterns.size() - 1));

        for (final Topic topic : theChildren.values()) {
            if (pattern.matcher(topic.getNodeName()).matches()) {
                if (lastLevel) {
                    if (selectsAllBelow) {
                        if (inclusive) {
                            topics.add(topic);
                        }
                        ((TopicTreeNodeImpl) topic).getAllTopics(topics);
                    } else {
                        topics.add(topic);
                    }
                } else {
                    ((TopicTreeNodeImpl) topic).selectChildTopics(topics,
                        patterns, index + 1, selectsAllBelow, inclusive);
                }
            }
        }
    }


    private void selectChildTopics(Set<Topic> topics, Pattern pattern,
        boolean selectsAllBelow, boolean inclusive) {
        for (final Topic topic : theChildren.values()) {
            // The test uses getName(), not getNodeName() as in the other selection method.
            if (pattern.matcher(topic.getName()).matches()) {
                if (selectsAllBelow) {
                    if (inclusive) {
                        topics.add(topic);
                    }
                    ((TopicTreeNodeImpl) topic).getAllTopics(topics);
                } else {
                    // After a match without below-selection, the search still continues into the
                    // matched topic's children, as it does into unmatched ones.
                    topics.add(topic);
                    ((TopicTreeNodeImpl) topic).selectChildTopics(topics,
                        pattern, selectsAllBelow, inclusive);
                }
            } else {
                ((TopicTreeNodeImpl) topic).selectChildTopics(topics, pattern,
                    selectsAllBelow, inclusive);
            }
        }
    }


    @Override
    public final boolean equals(Object obj) {
        // Any TopicTreeNodeImpl compares equal exactly when the node numbers match, since the
        // final hashCode returns that number.
        if (obj == null || obj instanceof TopicTreeNodeImpl == false) {
            return false;
        }

        return obj.hashCode() == hashCode();
    }


    @Override
    public final int hashCode() {
        return theNodeNumber;
    }
}
