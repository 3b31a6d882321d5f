package com.dortaria.diffusion.sources.registry;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.sources.TopicSourceState;

/**
 * K identifies a registrant. The same key value must be passed to registerSource, getUpdater and
 * removeSource.
 */
public interface TopicSourceRegistry<K> {

    public static interface Updater {

        boolean isActive();


        /**
         * Perform an update on the content of a topic path.
         *
         * @param content the content for the update.
         * @param options the options for the update.
         * @return UpdateError
         */
        public TopicUpdateControl.TopicSource.Updater.UpdateError update(
                Content content, UpdateOptions options);
    }

    /**
     * Implementations are handed out by a SourcePool and are tracked per key by the registry.
     */
    public static interface TopicSource {

        /**
         * The default topic source.
         */
        public static final TopicSource DEFAULT = new TopicSource() {

            // DEFAULT reports the root path.
            private static final String PATH = "/";

            @Override
            public void close() {
            }

            @Override
            public void setActive() {
            }

            @Override
            public void setStandby() {
            }

            // DEFAULT is never active and always reports CLOSED. setActive and setStandby have no
            // effect on it.
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public TopicSourceState getState() {
                return TopicSourceState.CLOSED;
            }

            @Override
            public String getTopicPath() {
                return PATH;
            }

            // Returns null, so callers must handle null from DEFAULT as well as from sources that
            // cannot update the path.
            @Override
            public Updater getUpdater(String topicPath) {
                // TODO NULL OBJECT INSTEAD
                return null;
            }
        };

        /**
         * Close this source.
         */
        void close();


        /**
         * Set this source to be the active source in the pool.
         */
        void setActive();

        /**
         * Set this source to not be the active source in the pool.
         */
        void setStandby();

        /**
         * Get whether this source is active.
         * @return whether the source is active
         */
        boolean isActive();

        /**
         * Get the state of this source.
         * @return the state
         */
        TopicSourceState getState();

        /**
         * Get the topic path this source registered with.
         * @return the topic path.
         */
        String getTopicPath();

        /**
         * Get an updater for the given topic path. Return null if the source
         * cannot update this topic
         * @param topicPath the topic path to get an updater for
         * @return updater for the given topic path
         */
        Updater getUpdater(String topicPath);

    }

    /**
     * Create a new updater for the given binding and topic path. Return null if
     * the source cannot update this topic
     *
     * @return The updater
     */
    Updater getUpdater(K key, String topicPath);

    /**
     * Register a source for this binding at the given topic path.
     */
    void registerSource(K key, String topicPath, Callback callback);

    /**
     * Remove the source for this binding.
     * If no source exists, do nothing.
     */
    void removeSource(K key);

    /**
     * onFailure's argument may be null. TopicSourceRegistryImpl passes null for path conflicts and
     * passes an exception only when a pool refuses the source.
     */
    public static interface Callback {
        void onSuccess(TopicSourceState state);

        void onFailure(RegistrationException e);
    }

    /**
     * A checked exception, so a pool's policy refusal must be handled by the code that calls
     * register.
     */
    public static class RegistrationException extends Exception {

        private static final long serialVersionUID = -2629475926923591978L;


        public RegistrationException(String message) {
            super(message);
        }
    }

    /**
     * TopicSourceRegistryImpl takes the policy from the nearest path at or above the registering
     * path. It then stores the resulting pool at the registering path itself.
     */
    public static interface SourcePolicy {
        /**
         * Create a SourcePool based on this policy
         * @param path The path that this pool may apply to.
         * @return The source pool.
         */
        SourcePool obtainPool(String path);
    }

    /**
     * When unregistering leaves a pool with no active source, TopicSourceRegistryImpl removes that
     * pool from its index.
     */
    public static interface SourcePool {

        /**
         * @return whether this pool has an active source.
         */
        boolean hasActive();

        /**
         * Register a new source to this pool.
         *
         * @param binding
         *            the session binding for the source.
         * @return a TopicSource for the session binding.
         * @throws RegistrationException
         *             If the registration policy for this pool prevents it
         *             being registered.
         */
        TopicSourceRegistry.TopicSource register(
                SessionBinding binding) throws RegistrationException;

        /**
         * Unregister a source from this pool.
         *
         * @param source the source to unregister
         */
        void unregister(TopicSource source);
    }



    /**
     * A session binding for this TopicSourceRegistry
     *
     */
    public static interface SessionBinding {

        /**
         * Send out a state change notification to the client.
         *
         * @param oldState the previous state
         * @param newState the new state
         */
        void onStateChange(TopicSourceState oldState, TopicSourceState newState);
    }

}
