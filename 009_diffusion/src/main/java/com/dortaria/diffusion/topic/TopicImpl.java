package com.dortaria.diffusion.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicStatistics;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.message.DeltaMessage;
import com.dortaria.diffusion.message.TopicLoadMessage;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;

/**
 * Represents a Topic to which messages can be published
 */
public abstract class TopicImpl extends TopicTreeNodeImpl implements Topic {
	private TopicDataImpl			theTopicData = null;
	private Object					theAttachment = null;
	private String					theReference = null;
	private final boolean			thisIsLoggingStatistics;
	private final TopicStatisticsImpl	theStatistics;

	/**
	 * Create new Topic with given name as a child of the given parent tree node with optional
	 * associated Topic data in the way of the given {@link TopicDataImpl}. The attachment parameter
	 * identifies optional reference information that the caller can associate with this Topic.
	 * This can be retrieved using the {@link #attachment()} method.
	 * 
	 * The parent can be either the root tree or a parent Topic.
	 * Topics are hierarchic in nature and must be created top-down.
	 * 
	 * @param aName The name for this Topic node, cannot me null or zero length
	 * @param aParent The parent Topic tree node, cannot be null
	 * @param theData The data to associated with this Topic
	 * @param attachment Any additional reference to be associated with this Topic
	 * @param aLogStatistics True if the Topic is to log it statistics
	 * @throws TopicInvalidException If name is null, zero length or contains the delimiter, if the parent
	 * is null or if the Topic data cannot be initialised
	 */
	public TopicImpl(String aName, TopicTreeNodeImpl aParent, TopicData theData, Object attachment,
	    boolean aLogStatistics) throws TopicInvalidException {
		// Java requires the super call first, so the checks below run after the node has been
		// built from the raw, untrimmed name.
		super(aName, aParent);
		if (aName == null)
			throw new TopicInvalidException("Null topic name");
		// The trimmed name is used only for checking. For example, " A " passes, but super was
		// given " A ".
		String myName = aName.trim();
		if (myName.length() == 0)
			throw new TopicInvalidException("No topic name supplied");
		// Only the delimiter is rejected here. Unlike TopicSelector.isValidTopicNodeName, commas
		// and regular expression metacharacters are accepted.
		if (myName.indexOf("/") != -1)
			throw new TopicInvalidException("/ not allowed in topic node name");
		if (aParent == null)
			throw new TopicInvalidException("No parent topic tree node suplied");
		// The statistics object exists only when logging is on. Otherwise it is null, and
		// getStatistics() returns null.
		thisIsLoggingStatistics = aLogStatistics;
		if (thisIsLoggingStatistics)
			theStatistics = new TopicStatisticsImpl();
		else
			theStatistics = null;
		// A TopicData that is not a TopicDataImpl fails this cast with ClassCastException, not
		// TopicInvalidException.
		theTopicData = (TopicDataImpl)theData;
		if (theTopicData != null) {
			try {
				// Ensure we have a reference to it - it just a reference
				theTopicData.setTopic(this);
			} catch (Exception ex) {
				throw new TopicInvalidException("Unable to initialise Topic Data", ex);
			}
		}
		// Registration with the parent and the tree is done last, so they only see a fully
		// initialised topic. Any throw above skips both calls.
		theAttachment = attachment;
		aParent.addChild(this);
		((TopicTreeImpl)getRoot()).putTopic(this);
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#getData()
	 */
	public final TopicData getData() {
		return theTopicData;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#hasData()
	 */
	public final boolean hasData() {
		return theTopicData != null;
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#attach(java.lang.Object)
	 */
	public final synchronized Object attach(Object attachment) {
		// Returns the previous attachment, which may be null.
		Object old = theAttachment;
		theAttachment = attachment;
		return(old);
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#attachment()
	 */
	public final synchronized Object attachment() {
		return(theAttachment);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#setReference(java.lang.String)
	 */
	public final void setReference(String aReference) {
		theReference = aReference;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#getReference()
	 */
	public final String getReference() {
		return theReference;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#getName()
	 */
	public final String getName() {
		return getHierarchicName();
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void remove() {
		// Stop all statistics and remove all subscribers
		stopTopic();
		// The name is captured before teardown because getName() is derived from this node's place
		// in the hierarchy.
		String topicName = getName();
		// Children are removed first, so each one deregisters from the tree under its own name
		// before this node goes.
		for (Topic aTopic : getTopics())
			aTopic.remove();
		theAttachment = null;
		if (theTopicData != null) {
			try {
				// A failure to detach the data is printed and ignored, so the rest of the removal
				// still runs.
				theTopicData.setTopic(null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		((TopicTreeImpl)getRoot()).deleteTopic(topicName);
		super.remove();
	}

	/**
	 * Stop the topic, halting all statistics and removing subscriptions
	 */
	protected void stopTopic() {
		// theStatistics is null when not logging, so this guard is required.
		if (thisIsLoggingStatistics)
			theStatistics.stopTiming();
	}

	final protected void logSubscriberAdded() {
		if (thisIsLoggingStatistics)
			theStatistics.subscriberAdded();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#getStatistics()
	 */
	public final TopicStatistics getStatistics() {
		return(theStatistics);
	}

	final protected TopicStatisticsImpl getStatisticsImpl() {
		return theStatistics;
	}

	final protected boolean isLoggingStatistics() {
		return(thisIsLoggingStatistics);
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#createDeltaMessage()
	 */
	public final TopicMessage createDeltaMessage() throws MessageException {
		return(createDeltaMessage(null));
	}

	/*
	 * @see com.dortaria.diffusion.api.topic.Topic#createDeltaMessage(com.dortaria.diffusion.api.buffers.BufferPool)
	 */
	public final TopicMessage createDeltaMessage(BufferPool aPool) throws MessageException {
		// A null pool means the default delta message pool is used.
		BufferPool myPool = aPool;
		if (myPool == null)
			myPool = Buffers.getDefaultDeltaMessagePool();
		return(new DeltaMessage(getName(), (ByteBufferPool)myPool, null));
	}
	
	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#createLoadMessage()
	 */
	public final TopicMessage createLoadMessage() throws MessageException {
		return(createLoadMessage(null));
	}

	/*
	 * @see com.dortaria.diffusion.api.topic.Topic#createLoadMessage(com.dortaria.diffusion.api.buffers.BufferPool)
	 */
	public final TopicMessage createLoadMessage(BufferPool aPool) throws MessageException {
		TopicProvider tp = getTopicProvider();
		BufferPool myPool = aPool;
		if (myPool == null)
			myPool = Buffers.getDefaultLoadMessagePool();
		String aTopicName = getName();
		// With aliasing on, the name is registered for aliasing before the load message is built.
		if (tp.isTopicAliasing()) {
			TopicAliasing.mapTopicAlias(aTopicName);
		}
		return(new TopicLoadMessage(aTopicName, (ByteBufferPool)myPool));
	}

	/* (non-Javadoc)
	 * @see com.dortaria.diffusion.api.topic.Topic#publishMessage(com.dortaria.diffusion.api.message.TopicMessage)
	 */
	public final void publishMessage(TopicMessage aMessage) throws APIException {
		getTopicProvider().publishMessage(aMessage);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		// The output is the hierarchic name, or that name followed by ":" and the reference when
		// one is set.
		if (theReference != null) {
			return(getHierarchicName() + ":" + theReference);
		} else
			return(getHierarchicName());
	}
}
