package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.Bytes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link Feature} is used to obtain {@link Updater updaters} for updating Topics.
 * <P>
 * This feature also enables a session acting as an {@link UpdateSource} to be registered.
 */
@Deprecated
public interface TopicUpdateControl extends Feature {

    /**
     * An error reason indicating that the update type is incompatible with the type of the Topic.
     */
    ErrorReason INCOMPATIBLE_UPDATE = new ErrorReason(500, "Update type is incompatible with topic type");

    /**
     * An error reason indicating that the update failed, possibly because of content incompatibility.
     */
    ErrorReason UPDATE_FAILED = new ErrorReason(501, "Update failed - possible content incompatibility");

    /**
     * An error reason indicating that update has been attempted using an invalid
     * {@link TopicUpdateControl.Updater}.
     */
    ErrorReason INVALID_UPDATER = new ErrorReason(502, "Updater is invalid for updating");

    /**
     * An error reason indicating that the Topic does not exist.
     */
    ErrorReason MISSING_TOPIC = new ErrorReason(503, "Topic does not exist");

    /**
     * An error reason indicating that an exclusive update source is already registered for the Topic branch.
     */
    ErrorReason EXCLUSIVE_UPDATER_CONFLICT =
        new ErrorReason(504, "An exclusive update source is already registered for the topic branch");

    /**
     * An error reason indicating that a delta has been applied to a topic that does not yet have a value.
     */
    ErrorReason DELTA_WITHOUT_VALUE =
        new ErrorReason(505, "An attempt has been made to apply a delta to a topic that does not yet have a value");

    /**
     * A handler which is notified when it becomes active or goes into standby for a Topic branch.
     */
    public interface UpdateSource extends TopicTreeHandler {

        /**
         * A default implementation.
         */
        public static class Default extends TopicTreeHandler.Default implements UpdateSource {
            /**
             * Static logger named after this nested Default class, so its output can be filtered
             * apart from the other Default loggers in this interface.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            /**
             * {@inheritDoc}
             *
             * Basic implementation. Does nothing but log.
             */
            @Override
            public void onActive(String topicPath, Updater updater) {
                // The updater is ignored. A subclass that wants to update topics must keep the
                // updater passed here, because this call is the only place it is handed over. The
                // interface names this parameter topicSelector and the override names it
                // topicPath, but it is the same string.
                LOG.debug("{} - UpdateSource is active for {}", this, topicPath);
            }

            /**
             * {@inheritDoc}
             *
             * Basic implementation. Does nothing but log.
             */
            @Override
            public void onStandby(String topicPath) {
                // Nothing is released here because the default onActive keeps nothing. A subclass
                // that stores the updater in onActive should stop using it in this method.
                LOG.debug("{} - UpdateSource is in standby for {}", this, topicPath);
            }
        }

        /**
         * The update source has become active for the given topic path.
         *
         * @param topicSelector the topic path for which the update source is active
         * @param updater the updater which may be used to update Topics
         */
        void onActive(String topicSelector, TopicUpdateControl.Updater updater);

        /**
         * The update source has gone into standby for the given topic path.
         *
         * @param topicSelector the topic path for which the update source is in standby
         */
        void onStandby(String topicSelector);
    }

    /**
     * An <code>Updater</code> is issued to a {@link UpdateSource update source} so that it can update topics.
     */
    public interface Updater {

        /**
         * Callback for updates.
         */
        interface UpdateCallback extends Callback {

            /**
             * A default implementation (which does nothing other than log).
             */

            public static class Default extends Callback.Default implements UpdateCallback {
                /**
                 * Logger named after this nested Default class, separate from the one used by the
                 * context callback's Default below.
                 */
                private static final Logger LOG = LoggerFactory.getLogger(Default.class);

                /**
                 * {@inheritDoc}
                 *
                 * Does nothing other than log.
                 */
                @Override
                public void onSuccess() {
                    // The this placeholder logs the callback's toString, which tells apart the
                    // callbacks of concurrent updates in the log.
                    LOG.debug("{} - update succeeded", this);
                }
            }

            /**
             * Update succeeded.
             */
            void onSuccess();
        }

        /**
         * Callback for updates passing an additional value to the callback.
         */
        interface UpdateContextCallback<C> extends ContextCallback<C> {

            /**
             * A default implementation (which does nothing other than log).
             *
             * @param <C>
             *            The type of context.
             */

            public static class Default<C> extends ContextCallback.Default<C> implements UpdateContextCallback<C> {
                /**
                 * A static field is shared across all type arguments of a generic class, so there
                 * is one logger for every Default whatever C is.
                 */
                private static final Logger LOG = LoggerFactory.getLogger(Default.class);

                /**
                 * {@inheritDoc}
                 *
                 * Does nothing other than log.
                 */
                @Override
                public void onSuccess(C context) {
                    // The context may be null, since the update methods accept a null state, and
                    // SLF4J prints a null argument as the text null rather than failing.
                    LOG.debug("{} - update succeeded, context={}", this, context);
                }
            }

            /**
             * Update succeeded.
             *
             * @param context additional context
             */
            void onSuccess(C context);
        }

        /**
         * Gets a {@link ValueUpdater} to update values with the specified Java value type.
         *
         * @param valueClass required value class
         * @return a {@link ValueUpdater} for updating values with the specified value type
         * @throws IllegalArgumentException if the value type is not supported
         */
        <V> ValueUpdater<V> valueUpdater(Class<V> valueClass) throws IllegalArgumentException;

        /**
         * Update a Topic with the given Content.
         *
         * @param topicPath   the path of the Topic to update
         * @param content the updated Content
         * @param callback   callback for the completion of the update operation
         */
        void update(String topicPath, Bytes content, UpdateCallback callback);

        /**
         * Update a Topic with the given Content and state passed to the provided callback.
         *
         * @param topicPath   the path of the Topic to update
         * @param content the updated Content
         * @param state    any parameter (can be null)
         * @param callback callback for update completion
         */
        <C> void update(String topicPath, Bytes content, C state, UpdateContextCallback<C> callback);
    }

    /**
     * A value updater which can be used to update the value of topics with values of a specified type.
     */
    public interface ValueUpdater<V> {

        /**
         * Updates a topic with a value.
         *
         * @param topicPath   the path of the topic to update
         * @param value   the new value
         * @param callback   callback for the completion of the update operation
         */
        void update(String topicPath, V value, Updater.UpdateCallback callback);

        /**
         * Updates a topic with a value and context.
         *
         * @param topicPath   the path of the topic to update
         * @param value   the new value
         * @param context The context to pass through to the callback
         * @param callback   callback for the completion of the update operation
         */
        <C> void update(String topicPath, V value, C context, Updater.UpdateContextCallback<C> callback);

        /**
         * Returns the cached value for a topic.
         *
         * @param topicName the name of the Topic
         * @return the cached value
         * @throws ClassCastException if the cached value is not of the updater's type
         */
        V getCachedValue(String topicName) throws ClassCastException;

        /**
         * Removes cached values for a topic.
         *
         * @param topicName the Topic whose cached values should be removed
         * @throws IllegalArgumentException if the argument is invalid
         */
        void removeCachedValues(String topicName) throws IllegalArgumentException;

        /**
         * Removes cached values for all Topics matching the selector.
         *
         * @param topicsTriggeringSupplier identifies the selection of Topics
         */
        void removeCachedValues(TopicSelector topicsTriggeringSupplier);

    }

    /**
     * @return an {@link Updater} for this client.
     *
     */
    Updater updater();

    /**
     * Register an update source for the <code>topicSelector</code> provided.
     *
     * @param topicSelector the Topic selection path
     * @param updateSource the update source to register
     */
    void registerUpdateSource(String topicSelector, TopicUpdateControl.UpdateSource updateSource);
}
