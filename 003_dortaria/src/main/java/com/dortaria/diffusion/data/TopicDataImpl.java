package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

/**
 * Topic Data.
 */
public abstract class TopicDataImpl implements TopicData {
	/** The supporting Topic */
	private Topic theTopic;
	/** Load Message Encoding */
	private Encoding theLoadEncoding = null;
	/** Delta Message Encoding */
	private Encoding theDeltaEncoding = null;
	/** Load Message Fragment Size */
	private int theLoadFragmentSize = -1;
	/** Load Message Fragmented Message Lifecycle */
	private FragmentedMessageLifecycle theLoadFragmentedMessageLifecycle = null;
	/** Delta Message Fragment Size */
	private int theDeltaFragmentSize = -1;
	/** Delta Message Fragmented Message Lifecycle */
	private FragmentedMessageLifecycle theDeltaFragmentedMessageLifecycle = null;

	/**
	 * Create an instance of a topic data.
	 */
	protected TopicDataImpl() {
	}

	/**
	 * Every type flag defaults to false; a subclass overrides only the one that matches its own
	 * type, as the child list data does with isChildList.
	 */
	@Override
	public boolean isPublishing() {
		return false;
	}

	/**
	 * @return true if this is command data
	 */
	@Override
	public boolean isCommand() {
		return false;
	}

	/**
	 * @return true if this is service data
	 */
	@Override
	public boolean isService() {
		return false;
	}

	@Override
	public boolean isPaged() {
		return false;
	}

	@Override
	public boolean isRouting() {
		return false;
	}

	public boolean isChildList() {
		return false;
	}

	public boolean isSlave() {
		return false;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	/**
	 * Attach the data to a topic
	 * 
	 * @param theTopicPath a path to the topic
	 * @param theParent the topic's parent node
	 * @param aTopic a topic
	 * @throws APIException if data could not be attached to the topic
	 */
	public final void attachToTopic(final String theTopicPath, final TopicTreeNode theParent, final Topic aTopic) throws APIException {
		// A data object belongs to at most one topic. If attachedToTopic throws below, theTopic
		// stays assigned, so any later attach call fails here.
		if (theTopic != null) {
			throw new APIException("Topic Data is already associated with Topic " + theTopic);
		}
		// A null topic is accepted and leaves the data unattached; attachedToTopic is then not
		// called.
		if (aTopic != null) {
			// The topic lock is held while the subclass hook runs, so no other locker sees the
			// topic part-way through attachment.
			aTopic.lock();
			try {
				theTopic = aTopic;
				attachedToTopic(theTopicPath, theParent);
			} finally {
				// Unlock runs even if attachedToTopic throws, so a failed attach never leaves the
				// topic locked.
				aTopic.unlock();
			}
		}
	}

	/**
	 * Called when the data has just been attached to a topic
	 * 
	 * @param theTopicPath a path to the topic
	 * @param theParent the topic's parent node
	 * @throws APIException if the data could not be attached
	 */
	protected abstract void attachedToTopic(final String theTopicPath, final TopicTreeNode theParent) throws APIException;

	@Override
	public final Topic getTopic() {
		return theTopic;
	}

	/**
	 * Return the topic provider, or null if no topic is associated with this
	 * data.
	 * 
	 * @return the topic provider
	 */
	public final TopicProvider getTopicProvider() {
		// Null means not yet attached or attached with a null topic.
		if (theTopic != null) {
			return theTopic.getTopicProvider();
		}
		return null;
	}

	/**
	 * @return true if the topic data is associated with a topic
	 */
	protected final boolean hasTopic() {
		return theTopic != null;
	}

	@Override
	public final void setLoadEncoding(final Encoding anEncoding) {
		theLoadEncoding = anEncoding;
	}

	@Override
	public final Encoding getLoadEncoding() {
		return theLoadEncoding;
	}

	@Override
	public final void setDeltaEncoding(final Encoding anEncoding) {
		theDeltaEncoding = anEncoding;
	}

	@Override
	public final Encoding getDeltaEncoding() {
		return theDeltaEncoding;
	}

	@Override
	public final void setLoadFragmentSize(final int theSize) {
		theLoadFragmentSize = theSize;
	}

	@Override
	public final int getLoadFragmentSize() {
		return theLoadFragmentSize;
	}

	@Override
	public final void setLoadFragmentedMessageLifecycle(final FragmentedMessageLifecycle aFragmentedMessageLifecycle) {
		theLoadFragmentedMessageLifecycle = aFragmentedMessageLifecycle;
	}

	@Override
	public final FragmentedMessageLifecycle getLoadFragmentedMessageLifecycle() {
		return theLoadFragmentedMessageLifecycle;
	}

	@Override
	public final void setDeltaFragmentSize(final int theSize) {
		theDeltaFragmentSize = theSize;
	}

	@Override
	public final int getDeltaFragmentSize() {
		return theDeltaFragmentSize;
	}

	@Override
	public final void setDeltaFragmentedMessageLifecycle(final FragmentedMessageLifecycle aFragmentedMessageLifecycle) {
		theDeltaFragmentedMessageLifecycle = aFragmentedMessageLifecycle;
	}

	@Override
	public final FragmentedMessageLifecycle getDeltaFragmentedMessageLifecycle() {
		return theDeltaFragmentedMessageLifecycle;
	}

	/**
	 * Create an empty load message for the topic data.
	 * 
	 * @return a TopicLoad Message object
	 * @throws APIException if the topic load message could not be created
	 */
	protected TopicMessage createLoadMessage() throws APIException {
		TopicMessage aLoadMessage;
		// Only a positive size turns on fragmentation; the default -1, and 0 or any negative
		// value, give an unfragmented load message. The data must be attached, or getTopic() is
		// null here.
		if (theLoadFragmentSize > 0) {
			aLoadMessage = getTopic().createLoadMessage();
			aLoadMessage.setFragmentSize(theLoadFragmentSize);
			aLoadMessage.setFragmentedMessageLifecycle(theLoadFragmentedMessageLifecycle);
		} else {
			aLoadMessage = getTopic().createLoadMessage();
		}
		/*
		 * Set the encoding if required
		 */
		if (theLoadEncoding != null) {
			aLoadMessage.setEncoding(theLoadEncoding);
		}
		return aLoadMessage;
	}

	/**
	 * Return a Delta message for the Topic.
	 * <p>
	 * The fragment size and fragmented message life-cycle are set when a
	 * positive fragment size has been configured, and the encoding when one
	 * has been configured.
	 * 
	 * @return a TopicDelta Message object
	 * @throws APIException if the topic message could not be created
	 */
	protected final TopicMessage createDeltaMessage() throws APIException {
		TopicMessage aDeltaMessage;

		// Same rule as the load message: a size of 5000 fragments, while 0 or -1 does not.
		if (theDeltaFragmentSize > 0) {
			aDeltaMessage = getTopic().createDeltaMessage();
			aDeltaMessage.setFragmentSize(theDeltaFragmentSize);
			aDeltaMessage.setFragmentedMessageLifecycle(theDeltaFragmentedMessageLifecycle);
		} else {
			aDeltaMessage = getTopic().createDeltaMessage();
		}
		/*
		 * Set encoding if required
		 */
		if (theDeltaEncoding != null) {
			aDeltaMessage.setEncoding(theDeltaEncoding);
		}
		return aDeltaMessage;
	}

	@Override
	public void lock() throws TimeoutException {
		// Without a topic, lock and unlock do nothing, so callers may pair them on unattached
		// data.
		if (hasTopic()) {
			getTopic().lock();
		}
	}

	@Override
	public void unlock() {
		if (hasTopic()) {
			getTopic().unlock();
		}
	}

	@Override
	public boolean isLockedByCurrentThread() {
		if (hasTopic()) {
			return getTopic().isLockedByCurrentThread();
		}
		// Unattached data has no lock, so no thread can hold it.
		return false;
	}

	@Override
	public boolean hasSubscribers() {
		// Unattached data counts as having no subscribers.
		return hasTopic() && getTopic().hasSubscribers();
	}

	/**
	 * Notify the topic data that the topic has been removed
	 */
	public void topicRemoved() {
	}

	/**
	 * Called when a client unsubscribes.
	 * 
	 * @param theClient a client that unsubscribed its subscription to a topic
	 */
	public void clientUnsubscribed(final TopicClient theClient) {
	}

	/**
	 * Update the definition of the topic to match the data.
	 * 
	 * @param theTopicDefinition
	 *            a definition to be updated
	 */
	public void updateTopicDefinition(final TopicDefinition theTopicDefinition) {
		// Only properties that were explicitly set are written, so the definition keeps its own
		// defaults for the rest.
		if (theLoadEncoding != null) {
			theTopicDefinition.setProperty(TopicProperty.LOAD_ENCODING, theLoadEncoding.byteValue());
		}
		if (theDeltaEncoding != null) {
			theTopicDefinition.setProperty(TopicProperty.DELTA_ENCODING, theDeltaEncoding.byteValue());
		}
		// Any size other than the -1 default is written, including 0 or other negatives that
		// createLoadMessage treats as unfragmented.
		if (theLoadFragmentSize != -1) {
			theTopicDefinition.setProperty(TopicProperty.LOAD_FRAGMENT_SIZE, theLoadFragmentSize);
		}
		if (theDeltaFragmentSize != -1) {
			theTopicDefinition.setProperty(TopicProperty.DELTA_FRAGMENT_SIZE, theDeltaFragmentSize);
		}
		if (theLoadFragmentedMessageLifecycle != null) {
			theTopicDefinition.setProperty(TopicProperty.LOAD_FRAGMENT_LIFECYCLE, theLoadFragmentedMessageLifecycle.toString());
		}
		if (theDeltaFragmentedMessageLifecycle != null) {
			theTopicDefinition.setProperty(TopicProperty.DELTA_FRAGMENT_LIFECYCLE, theDeltaFragmentedMessageLifecycle.toString());
		}
	}

	/**
	 * Can the topic data conflate messages of this type.
	 * 
	 * @return true if the topic data can conflate messages.
	 */
	public boolean canConflate() {
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder aText = new StringBuilder(100);
		// Before attachment getTopic() is null, which StringBuilder appends as "null".
		aText.append(getType()).append(" Topic Data for ").append(getTopic());
		return aText.toString();
	}

}
