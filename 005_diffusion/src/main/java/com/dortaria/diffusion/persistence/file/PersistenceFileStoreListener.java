package com.dortaria.diffusion.persistence.file;

/**
 * Listener for persistence file store.
 *
 */
public interface PersistenceFileStoreListener {

    /**
     * Called when an active file is rolled and an uncompacted file is created.
     *
     * @param sequence
     *            the sequence of the new active file.
     */
    public void fileSwitch(int sequence);

}
