package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * TopicSelector impl that selects all Topics
 */
final class TopicSelectorAll extends TopicSelector {
	/**
	 * Every instance has the empty specifier; the "/" and "//" selectors differ only in the
	 * inclusive flag, which equals() compares.
	 */
	TopicSelectorAll(boolean includesinclusive) {
	    super("", true, includesinclusive);
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.topic.TopicSelector#select(com.dortaria.diffusion.topic.TopicTreeNodeImpl)
	 */
	public Set<Topic> select(TopicTreeNodeImpl aSearchNode) {
		Set<Topic> topics;
		// The root is never added itself because it is not a Topic, and the cast would fail. For
		// other nodes, the search node comes first in iteration order.
		if (selectsAllInclusive() && !aSearchNode.isRoot()) {
			topics = new LinkedHashSet<Topic>();
			topics.add((Topic)aSearchNode);
			// Will get all below all the way to bottom of tree
			topics.addAll(aSearchNode.getAllTopics());
		} else
			topics = aSearchNode.getAllTopics();
		return(topics);
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.topic.TopicSelector#matches(java.lang.String)
	 */
	public boolean matches(String aName) {
		// Matches every name, whatever the inclusive flag.
		return true;
	}

}
