package com.dortaria.diffusion.api.topic;

import java.util.Set;

/**
 * Provides a hierarchical tree structure to enable navigation and management of
 * topics. 
 */

public interface TopicTreeNode {
    
    /*
     * Forward slash '/' delimiter for Topic parts.
     */
    public static final String NAME_DELIMITER = "/";

    
    //-------------------------------------------------------------------------
    // TOPICS
    
    /**
     * Returns the topic (if any) for the specified topic name.
     * The topic may be nested under 0..n child TopicTreeNodes.
     * @param aTopicName Topic name, eg. 'myTopic',
     * 'myTopic/child'
     * 
     * @return Topic, if any, for the specified topic name; returns null if no
     * such matching topic
     */
    public Topic getTopic(String aTopicName);
    
    /**
     * Checks whether the specified Topic exists underneath 'this' TopicTreeNode.
     * @param aTopicName TopicName to check for, eg. 'foo/bar'
     * @return boolean indicating if the specified Topic exists underneath
     */
    public boolean hasTopic(String aTopicName);
    
        
    /**
     * Returns whether the TopicTreeNode has any children.
     * @return True if the TopicTreeNode has one or more children, false otherwise
     */
    public boolean hasTopics();
    
    /**
     * Returns the set of (child) topics for which this node is a parent.
     * @return The set of topics immediately under this node
     */
    public Set<Topic> getTopics();
    
    /**
     * Returns the set of Topics underneath this TopicTreeNode which match the
     * specified TopicSelector.
     * @param aTopicSelector TopicSelector to match
     * @return Set of Topics underneath the TopicTreeNode which match the given
     * TopicSelector
     * @throws TopicInvalidException If the selector is not valid
     */
    public Set<Topic> getTopics(String aTopicSelector)
        throws TopicInvalidException;
    
    /**
     * Return the set of all the topics under this node, including all the
     * children and grandchildren.
     * @return Set of Topics underneath this TopicTreeNode
     */
    public Set<Topic> getAllTopics();
    
    /**
     * Returns the set of all Topics underneath the TopicTreeNode which match
     * any of the Topic / Topic Selectors in the TopicSet
     * @param aTopicSet Topic or topic selectors to match
     * @return Set of Topics underneath the TopicTreeNode which match the
     * provided TopicSet
     */
    public Set<Topic> getTopics(TopicSet aTopicSet);
    
    
    //-------------------------------------------------------------------------
    // REMOVE
    
    /**
     * Removes this TopicTreeNode
     */
    public void remove();

    
    //-------------------------------------------------------------------------
    // NAME

    /**
     * Gets the name of the node excluding any hierarchy/structure in which
     * it is contained within the tree.
     * @return the name of the TopicTreeNode.
     */
    public String getNodeName();
    
 

    //-------------------------------------------------------------------------
    // RELATIONSHIP
    
    /**
     * Returns the parent TopicTreeNode of this TopicTreeNode.
     * @return The parent TopicTreeNode
     */
    public TopicTreeNode getParent();
    
    /**
     * Checks whether this TopicTreeNode is the root of the tree.
     * @return True if the TopicTreeNode is the root, ie. TopicTree.
     */
    public boolean isRoot();
    
    /**
     * Returns the root TopicTree
     * @return TopicTree
     */
    public TopicTree getRoot();
    
    /**
     * Returns the level of this TopicTreeNode in the hierarchy.
     * @return The level of this TopicTreeNode
     */
    public int getLevel();
    
   
    
    //-------------------------------------------------------------------------
    // OTHER
    
    public boolean equals(Object obj);
    
    /**
     * Topics are returned in Sets, so implementations must keep equals and hashCode consistent.
     * Equal nodes need equal hash codes, or set membership and lookup misbehave.
     */
    public int hashCode();
    
}
