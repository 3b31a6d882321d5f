package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the topics a subscriber has selected for subscription.
 * <P>
 * Whether a topic is selected is decided by examining the
 * <code>subscribes</code> and <code>unsubscribes</code> entries in the order
 * they were added.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 *
 */
public final class TopicSelections {
	/**
	 * List of selection entries.
	 */
	private List<TopicSelectionsEntry> theSelections = new ArrayList<TopicSelectionsEntry>();
	
	/**
	 * Add a collection of subscriptions to the selections.
	 * 
	 * @param topicSet  The collection of topic patterns to subscribe to.
	 */
	public void addSubscriptions(TopicSet topicSet) {
		addEntries(topicSet, TopicSelectionsEntry.Type.SUBSCRIBE);
	}
	
	/**
	 * Add a collection of unsubscriptions to the selections.
	 * 
	 * @param topicSet  The collection of topic patterns to unsubscribe from.
	 */
	public void addUnsubscriptions(TopicSet topicSet) {
		addEntries(topicSet, TopicSelectionsEntry.Type.UNSUBSCRIBE);
	}
	
	/**
	 * Adds the selection entries to the list of selections. Selectors that
	 * cannot be parsed are ignored.
	 * @param aTopicSet							The topic selectors to add entries for 
	 * @param aType		Whether the entry is a subscribe or unsubscribe
	 */
	private synchronized void addEntries(TopicSet aTopicSet, TopicSelectionsEntry.Type aType) {
		// Each selector becomes one entry appended at the end, and the order of addition is the
		// order of evaluation.
		for (String topicSelector : aTopicSet) {
			try {
				// A selector that fails to parse is dropped silently, and the rest of the set is
				// still added.
				TopicSelector selector = TopicSelector.parse(topicSelector);
				TopicSelectionsEntry entry = new TopicSelectionsEntry(aType, selector);
				theSelections.add(entry);
			} catch(Exception ex) {}
		}
	}
	
	/**
	 * Returns true if this topic is selected to be subscribed to.
	 * 
	 * @param topic  The topic to examine
	 * @return <code>true</code> if the topic has been selected
	 */
	public boolean selects(Topic topic) {
		return selects(topic.getName());
	}
	
	/**
	 * Returns true if this topic is selected. The last matching entry decides.
	 * 
	 * @param aTopicName  The name of the topic to examine
	 * @return <code>true</code> if the named topic has been selected
	 */
	public boolean selects(String aTopicName) {
		// A name matched by no entry is not selected.
		boolean selected = false;
		List<TopicSelectionsEntry> snapshot;
		synchronized (this) {
			// The list is copied under the lock, so matching runs unlocked while entries are being
			// added.
			snapshot = new ArrayList<TopicSelectionsEntry>(theSelections);
		}
		// The last matching entry wins. For example, subscribe X, unsubscribe X, subscribe X
		// leaves X selected, while ending on the unsubscribe leaves it deselected.
		for (TopicSelectionsEntry entry : snapshot) {
			if(entry.isSubscribe()) {
				if (entry.selects(aTopicName)) {
					selected = true;
				}
			} else {
				if (entry.selects(aTopicName)) {
					selected = false;
				}
			}
		}

		return selected;
	}
}
