package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base topic manager class.
 * <P>
 * This manager maintains a collection of topics.
 * <P>
 * A topic manager links to a {@link TopicTree}.
 * <P>
 * To manage topics the manager allows topics to be created and removed, by name
 * only using abstract methods in implementing classes.
 * <P>
 * The manager also maintains an optional collection of {@link TopicLoader
 * topic loaders}, which may be used by implementing services when a subscriber
 * subscribes to a topic that is not present in the {@link TopicTree topic
 * tree}.
 * <P>
 * <i>Internal non-public class - not intended for public use</i>
 * <P>
 * 
 */
public abstract class TopicManager {
	/**
	 * The topic tree
	 */
	private TopicTreeImpl theTopicTree;
	/**
	 * The collection of topics
	 */
	private Map<String, TopicImpl> theTopics = new HashMap<String, TopicImpl>();
	/**
	 * The map of topic loader selectors.
	 */
	private Map<TopicSelector, TopicLoader> theTopicLoaders = new LinkedHashMap<TopicSelector, TopicLoader>();

	/**
	 * The cache of topic loaders.
	 */
	private Map<String, TopicLoader> theTopicLoaderCache = null;
	/**
	 * Indicates that at least one {@link TopicLoader} is defined
	 */
	private boolean thisHasTopicLoaders = false;

	/**
	 * Constructor
	 * 
	 * @param topicTree
	 *            The {@link TopicTree} that this is associated with.
	 */
	public TopicManager(TopicTree topicTree) {
		// The tree is required because any topic added without a parent node is placed directly
		// under it.
		if (topicTree == null) {
			throw new NullPointerException("Null topic tree");
		}
		// The cast means only a TopicTreeImpl is accepted. Any other TopicTree implementation
		// fails here with a ClassCastException.
		theTopicTree = (TopicTreeImpl) topicTree;
	}

	/**
	 * @return The topic tree for this manager.
	 */
	public final TopicTree getTopicTree() {
		return theTopicTree;
	}

	/**
	 * Adds a topic using the given topic name.
	 * <P>
	 * The topic may be added to a specified part of the {@link TopicTree topic
	 * tree}, if it is not then it will be added under the root node.
	 * <P>
	 * If all the node levels of the topic name do not exist then they will be
	 * generated in the {@link TopicTree topic tree} automatically but without
	 * any attributes.
	 * 
	 * @param topicName
	 *            The hierarchical topic name
	 * @param parentNode
	 *            The parent node to add the topic to
	 * @param data
	 *            The optional data
	 * @param attachment
	 *            An optional implementation specific attachment object
	 * @return The new topic created
	 * @throws TopicInvalidException
	 *             If the topic name is invalid
	 */
	public final Topic addTopic(String topicName, TopicTreeNode parentNode,
			TopicData data, Object attachment) throws TopicInvalidException {
		if (topicName == null) {
			throw new TopicInvalidException("Null topic name");
		}

		// A null parent means the root, which is the tree itself. A supplied node must be a
		// TopicTreeNodeImpl.
		TopicTreeNodeImpl node = (TopicTreeNodeImpl) parentNode;
		if (node == null) {
			node = theTopicTree;
		}

		// Splits the name into levels, e.g. "A/B/C" gives A, B and C. Every level but the last is
		// found or created, and the last is always created.
		String[] nodes = topicName.split("/");
		// Verify the whole topic name first.
		for (String topicNode : nodes) {
			// Every level is checked before anything is added, so an invalid name never leaves
			// intermediate topics behind.
			if (!TopicSelector.isValidTopicNodeName(topicNode)) {
				throw new TopicInvalidException("Invalid topic node name "
						+ topicNode);
			}
		}

		// OK, the name is valid so time to add it to the topic tree
		TopicImpl topic;
		// Holding the map lock across lookup and creation stops two concurrent adds from both
		// creating the same intermediate topic.
		synchronized (theTopics) {
			for (int i = 0; i < nodes.length - 1; i++) {
				// Intermediate levels are trimmed before they are looked up and created.
				String aNode = nodes[i].trim();
				TopicImpl ntopic = (TopicImpl) node.getTopic(aNode);
				if (ntopic == null) {
					// Intermediate topics are created with no data and no attachment.
					ntopic = createTopic(aNode, node, null,
							null);
					// The map key is the name the created topic reports, not the split segment.
					theTopics.put(ntopic.getName(), ntopic);
				}
				// The next level is looked up beneath the topic just found or created.
				node = ntopic;
			}
			String aNode = nodes[nodes.length - 1];
			// The final level is created unconditionally. Whether an existing topic of that name
			// is rejected is up to createTopic.
			topic = createTopic(aNode, node, data,
					attachment);
			// A put with a name already present replaces the previous map entry.
			theTopics.put(topic.getName(), topic);
		}

		return topic;
	}

	/**
	 * Adds a set of topics to the topic tree.
	 * <P>
	 * Note that this method does not support attachments or data.
	 * 
	 * @param topicSet
	 *            The set of topic names
	 * @param parentNode
	 *            The parent node to add the topics to
	 * @throws TopicInvalidException
	 *             if one or more topic names are invalid.
	 */
	public final void addTopics(TopicSet topicSet, TopicTreeNode parentNode)
			throws TopicInvalidException {
		if(topicSet != null) {
			try {
				// The whole set is validated before any topic is added. Any throwable is wrapped,
				// with the original kept as the cause.
				topicSet.validate(false);
			} catch(Throwable ex) {
				throw new TopicInvalidException("One or more topic names are invalid", ex);
			}
			for(String topicName : topicSet) {
				// Topics are added one at a time, so a failure in createTopic part way through
				// leaves the earlier topics in place.
				addTopic(topicName, parentNode, null, null);
			}
		}
	}

	/**
	 * Looks up a {@link Topic} by its hierarchical name
	 * 
	 * @param topicName
	 *            The name of the topic
	 * @return The {@link Topic} if found, else <code>null</code>
	 */
	public final Topic getTopic(String topicName) {
		synchronized (theTopics) {
			return theTopics.get(topicName);
		}
	}

	/**
	 * Returns a copy of the topics currently in this manager.
	 * 
	 * @return a list of {@link Topic topics}
	 */
	public final List<Topic> getTopics() {
		synchronized (theTopics) {
			// The copy is taken under the lock, so callers can iterate it while topics are added
			// or removed.
			return new ArrayList<Topic>(theTopics.values());
		}
	}

	/**
	 * @return the number of topics currently in this manager.
	 */
	public final int getNumberOfTopics() {
		return theTopics.size();
	}

	/**
	 * Removes a topic from the topic tree by its hierarchical name.
	 * 
	 * @param topicName
	 *            The hierarchical topic name
	 * @return <code>true</code> if the topic was found and removed
	 */
	public final boolean removeTopic(final String topicName) {
		synchronized (theTopics) {
			TopicImpl topic = theTopics.get(topicName);
			if (topic == null) {
				return false;
			}

			// This method does not remove the map entry. deleteTopic is what drops entries from
			// the map.
			topic.remove();
			return true;
		}
	}

	/**
	 * Removes the reference to the topic from the manager's map only. This does
	 * not cause the topic itself to be removed.
	 * 
	 * @param hierarchicName
	 *            The hierarchical topic name
	 */
	public final void deleteTopic(String hierarchicName) {
		// A null name is ignored.
		if(hierarchicName != null) {
			synchronized(theTopics) {
				theTopics.remove(hierarchicName);
			}
		}
	}

	/**
	 * Attempts to remove a collection of topic names from the topic tree.
	 * <P>
	 * Any non-existent topic names are ignored and the topics referred to will
	 * not be removed. The list of topic nodes removed is returned.
	 * 
	 * @param topicSet
	 *            The topics to be removed
	 * @return The topic names that were actually removed.
	 */
	public final TopicSet removeTopics(final TopicSet topicSet) {
		TopicSet topicsRemoved = new TopicSet();

		if (topicSet != null) {
			for (String topicName : topicSet) {
				// Names with no topic are skipped rather than failing the whole batch.
				if (removeTopic(topicName)) {
					topicsRemoved.add(topicName);
				}
			}
		}

		return topicsRemoved;
	}

	/**
	 * @return <code>true</code> if one or more {@link TopicLoader}s have been
	 *         added to this manager.
	 */
	public final boolean hasTopicLoaders() {
		// Set by addTopicLoader and never cleared, even when removeTopicLoader removes the last
		// loader.
		return thisHasTopicLoaders;
	}

	/**
	 * Adds a new {@link TopicLoader} to this manager, using a pattern matcher
	 * to associate it with specific topics.
	 * 
	 * @param topicLoader
	 *            The topic loader to be added to the manager.
	 * @param topicSelector
	 *            The topic selector to match the topic loader to
	 * @throws TopicInvalidException
	 *             If there is a problem with the topic selector
	 */
	public final void addTopicLoader(TopicLoader topicLoader,
			String topicSelector) throws TopicInvalidException {
		synchronized (theTopicLoaders) {
			// Parsing happens before any change, so a bad selector leaves the loaders and the
			// cache untouched.
			TopicSelector ts = TopicSelector.parse(topicSelector);
			// Insertion order is kept, so the first added matching selector wins in
			// findTopicLoader. Re-adding an equal selector replaces its loader but keeps its
			// position.
			theTopicLoaders.put(ts, topicLoader);
			// Dropping the cache makes later lookups re-match against the changed selectors,
			// including names cached with no loader.
			theTopicLoaderCache = null;
			thisHasTopicLoaders = true;
		}
	}

	/**
	 * Removes a {@link TopicLoader} from this manager.
	 * 
	 * @param topicLoader
	 *            the topic loader to be removed.
	 * @return <code>true</code> if the topic loader was found and removed,
	 *         <code>false</code> otherwise.
	 */
	public final boolean removeTopicLoader(TopicLoader topicLoader) {
		synchronized (theTopicLoaders) {
			Iterator<TopicSelector> iter = theTopicLoaders.keySet().iterator();
			while (iter.hasNext()) {
				TopicSelector ts = iter.next();
				TopicLoader tl = theTopicLoaders.get(ts);
				// The comparison is by identity, and only the first selector mapped to this
				// instance is removed.
				if (tl == topicLoader) {
					theTopicLoaderCache = null;
					// Removing through the map while iterating works only because the method
					// returns immediately afterwards.
					theTopicLoaders.remove(ts);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Looks up the appropriate {@link TopicLoader} when given a topic name.
	 * 
	 * @param topicName
	 *            The topic name being subscribed to.
	 * @return The {@link TopicLoader} to use, if present, else
	 *         <code>null</code>.
	 */
	public final TopicLoader getTopicLoader(String topicName) {
		/*
		 * Optimisation - cache the matching topic loaders for repeated requests
		 * for the same topic name
		 */
		synchronized (theTopicLoaders) {
			Map<String, TopicLoader> cache = theTopicLoaderCache;
			// containsKey tells a cached null (no loader matched) apart from a name never looked up,
			// so misses are not re-matched each time.
			if (cache != null && cache.containsKey(topicName)) {
				return cache.get(topicName);
			}

			return findTopicLoader(topicName);
		}
	}

	/**
	 * Finds a {@link TopicLoader} for the given topic not found in the cache
	 * and caches the result.
	 * <P>
	 * If no {@link TopicLoader} is matched then <i>null</i> is cached so that
	 * subsequent subscriptions on this topic name will return immediately.
	 * 
	 * @param topicName
	 *            the topic name being subscribed to.
	 * @return The {@link TopicLoader} to use or <i>null</i>.
	 */
	private TopicLoader findTopicLoader(String topicName) {
		// Matching and caching happen under the loader lock, so each cached result reflects the
		// selectors current at that moment.
		synchronized (theTopicLoaders) {
			Iterator<TopicSelector> iter = theTopicLoaders.keySet().iterator();
			while (iter.hasNext()) {
				TopicSelector selector = iter.next();
				if (selector.matches(topicName)) {
					TopicLoader topicLoader = theTopicLoaders.get(selector);
					cacheTopicLoader(topicName, topicLoader);
					return topicLoader;
				}
			}

			// A null is cached to record the miss. Later lookups for this name return at once
			// until a loader change clears the cache.
			cacheTopicLoader(topicName, null);
			return null;
		}
	}

	/**
	 * Cache the association between a topic and a {@link TopicLoader}
	 * 
	 * @param topicName
	 *            the topic name
	 * @param topicLoader
	 *            the {@link TopicLoader}
	 */
	private void cacheTopicLoader(String topicName, TopicLoader topicLoader) {
		Map<String, TopicLoader> cache = theTopicLoaderCache;
		if (cache == null) {
			// The cache is recreated lazily after each invalidation.
			cache = theTopicLoaderCache = new HashMap<String, TopicLoader>();
		}

		cache.put(topicName, topicLoader);
	}

	/**
	 * Abstract method for creating a {@link TopicImpl topic} for a
	 * {@link TopicTreeNodeImpl topic tree node}.
	 * <P>
	 * Concrete subclasses must provide the means to create specific topic
	 * types.
	 * 
	 * @param name
	 *            The topic name
	 * @param parent
	 *            The parent topic tree node
	 * @param data
	 *            The data to be added to the topic
	 * @param attachment
	 *            An attachment object
	 * @return the new topic
	 * @throws TopicInvalidException
	 *             If the topic name is invalid
	 */
	protected abstract TopicImpl createTopic(String name,
			TopicTreeNodeImpl parent, TopicData data, Object attachment)
			throws TopicInvalidException;
}
