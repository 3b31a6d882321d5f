package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.message.TopicMessageImpl;

/**
 * Class that provides data comparison functions for use with Diffusion topic
 * messages. Used to optimize topic data updates and is matched against topic
 * name based on a class-based comparator 'pecking order' where the first match
 * in the set for the given topic is used first.
 * <P>
 * The pecking order is set up in order of decreasing weight where more specific
 * topic patterns have greater weight (have priority in the set) over more
 * generic topic specifiers. For example, /FX.* is a higher weight than /FX/*
 */
public abstract class TopicMessageComparator extends MessageComparator {

	/**
	 * Used internally by Diffusion to compare topic data.
	 * <P>
	 * Compares two topic messages for equality. Returns <code>true</code> if
	 * <code>aMessage1</code> is equal to <code>aMessage2</code>, or
	 * <code>false</code> if they are topic messages that do not match. Messages
	 * that are not both topic messages are compared by the superclass.
	 * <P>
	 * Used to optimize topic data updates by the Diffusion server. Therefore
	 * messages are first checked for classes deriving from Diffusion topic
	 * message and topic name.
	 * <P>
	 * This method is called by the Diffusion server.
	 * 
	 * @param aMessage1
	 *            the first Diffusion topic message to be compared
	 * @param aMessage2
	 *            the second Diffusion topic message to be compared
	 * 
	 * @return <code>true</code> if the two supplied Diffusion topic messages are
	 *         the same
	 */
	@Override
	public final boolean equals(Message aMessage1, Message aMessage2) {
		// Null arguments or non-topic messages fall back to the superclass comparison.
		if (areTopicMessages(aMessage1, aMessage2)) {
			// Every message reporting isTopicMessage must be a TopicMessageImpl; otherwise this
			// cast throws ClassCastException.
			TopicMessageImpl aTopicMessage1 = (TopicMessageImpl) aMessage1;
			TopicMessageImpl aTopicMessage2 = (TopicMessageImpl) aMessage2;

			// Subclasses only see pairs of matching kind and topic. Any mismatch is unequal
			// without calling them.
			if (topicMessageMatch(aTopicMessage1, aTopicMessage2)) {
				return equalsTopicMessage(aTopicMessage1, aTopicMessage2);
			} else {
				return false;
			}
		} else {
			return super.equals(aMessage1, aMessage2);
		}
	}

	/**
	 * Checks if two objects are Diffusion topic messages.
	 * 
	 * @param aMessage1
	 *            The first object to compare.
	 * @param aMessage2
	 *            The second object to compare.
	 * 
	 * @return <code>true</code> if two objects are Diffusion topic messages,
	 *         <code>false</code> otherwise.
	 */
	private boolean areTopicMessages(Message aMessage1, Message aMessage2) {
		if ((aMessage1 != null) && (aMessage2 != null)) {
			return (aMessage1.isTopicMessage()) && (aMessage2.isTopicMessage());
		} else {
			return false;
		}
	}

	/**
	 * Used internally by Diffusion to compare topic data.
	 * 
	 * @param aMessage1
	 *            the first Diffusion topic message to be compared
	 * @param aMessage2
	 *            the second Diffusion topic message to be compared
	 * 
	 * @return <code>true</code> if the supplied Diffusion topic messages are
	 *         of matching kinds and topics
	 */
	private boolean topicMessageMatch(TopicMessageImpl aMessage1,
			TopicMessageImpl aMessage2) {
		// The first message decides the kind. A topic load needs another topic load; anything else
		// needs the second message to be a delta. The first message is not itself checked for
		// being a delta.
		if (aMessage1.isTopicLoad()) {
			if (!aMessage2.isTopicLoad()) {
				return false;
			}
		} else {
			if (!aMessage2.isDelta()) {
				return false;
			}
		}

		return aMessage1.topicMatches(aMessage2);
	}

	/**
	 * Used internally by Diffusion to compare topic data.
	 * <P>
	 * A function that compares a Diffusion topic message with another topic
	 * message.
	 * <P>
	 * Used to optimize topic data updates.
	 * <P>
	 * This method is called by the Diffusion server.
	 * 
	 * @param aMessage1
	 *            the first Diffusion topic message to be compared
	 * @param aMessage2
	 *            the second Diffusion topic message to be compared
	 * 
	 * @return <code>true</code> if the two supplied Diffusion topic messages are
	 *         the same
	 */
	protected abstract boolean equalsTopicMessage(TopicMessage aMessage1,
			TopicMessage aMessage2);
}
