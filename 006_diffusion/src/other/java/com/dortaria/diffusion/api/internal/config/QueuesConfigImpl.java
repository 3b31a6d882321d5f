/*
 * Keeps the client queue definitions for the root configuration, keyed by name in insertion order,
 * together with the name of a default queue. The default can only be set to a name already added
 * through addQueue, and removeQueue clears it when that queue is removed, so the default either
 * names a current definition or is null. setLocked passes the lock flag down to every queue
 * definition.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.RootConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of queues available to clients.
 */
public final class QueuesConfigImpl extends ConfigImpl
	implements QueuesConfig {
	
	/**
	 * Root configuration owner.
	 */
	private final RootConfig theOwner;

	/**
	 * Default queue definition name specified.
	 */
	private String theDefaultQueue = null;
	
	/**
	 * Map of defined queues
	 */
	private final Map<String,QueueConfig> theQueues;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param owner the owning configuration.
	 */
	public QueuesConfigImpl(RootConfig owner) {
		theOwner = owner;
		theQueues = new LinkedHashMap<>();
	}
	
	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#setLocked(boolean)
     */
	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		// The cast holds because addQueue is the only place entries are put, and it stores
		// QueueConfigImpl instances.
		for (QueueConfig q : theQueues.values()) {
			((QueueConfigImpl) q).setLocked(locked);
		}
	}
	
	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueuesConfig#getRoot()
     */
	@Override
	public RootConfig getRoot() {
		return theOwner;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueuesConfig#setDefaultQueue(java.lang.String)
     */
	@Override
	public void setDefaultQueue(String queueDefinition)
		throws ConfigException {
		failIfLocked();
		// Null clears the default without any lookup; any other value must name an existing
		// definition, so a queue has to be added before it can be made the default.
		if (queueDefinition != null) {
			String queueName = checkAndTrim("Default queue definition name",
				    queueDefinition);
		
			QueueConfig queue = getQueue(queueName);
			if (queue == null) {
				throw new ConfigException("Queue definition named " +
						queueName + " does not exist");
			}
			theDefaultQueue = queueName;
		}
		else {
			theDefaultQueue = null;
		}
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueuesConfig#getDefaultQueue()
     */
	@Override
	public String getDefaultQueue() {
		return theDefaultQueue;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueuesConfig#getQueues()
     */
	@Override
	public List<QueueConfig> getQueues() {
		return new ArrayList<QueueConfig>(theQueues.values());
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueuesConfig#getQueue(java.lang.String)
     */
	@Override
	public QueueConfig getQueue(String name) {
		return theQueues.get(name);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.QueuesConfig#addQueue(java.lang.String)
     */
	@Override
	public QueueConfig addQueue(String name) throws ConfigException {
		failIfLocked();
		String queueName = 
		    checkAndTrim("Queue definition name", name);
		// A duplicate is found by the checked name and rejected rather than replacing the existing
		// definition and its settings.
		QueueConfig queue = theQueues.get(queueName);
		if (queue != null) {
			throw new ConfigException("Queue definition " + name 
					+ " is already defined");
		}
		queue = new QueueConfigImpl(this, queueName);
		theQueues.put(queueName, queue);
		return queue;
	}

	public QueueConfig removeQueue(String name) throws ConfigException {
		failIfLocked();
		QueueConfig q = theQueues.remove(name);
		// The default is cleared only when a queue was actually removed and its name equals the
		// default; for example, with default fast, removeQueue(fast) leaves no default, while
		// removeQueue(slow) keeps fast.
		if (q != null && theDefaultQueue != null && theDefaultQueue.equals(name)) {
			theDefaultQueue = null;
		}
		return q;
	}
	
}
