package com.dortaria.diffusion.topic;

/**
 * An entry in the collection of selections, containing a pattern matcher, as well as whether the entry
 * is a subscribe or unsubscribe entry.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 *
 */
final class TopicSelectionsEntry {
	/**
	 * The type of an entry, this refers to whether the entry is a subscribe or unsubscribe entry.
	 */
	enum Type {
		SUBSCRIBE,
		UNSUBSCRIBE
		;
	};

	/**
	 * The type of entry.
	 */
	private Type theType;
	/**
	 * The selector to match the topic names against.
	 */
	private TopicSelector theSelector;

	/**
	 * Constructor.
	 * 
	 * @param type     The type of entry (subscribe or unsubscribe).
	 * @param selector The selector to match topic names against.
	 */
	TopicSelectionsEntry(Type type, TopicSelector selector) {
		theType = type;
		theSelector = selector;
	}

	/**
	 * Is this a subscribe entry?
	 *
	 * @return <code>true</code> if this is a subscribe entry
	 */
	boolean isSubscribe() {
		// The type is fixed at construction. The selector decides whether a name matches, and the
		// type decides whether that match selects or deselects.
		return theType == Type.SUBSCRIBE;
	}

	/**
	 * Is this an unsubscribe entry?
	 *
	 * @return <code>true</code> if this is an unsubscribe entry
	 */
	boolean isUnsubscribe() {
		return theType == Type.UNSUBSCRIBE;
	}

	/**
	 * Does this entry select the named topic?
	 * 
	 * @param aTopicName  The name of the topic to match the pattern against.
	 * @return           <code>true</code> if the topic matches the pattern
	 */
	boolean selects(final String aTopicName) {
		// Only the selector is used here. Callers check isSubscribe to decide what a match means.
		return theSelector.matches(aTopicName);
	}
}
