package com.dortaria.diffusion.publisher;

/**
 * Access to {@link PublisherManager}
 *
 */
public class PublisherManagerSingleton {

    /**
     * Volatile so that an instance set on one thread is visible to getInstance on any other.
     */
    private static volatile PublisherManager instance;

    /**
     * Get the instance of {@link PublisherManager}.
     *
     * @return {@link PublisherManager}
     * @throws IllegalStateException
     *             if an instance has not been loaded
     */
    @Deprecated
    public static PublisherManager getInstance() {
        // Throws until setInstance has been called with a non-null value.
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    /**
     * @param instance the {@link PublisherManager} to set
     */
    public static void setInstance(PublisherManager instance) {
        // Overwrites any previous instance. Setting null makes getInstance throw again.
        PublisherManagerSingleton.instance = instance;
    }
}
