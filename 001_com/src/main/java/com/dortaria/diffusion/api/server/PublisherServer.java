package com.dortaria.diffusion.api.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.server.PublisherServerRunner;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeNode;
import com.dortaria.diffusion.topic.TopicManager;

import java.util.List;

/**
 * The placeholder for developing a publishing server.
 */
public final class PublisherServer implements TopicProvider {
	
	/**
	 * The runner which does the work of this server; most calls are delegated to it.
	 */
	private PublisherServerRunner theRunner;
		
	/**
	 * Default buffer size for input data.
	 * <p>
	 * A value of -1 indicates that the {@link Buffers#getDefaultLoadMessagePool()} buffer size
	 * should be used.
	 */
	private int theInputBufferSize = -1;
	
	/**
	 * Default buffer size for output data.
	 * <p>
	 * A value of -1 indicates that the {@link Buffers#getDefaultLoadMessagePool()} buffer size
	 * should be used.
	 */
	private int theOutputBufferSize = -1;
	
	/**
	 * The acknowledgement timeout.<br>
	 * Default = 1000ms.
	 */
	private long theAckTimeout = 1000L;
	
	/**
	 * Indicator for whether the PublisherServer will abbreviate topic names into integer aliases.<br>
	 * Initialised to false.
	 */
	private boolean thisIsTopicAliasing = false;
	

	/**
	 * Create a new PublisherServer.
	 */
	public PublisherServer(int port, PublisherServerListener listener)
	throws APIException {
		// The runner receives this server itself as well as the port and listener, so it can call
		// back into the instance being built.
		theRunner = new PublisherServerRunner(this, port, listener);
	}
	
	/**
	 * Method used to start the server.
	 *
	 * @throws APIException if the server cannot be started
	 */
	public void start() throws APIException {
		theRunner.startServer();
	}
	
	/**
	 * Method used to stop the server.
	 */
	public void stop() {
		theRunner.stopServer();
	}
	
	
	/**
	 * Forced Client subscribe method.
	 */
	public void subscribeClients(Topic topic, boolean includeSubTopics) {
		theRunner.subscribeClients(topic, includeSubTopics);
	}
	
	/**
	 * Put the supplied message on the queue for all interested parties.
	 * @see TopicMessage
	 */
    public void publishMessage(TopicMessage message) throws APIException {
    	// A null exclusive client marks this as a publish to all interested parties.
    	theRunner.publishMessage(message, null);
    }

	public void publishExclusiveMessage(TopicMessage message,
			TopicClient exclusiveClient) throws APIException {
		// This is the same runner call as publishMessage, but the client is passed in place of
		// null.
		theRunner.publishMessage(message, exclusiveClient);
	}
	
	public TopicTree getTopicTree() {
		return theRunner.getTopicTree();
	}
	
	/** 
	 * Get the {@link TopicManager} configured with this PublisherServer.
	 */
	private TopicManager getTopicManager() {
		// The manager is fetched from the runner on every call rather than held here, so all topic
		// methods act on the runner's current manager.
		return theRunner.getTopicManager();
	}
	
	/**
	 * (@inheritDoc}
	 */
	public Topic addTopic(String name) throws TopicInvalidException {
		// The argument order is name, parent, data, attachment; each overload fills the slots it
		// lacks with null.
		return getTopicManager().addTopic(name, null, null, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public Topic addTopic(String name, Object attachment) throws TopicInvalidException {
		return getTopicManager().addTopic(name, null, null, attachment);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public Topic addTopic(String name, TopicData data)
	throws TopicInvalidException, APIException {
		return getTopicManager().addTopic(name, null, data, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public Topic addTopic(String name, TopicTreeNode parent)
	throws TopicInvalidException {
		return getTopicManager().addTopic(name, parent, null, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public Topic addTopic(String name, TopicTreeNode parent, TopicData data)
	throws TopicInvalidException, APIException {
		return getTopicManager().addTopic(name, parent, data, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public Topic addTopic(String name, TopicTreeNode parent, Object attachment)
	throws TopicInvalidException {
		return getTopicManager().addTopic(name, parent, null, attachment);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public void addTopicLoader(TopicLoader topicLoader, String pattern)
	throws TopicInvalidException {
		getTopicManager().addTopicLoader(topicLoader, pattern);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public TopicLoader getTopicLoader(String name) {
		return getTopicManager().getTopicLoader(name);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public void addTopics(TopicSet topics, TopicTreeNode parent)
	throws TopicInvalidException {
		getTopicManager().addTopics(topics, parent);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public void addTopics(TopicSet topics) throws TopicInvalidException {
		// A null parent is passed, as the other overloads do when no parent is given.
		getTopicManager().addTopics(topics, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public int getNumberOfTopics() {
		return getTopicManager().getNumberOfTopics();
	}

	/**
	 * (@inheritDoc}
	 */
	public Topic getTopic(String name) {
		return getTopicManager().getTopic(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final Topic getTopic(TopicMessage message) {
		// A null message gives null rather than an exception, the same result as an unknown topic
		// name.
		if (message != null) {
			return getTopicManager().getTopic(message.getTopicName());
		} else {
			return null;
		}
	}
	
	/**
	 * (@inheritDoc}
	 */
	public List<Topic> getTopics() {
		return getTopicManager().getTopics();
	}
	
	/**
	 * (@inheritDoc}
	 */
	public boolean removeTopic(String name) {
		return getTopicManager().removeTopic(name);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public boolean removeTopicLoader(TopicLoader topicLoader) {
		return getTopicManager().removeTopicLoader(topicLoader);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public TopicSet removeTopics(TopicSet topics) {
		return getTopicManager().removeTopics(topics);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public ClientGroup createClientGroup(String groupName) throws APIException {
		return this.theRunner.createClientGroup(groupName);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public ClientGroup getClientGroup(String groupName) {
		return theRunner.getClientGroup(groupName);
	}

	/**
	 * (@inheritDoc}
	 */
	public boolean removeClientGroup(String name) {
		return theRunner.removeClientGroup(name);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public TopicMessage createLoadMessage(String topicName)
	throws MessageException {
		// The null pool is handed through to the topic unchanged.
		return createLoadMessage(topicName, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public TopicMessage createLoadMessage(String topicName,
			BufferPool messageBufferPool)
		throws MessageException {
		
		Topic topic = getTopic(topicName);
		// A missing topic is turned into a MessageException, so callers never get a null message
		// back.
		if (topic == null) {
			throw new MessageException("Topic " + topicName + " does not exist");
		}
		
		return topic.createLoadMessage(messageBufferPool);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public TopicMessage createDeltaMessage(String topicName)
	throws MessageException {
		return createDeltaMessage(topicName, null);
	}
	
	/**
	 * (@inheritDoc}
	 */
	public TopicMessage createDeltaMessage(String topicName,
			BufferPool messageBufferPool)
		throws MessageException {
		
		Topic topic = getTopic(topicName);
		// This matches createLoadMessage: an unknown name throws rather than returning null.
		if (topic == null) {
			throw new MessageException("Topic " + topicName + " does not exist");
		}
		
		return topic.createDeltaMessage(messageBufferPool);
	}
	
	/**
	 * Returns the current timeout value used by client threads when writing data.
	 * 
	 * @return	timeout (in ms)
	 */
	public long getWriteTimeout() {
		return theRunner.getWriteTimeout();
	}
	
	/**
	 * Sets the write timeout for client writer threads.
	 * 
	 * @param	timeout	in ms
	 */
	public void setWriteTimeout(long timeout) throws APIException {
		theRunner.setWriteTimeout(timeout);
	}

	/**
	 * Set the buffer size to be used when reading in Topic Messages.
	 */
	public void setInputBufferSize(int bufferSize) {
		// set value if > 0
		if (bufferSize > 0) {
			// Zero and negative sizes are ignored without error, so the -1 default cannot be
			// restored once a size has been set.
			this.theInputBufferSize = bufferSize;
		}
	}
	
	/**
	 * Get the default buffer size for an input buffer.
	 */
	public int getInputBufferSize() {
		// use local value if set
		if (theInputBufferSize < 0) {
			BufferPool defaultBufferPool = Buffers.getDefaultLoadMessagePool();
			return defaultBufferPool.getBufferSize();
		} else {
			return theInputBufferSize;
		}
	}
	
	/**
	 * Set the buffer size used for sending data from this PublisherServer.
	 */
	public void setOutputBufferSize(int bufferSize) {
		// set value if > 0
		if (bufferSize > 0) {
			this.theOutputBufferSize = bufferSize;
		}
	}
	
	/**
	 * Get the default buffer size for an output buffer.
	 */
	public int getOutputBufferSize() {
		// use local value if set
		if (theOutputBufferSize < 0) {
			// Output also falls back to the default load message pool, not to a separate output
			// pool.
			BufferPool defaultBufferPool = Buffers.getDefaultLoadMessagePool();
			return defaultBufferPool.getBufferSize();
		} else {
			return theOutputBufferSize;
		}
	}
	
	/**
	 * Returns the names of the groups which have this client as a member.
	 */
	public List<String> getClientGroupMembership(TopicClient client) {
		return theRunner.clientInWhichGroups(client);
	}
	
	/**
	 * @return the acknowledgement timeout (in ms).
	 */
	public long getAckTimeout() {
		return theAckTimeout;
	}
	public void setAckTimeout(long ackTimeout) {
		// Non-positive timeouts are ignored, leaving the previous value in place, which starts at
		// 1000ms.
		if (ackTimeout > 0) {
			theAckTimeout = ackTimeout;
		}
	}
	
	/**
	 * Turn on/off topic aliasing for this publisher server.
	 * 
	 * @param enabled
	 */
	public void setTopicAliasing(boolean enabled) {
		this.thisIsTopicAliasing = enabled;
	}
	
	/**
	 * @return true if this publisher server is configured to use topic aliasing
	 */
	public boolean isTopicAliasing() {
		return thisIsTopicAliasing;
	}
	
	/**
	 * Returns the string representation of the underlying runner.
	 *
	 * @return the runner's description of this PublisherServer
	 */
	public String toString() {
		// The text comes entirely from the runner; no field of this class is included.
		return theRunner.toString(); 
	}
}
