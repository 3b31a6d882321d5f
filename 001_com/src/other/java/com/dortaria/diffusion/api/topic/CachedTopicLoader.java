package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;

/**
 * A simple implementation of the {@link TopicLoader} interface which can be used when the same data is output for a set
 * of clients for the same Topic.
 *
 * The abstract method populateMessage() is simply filled in with the desired data.
 *
 */
public abstract class CachedTopicLoader extends SimpleTopicLoader {
	/**
	 * If this is set to be true, then the message contents needs to be regenerated.
	 */
	private boolean thisIsDirty = true;
	
	/**
	 * The last custom message generated and the required topic name and data.
	 */
	private TopicMessage theCachedMessage = null;
	
	public synchronized boolean load(TopicProvider provider,
			TopicClient client,
			Topic topic)
	throws APIException {
		// The cache is keyed only on this flag, so every call returns the message built from the
		// topic passed at the last rebuild.
		if (thisIsDirty) {
			theCachedMessage = topic.createLoadMessage();
			populateMessage(theCachedMessage);
			// The flag is cleared only after populateMessage returns, so an exception leaves it
			// dirty and the next load rebuilds.
			thisIsDirty = false;
		}
		// Every client is sent the same message object until setDirty is called.
		return client.send(theCachedMessage);
	}
	
	/**
	 * A {@link TopicMessage} containing the topic name and topic data is originally created by this
	 * class.
	 *
	 * This method should be called by a sub class to indicate that the required custom message contents
	 * have changed and i.e. the cached message contents are now DIRTY!
	 */
	public final synchronized void setDirty() {
		thisIsDirty = true;
	}
}
