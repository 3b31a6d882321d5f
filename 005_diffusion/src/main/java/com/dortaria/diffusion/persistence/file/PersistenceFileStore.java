package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceLogger;
import com.dortaria.diffusion.topic.TopicServices;

/**
 * Interface to an instance of a FileStore.
 *
 */
public interface PersistenceFileStore extends PersistenceLogger {

    /**
     * Add a listener for store events.
     *
     * @param listener
     *            the listener to add.
     */
    public void addListener(PersistenceFileStoreListener listener);

    /**
     * Remove a listener for store events.
     *
     * @param listener
     *            the listener to remove.
     */
    public void removeListener(PersistenceFileStoreListener listener);

    /**
     * Restore the topic set.
     * <p>
     * After restore, notifies the topic services that file recovery is
     * complete.
     *
     * @param topicServices
     *            the topic services to use for restore.
     */
    public void restore(final TopicServices topicServices);

    /**
     * Perform compaction.
     * <p>
     * Search the file store for files available for compaction.
     *
     * @return true if compaction ran to completion, false if compaction was not
     *         required.
     *
     * @throws PersistenceException
     *             if compaction fails.
     */
    public boolean compact() throws PersistenceException;

    /**
     * Get the store id.
     * <p>
     * This id starts at 1 every time a server is restored from an empty
     * database. It increments for each subsequent recovery of the same
     * persistence directory.
     *
     * @return store id
     */
    public int getStoreId();

    /**
     * Close the persistence store.
     */
    public void close();

    /**
     * Tests if the store is closed.
     *
     * @return true the store is closed.
     */
    public boolean isClosed();

}
