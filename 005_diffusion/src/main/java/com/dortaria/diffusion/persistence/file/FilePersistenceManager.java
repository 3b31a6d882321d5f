package com.dortaria.diffusion.persistence.file;

/**
 * File based persistence manager.
 *
 */
public interface FilePersistenceManager {

    /**
     * Starts the manager.
     */
    void start();

    /**
     * Stops the manager.
     */
    void stop();
}
