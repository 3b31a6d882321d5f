/*
 * Selects topics by one exact hierarchic name, such as "UK" in "UK", "UK/" or "UK//". Two flags
 * set by the trailing delimiters control the result. One widens it to every topic below the named
 * one. The other also keeps the named topic itself. select() applies these rules to a tree node,
 * and matches() applies the same three cases to a name string.
 */
package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * TopicSelector impl for a Topic specified by a Topic name.
 */
class TopicSelectorName extends TopicSelector {
	private String	theTopicName = null;

	TopicSelectorName(String aName, boolean includesSubTopics, boolean includesChildTopics) {
		super(aName, includesSubTopics, includesChildTopics);
		theTopicName = aName;
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.topic.TopicSelector#select(com.dortaria.diffusion.topic.TopicTreeNodeImpl)
	 */
	public Set<Topic> select(TopicTreeNodeImpl aSearchNode) {
		Set<Topic> topics = new LinkedHashSet<Topic>();
		Topic aTopic = aSearchNode.getTopic(theTopicName);
		if (aTopic != null) {
			// For "UK/" only the topics under UK are added. For "UK//" UK is added first, then
			// those below it. For plain "UK" only UK itself is added.
			if (selectsAllBelow()) {
				if (selectsAllInclusive())
					topics.add(aTopic);
				topics.addAll(aTopic.getAllTopics());
			} else
				topics.add(aTopic);
		}
		return(topics);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.topic.TopicSelector#matches(java.lang.String)
	 */
	public boolean matches(String aName) {
		if (theTopicName.equals(aName)) {
			// Under "UK/" the name "UK" itself does not match, because that selector excludes the
			// named topic.
			if (selectsAllBelow() && !selectsAllInclusive())
				return(false);
			else
				return(true);
		} else if (selectsAllBelow()) {
			// The delimiter is appended so that "UKX/a" does not count as lying below "UK".
			return(aName.startsWith(theTopicName + "/"));
		} else
			return(false);
	}
}
