package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.internal.topic.TopicMessageComparatorsImpl;
import com.dortaria.diffusion.api.topic.TopicInvalidException;

/**
 * A factory class that provides access to topic data comparators for use by
 * Diffusion topic messages.
 * <P>
 * Comparators are used to optimize topic data updates and are matched against
 * topic names based on a class-based comparator 'pecking order' where the first
 * match in the set for the given topic is used first.
 * <P>
 * The pecking order is set up in order of decreasing weight where more specific
 * topic patterns have greater weight (have priority in the set) over more
 * generic topic specifiers. For example, /FX.* is a higher weight than /FX/*
 */
public final class TopicMessageComparators {
	/**
	 * One static registry serves every caller in the class loader, so comparator settings are
	 * global. Each method simply delegates to it.
	 */
	private static TopicMessageComparatorsImpl theInstance = new TopicMessageComparatorsImpl();

	/**
	 * Private constructor
	 */
	private TopicMessageComparators() {
		// Not used
	}

	/**
	 * Gets the default comparator used by topic messages.
	 * 
	 * @return the default comparator used by topic messages.
	 */
	public static TopicMessageComparator getDefaultComparator() {
		return theInstance.getDefaultComparator();
	}

	/**
	 * Sets the default comparator for topic messages.
	 * 
	 * @param aComparator
	 *            the default comparator to use for topic messages.
	 */
	public static void setDefaultComparator(TopicMessageComparator aComparator) {
		// The new default applies to every topic that has no matching specifier, including lookups
		// already in use by other callers.
		theInstance.setDefaultComparator(aComparator);
	}

	/**
	 * Gets the comparator that is associated with the given
	 * <code>aTopicName</code>.
	 * <P>
	 * The comparators are stored in sorted order by weight, with heaviest first.
	 * The first comparator to match the supplied topic is returned. If no
	 * comparator can be matched then the {@link #getDefaultComparator()} is
	 * returned.
	 * 
	 * @param aTopicName
	 *            the name of the topic to which the comparator is applied. This
	 *            particular comparator will have been associated with the topic
	 *            by a supplied topic specifier as part of its set up.
	 * 
	 * @return the comparator that is associated with a topic. Default returns
	 *         the comparator used for all matched topics.
	 */
	public static TopicMessageComparator getComparator(String aTopicName) {
		return theInstance.getComparator(aTopicName);
	}

	/**
	 * Sets the comparator associated with topics matching
	 * <code>aTopicSpecifier</code>.
	 * <P>
	 * The topic specifier set is exclusive and will be reordered if a new
	 * comparator is added. If a topic/comparator pair using the same topic
	 * patterns exists in the comparator set then the existing entry will be
	 * replaced.
	 * 
	 * @param aTopicSpecifier
	 *            the topic specifier to read for all matching topics.
	 * @param aComparator
	 *            the comparator to return for all matching topics. The
	 *            comparator can be null, in which case the comparator matching
	 *            these topics will be the 'default' comparator.
	 * 
	 * @throws TopicInvalidException
	 */
	public static void setComparator(String aTopicSpecifier,
			TopicMessageComparator aComparator) throws TopicInvalidException {
		// Because the registry is shared, the change affects every later getComparator call for
		// matching topics.
		theInstance.setComparator(aTopicSpecifier, aComparator);
	}

	/**
	 * Removes the currently set comparator entry for the given
	 * <code>aTopicSpecifier</code>.
	 * 
	 * @param aTopicSpecifier
	 *            the topic specifier that defines the comparator that is to be
	 *            removed.
	 * 
	 * @return <code>true</code> if an entry was removed successfully, otherwise
	 *         <code>false</code>
	 */
	public static boolean removeComparator(String aTopicSpecifier) {
		return theInstance.removeComparator(aTopicSpecifier);
	}
}
