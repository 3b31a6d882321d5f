package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Internal implementation of the {@link TopicTreeNode} interface.
 * <p>
 * The map of children is created as it is needed and released again when the
 * last child is removed.
 * </p>
 */
public abstract class TopicTreeNodeImpl implements TopicTreeNode
{
    // --------------------------------------------------------------------------------------------
    // Instance Fields
    // --------------------------------------------------------------------------------------------

    private String theName = null;
    private TopicTreeNodeImpl theParent = null;
    /**
     * The map is created on first use. It is set to null when the last child
     * has been removed from it.
     */
    private Map<String, Topic> theChildren = null;
    /**
     * Cached hash code, -1 until it has been computed.
     */
    private int theTopicHashCode = -1;

    // --------------------------------------------------------------------------------------------
    // Constructor(s)
    // --------------------------------------------------------------------------------------------

    /** Initialization for subclasses */
    TopicTreeNodeImpl(String name, TopicTreeNodeImpl parent)
    {
        theParent = parent;
        if (name != null)
        {
            // Surrounding whitespace is removed from the name; a null name stays null.
            theName = name.trim();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Methods Private and For Internal (Package) Use
    // --------------------------------------------------------------------------------------------

    /** Add a child topic to this topic */
    final void addChild(Topic child) throws TopicInvalidException
    {
        // A null child is ignored.
        if (child != null)
        {
            // The name is read outside the lock; only the map itself is guarded.
            String childName = child.getNodeName();
            synchronized (this)
            {
                if (theChildren == null)
                {
                    theChildren = new LinkedHashMap<>();
                }
                else if (theChildren.containsKey(childName))
                {
                    if (isRoot())
                    {
                        throw new TopicInvalidException("Topic " + childName + " already exists");
                    }
                    else
                    {
                        // The message names the full path, except under the root, where the path
                        // would be empty.
                        throw new TopicInvalidException("Topic " + getHierarchicName() +
                            " already has a child topic called " + childName);
                    }
                }
                theChildren.put(childName, child);
            }
        }
    }

    /** Get the named child from the map */
    private synchronized Topic getChild(String name)
    {
        if (theChildren != null)
        {
            return theChildren.get(name);
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // Methods Implementing/Overriding TopicTreeNode
    // --------------------------------------------------------------------------------------------

    @Override
    public final Set<Topic> getTopics()
    {
        // Unlocked first check skips the lock when there are no children; the check is repeated
        // under the lock because the map may be released in between.
        if (theChildren != null)
        {
            // Need to do this inside a synchronized block because the
            // cursor may be disturbed by the removal of topics
            synchronized (this)
            {
                if (theChildren != null)
                {
                    // Returns a copy so callers can iterate without holding the lock.
                    return new LinkedHashSet<Topic>(theChildren.values());
                }
            }
        }
        return Collections.emptySet();
    }

    /**
     * When there are no children the filter is never parsed, so even an invalid filter then
     * returns an empty set rather than throwing.
     */
    @Override
    public final Set<Topic> getTopics(String filter) throws TopicInvalidException
    {
        if (hasTopics())
        {
            try
            {
                return TopicSelector.parse(filter).select(this);
            }
            catch (Exception ex)
            {
                // Any failure, in parsing or in selection, is reported as an invalid filter.
                throw new TopicInvalidException("Invalid topic filter specifier " + filter, ex);
            }
        }
        return Collections.emptySet();
    }

    @Override
    public final Set<Topic> getAllTopics()
    {
        Set<Topic> topics = new LinkedHashSet<Topic>();
        // Depth-first: each topic is followed by all of its descendants.
        for (Topic topic : getTopics())
        {
            topics.add(topic);
            topics.addAll(topic.getAllTopics());
        }
        return topics;
    }

    @Override
    public final Set<Topic> getTopics(TopicSet topicSet)
    {
        if (topicSet == null) return Collections.emptySet();
        Set<Topic> topics = new LinkedHashSet<Topic>();
        for (String topicSpecifier : topicSet)
        {
            try
            {
                // An invalid specifier is skipped while the others still contribute.
                topics.addAll(getTopics(topicSpecifier));
            }
            // An invalid topic specifier is simply excluded from the
            // result set.
            catch (Exception ex)
            {
                continue;
            }
        }
        return topics;
    }

    @Override
    public Topic getTopic(String name)
    {
        Topic topic = null;
        if (name != null)
        {
            // "a/b" looks up child "a" and then its child "b". Trailing empty segments are dropped
            // by split, so "a/" finds "a"; a leading "/" looks up a child named "".
            String[] nodeNames = name.split("/");
            topic = getChild(nodeNames[0]);
            if (topic != null)
            {
                if (nodeNames.length > 1)
                {
                    for (int i = 1; i < nodeNames.length; i++)
                    {
                        // Each further segment is resolved by the child's own getTopic.
                        topic = topic.getTopic(nodeNames[i]);
                        if (topic == null) return null;
                    }
                }
            }
        }
        return topic;
    }

    @Override
    public final synchronized boolean hasTopics()
    {
        return (theChildren != null && !theChildren.isEmpty());
    }

    @Override
    public final boolean hasTopic(String name)
    {
        return (getTopic(name) != null);
    }

    @Override
    public synchronized void remove()
    {
        // Locks this node and then its parent, so the lock order is always child before parent.
        if (theParent != null)
        {
            theParent.removeChild((Topic) this);
        }
    }

    /** Remove a child topic */
    final synchronized void removeChild(Topic child)
    {
        if (theChildren != null)
        {
            // The child must be non-null. Releasing the empty map lets hasTopics and getTopics
            // treat "no children" as a null map.
            Topic oldNode = theChildren.remove(child.getNodeName());
            if (oldNode != null && theChildren.isEmpty())
            {
                theChildren = null;
            }
        }
    }

    /**
     * Internal partial implementation of the getTopics() overriden method,
     * which is recursive and so calls internal methods specific to the
     * implementation.
     */
    public final void selectChildTopics(Set<Topic> topics, List<Pattern> patterns, int index, boolean selectsAllBelow,
        boolean inclusive)
    {
        if (hasTopics())
        {
            // Get the pattern and see if it is the last one
            Pattern pattern = patterns.get(index);
            // The index must be within the pattern list; the last pattern decides what gets added.
            boolean lastLevel = (index == patterns.size() - 1);
            // Identify matched topics, taking all below them at the last
            // level when selectsAllBelow is set
            for (Topic topic : getTopics())
            {
                if (pattern.matcher(topic.getNodeName()).matches())
                {
                    // Check for lastLevel
                    if (lastLevel)
                    {
                        // Check for selecting all or just existing.
                        if (selectsAllBelow)
                        {
                            // Add this topic at top if inclusive
                            if (inclusive)
                            {
                                topics.add(topic);
                            }
                            topics.addAll(topic.getAllTopics());
                        }
                        else
                        {
                            topics.add(topic);
                        }
                    }
                    else
                    {
                        // Shall walk the subtree.
                        ((TopicImpl) topic).selectChildTopics(topics, patterns, index + 1, selectsAllBelow, inclusive);
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // Methods Implementing and Not Overriding TopicTreeNode
    // --------------------------------------------------------------------------------------------

    public final String getHierarchicName()
    {
        if (isRoot())
        {
            return "";
        }
        else if (theParent.isRoot())
        {
            return getNodeName();
        }
        else
        {
            // The root contributes no prefix: a child of the root gives "a", its child "a/b".
            // Non-root nodes need a non-null parent here.
            return theParent.getHierarchicName() + "/" + getNodeName();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Methods Overriding TopicTreeNode
    // --------------------------------------------------------------------------------------------

    @Override
    public final String getNodeName()
    {
        return theName;
    }

    @Override
    public final TopicTreeNode getParent()
    {
        return theParent;
    }

    @Override
    public TopicTree getRoot()
    {
        // Walks up the parents until a node that overrides this answers.
        return theParent.getRoot();
    }

    @Override
    public boolean isRoot()
    {
        return false;
    }

    @Override
    public final int getLevel()
    {
        int level = 0;
        TopicTreeNode parent = this;
        // The root has level 0 and its direct children level 1.
        while ((parent = parent.getParent()) != null)
        {
            level++;
        }
        return level;
    }

    // --------------------------------------------------------------------------------------------
    // Methods Overriding Object
    // --------------------------------------------------------------------------------------------

    /**
     * The equals method compares the hierarchic names and only returns true if
     * the objects being compared are both of type TopicTreeNodeImpl and the
     * hierarchic names are equal.
     * 
     * @param obj the object to be compared to.
     * @return true if are equivalent, false otherwise.
     */
    @Override
    public final boolean equals(Object obj)
    {
        // Nodes compare equal whenever their hierarchic names match, so two nodes with
        // the same path in different trees are equal.
        if (obj == null || !(obj instanceof TopicTreeNodeImpl))
        {
            return false;
        }
        else
        {
            return obj.hashCode() == this.hashCode()
                && ((TopicTreeNodeImpl) obj).getHierarchicName().equals(getHierarchicName());
        }
    }

    /**
     * A hash code implementation which uses the hashCode method of the fully
     * qualified name of the topic.
     * 
     * @return the hash code.
     */
    @Override
    public final int hashCode()
    {
        // -1 marks "not yet computed"; a name whose hash is -1 is simply recomputed on each call
        // with the same result. The cache stays valid because the name and parent are only set in
        // the constructor.
        if (theTopicHashCode == -1)
        {
            theTopicHashCode = getHierarchicName().hashCode();
        }
        return theTopicHashCode;
    }
}
