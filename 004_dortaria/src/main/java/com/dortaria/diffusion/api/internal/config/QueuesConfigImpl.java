/*
 * Holds the named queue definitions plus an optional default name that must refer to one of them.
 * addQueue creates and registers each QueueConfigImpl, setDefaultQueue and removeQueue keep the
 * default in step with the map, and setLocked passes the lock state on to every registered
 * definition. Each mutator calls failIfLocked before changing anything.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the configurable options associated with Queues defaults and Queue definitions.
 */
public final class QueuesConfigImpl extends ConfigImpl implements QueuesConfig {

    private String theDefaultQueue;
    /**
     * Keyed by the name returned from checkAndTrim; LinkedHashMap keeps insertion order, which
     * getQueues reports.
     */
    private final Map<String, QueueConfig> theQueues;

    /**
     * Constructor.
     */
    public QueuesConfigImpl() {
        theDefaultQueue = null;
        theQueues = new LinkedHashMap<>();
    }

    @Override
    public void setLocked(boolean locked) {
        super.setLocked(locked);

        // The cast holds because addQueue is the only place entries are put, and it always creates
        // a QueueConfigImpl.
        for (QueueConfig queue : theQueues.values()) {
            ((QueueConfigImpl) queue).setLocked(locked);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultQueue(String queueDefinition) throws ConfigException {
        failIfLocked();
        if (null != queueDefinition) {
            // The lookup uses the same normalised form that addQueue uses for keys, so a default
            // is only accepted if it names an entry present at that moment.
            queueDefinition = checkAndTrim("Default queue definition name", queueDefinition);
            final QueueConfig qc = getQueue(queueDefinition);
            if (qc == null) {
                throw new ConfigException("Queue definition named " + queueDefinition + " does not exist");
            }
            theDefaultQueue = queueDefinition;
        } else {
            theDefaultQueue = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultQueue() {
        return theDefaultQueue;
    }

    @Override
    public List<QueueConfig> getQueues() {

        // Returns a copy, so callers can change the list without touching the map, but the
        // QueueConfig objects in it are the same instances.
        return new ArrayList<>(theQueues.values());
    }

    @Override
    public QueueConfig getQueue(String name) {
        return theQueues.get(name);
    }

    @Override
    public QueueConfig addQueue(String name) throws ConfigException {
        failIfLocked();
        final String queueName = checkAndTrim("Queue definition name", name);

        // The duplicate check uses the normalised name, the same key that is put below.
        if (theQueues.containsKey(queueName)) {
            throw new ConfigException(
                    "Queue definition " + name + " is already defined");
        }

        final QueueConfig def = new QueueConfigImpl(queueName);
        theQueues.put(queueName, def);

        return def;
    }

    public QueueConfig removeQueue(String name) throws ConfigException {
        failIfLocked();
        // Name is not trimmed. Returns null if no such definition exists. Removing the default
        // queue clears the default.
        final QueueConfig queue = theQueues.remove(name);
        if (queue != null && name.equals(theDefaultQueue)) {
            theDefaultQueue = null;
        }
        return queue;
    }
}
