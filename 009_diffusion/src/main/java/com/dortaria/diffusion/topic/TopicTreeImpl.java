package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;

import java.util.HashMap;
import java.util.Map;

/**
 * TopicTree
 */
public final class TopicTreeImpl extends TopicTreeNodeImpl implements TopicTree {
	/**
	 * Keyed by each topic's full hierarchic name from getName().
	 */
	private Map<String, TopicImpl> theTopics = new HashMap<String, TopicImpl>();

	/**
	 * Create new TopicTree.
	 */
	public TopicTreeImpl() {
		// The root has no parent.
		super("ROOT", null);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.TopicTreeNode#getRoot()
	 */
	public TopicTree getRoot() {
		return(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.TopicTreeNode#isRoot()
	 */
	public boolean isRoot() {
		return(true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.TopicTree#getTopic(java.lang.String)
	 */
	public synchronized Topic getTopic(String aName) {
		return(theTopics.get(aName));
	}

	/**
	 * Add a Topic
	 * 
	 * @param aTopic Topic to add
	 */
	synchronized void putTopic(TopicImpl aTopic) {
		// A topic with an existing name replaces the earlier entry.
		theTopics.put(aTopic.getName(), aTopic);
	}

	/**
	 * Delete a Topic at the given location in the Topic Tree
	 * @param aTopicName Name of Topic to delete
	 */
	synchronized void deleteTopic(String aTopicName) {
		theTopics.remove(aTopicName);
	}
}
