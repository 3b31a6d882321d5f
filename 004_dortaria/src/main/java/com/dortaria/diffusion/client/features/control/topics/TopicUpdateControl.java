package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.client.content.update.UpdateFactory;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.datatype.Bytes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides support for registering local {@link UpdateSource update
 * sources}.
 * <p>
 * The registration of an updater, using
 * {@link #registerUpdateSource(String, UpdateSource)}, allows that update
 * source to provide content for the associated topics.
 * </p>
 * <p>
 * The update source is notified when it becomes the active updater and receives
 * an {@link Updater} instance that can be used to update the content of the
 * topics.
 */
public interface TopicUpdateControl extends Feature {

    /**
     * Error returned when the Update being applied is incompatible with the
     * Topic and it cannot be transformed to a compatible type.
     */
    ErrorReason INCOMPATIBLE_UPDATE =
        new ErrorReason(500, "Update type is incompatible with topic type");

    /**
     * Error returned when the update failed, possibly because of a content
     * incompatibility.
     */
    ErrorReason UPDATE_FAILED =
        new ErrorReason(501, "Update failed - possible content incompatibility");

    /**
     * Error returned when the updater is invalid for updating the topic.
     * <p>
     * This error is used by the {@link TopicUpdateControl.Updater} callbacked
     * methods.
     */
    ErrorReason INVALID_UPDATER =
        new ErrorReason(502, "Updater is invalid for updating");

    /**
     * Error returned when the topic does not exist.
     * <p>
     * This error is used by the {@link TopicUpdateControl.Updater} callbacked
     * methods.
     */
    ErrorReason MISSING_TOPIC =
        new ErrorReason(503, "Topic does not exist");

    /**
     * Error returned when an exclusive update source is already registered
     * for the topic branch.
     */
    ErrorReason EXCLUSIVE_UPDATER_CONFLICT =
        new ErrorReason(504, "An exclusive update source is already registered for the topic branch");

    /**
     * Error returned when an update cannot be applied because the topic has not yet received a value update.
     */
    ErrorReason DELTA_WITHOUT_VALUE=
            new ErrorReason(505, "An attempt has been made to apply a delta to a topic that does not yet have a value");


    /**
     * Error reported when the specified key or index was invalid or unknown
     * for the topic data.
     * <p>
     * This error is used by the {@link TopicUpdateControl.Updater} callbacked
     * methods.
     */
    ErrorReason INVALID_ADDRESS =
        new ErrorReason(520, "Key or Index value invalid/unknown for topic data");

    /**
     * Error reported when an update violates a duplicates restriction.
     */
    ErrorReason DUPLICATES =
        new ErrorReason(521, "Duplicates violation");

    /**
     * Obtain an updater that can be used to update any topic.
     *
     * @return {@link Updater} an updater for each topic type.
     * @throws SessionClosedException
     *             when updating and the Session is not open.
     * @see ValueUpdater
     * @see Updater#valueUpdater(Class)
     */
    Updater updater() throws SessionClosedException;

    /**
     * Register a local update source to be associated with a topic
     * path or selector and notified when it has been selected as the active
     * updater at the server.
     * <p>
     * <strong>Example:</strong> Register a stock ticker updater for a specific
     * stock.
     * 
     * <pre>
     * sesion.topicUpdateControl().registerUpdateSource("AAPL", myUpdateSource);
     * </pre>
     * 
     * Registration using a wildcard topic path:
     * 
     * <pre>
     * sesion.topicUpdateControl().registerUpdateSource("FT/#", myUpdateSource);
     * </pre>
     * 
     * @param topicPathOrTopicSelector the String path or topic selector
     *        expression that describes which topic(s) the update source
     *        should handle.
     * @param updateSource will be called back when it has been designated as the active
     *        updater at the server
     * @throws IllegalArgumentException when an argument is invalid
     * @throws SessionClosedException when the Session is no longer open.
     */
    void registerUpdateSource(String topicPathOrTopicSelector, UpdateSource updateSource)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Obtain the factory to build {@link Update update objects} for the
     * requested content type.
     * <p>
     * The updates built can be applied through
     * {@link Updater#update(String, Update, Updater.UpdateCallback)}.
     * </p>
     * 
     * <pre>
     * session.topicUpdateControl().updateFactory(JSONUpdate.Factory.class).blank()
     * 
     * session.topicUpdateControl().updateFactory(JSONUpdate.Factory.class).constant(json)
     * </pre>
     * 
     * @param <F> the type of the factory
     * @param factoryClass the interface describing the requested factory type
     * @return the update factory
     * @throws IllegalArgumentException if the factory class does not support
     * the expected update
     * @throws UnsupportedOperationException if the factory for the requested
     * content type is not implemented
     */
    <F extends UpdateFactory> F updateFactory(Class<F> factoryClass)
        throws IllegalArgumentException, UnsupportedOperationException;

    /**
     * Get a cached value for the topic path. This method will return
     * whatever type of value was received.
     * 
     * @param topicPath the topic whose last value is required.
     * @return the locally cached last value or {@code null}.
     * @throws IllegalArgumentException
     *             when the topicPath is invalid.
     * @see ValueUpdater#getCachedValue(String)
     */
    Object getCachedValue(String topicPath) throws IllegalArgumentException;

    /**
     * Bulk remove of cached values is done by using a
     * {@link TopicSelector} expression to select a single topic, a topic
     * branch or to match multiple topics using patterns.
     * <p>
     * {@code removeCachedValues("myKey")}
     * <ul>
     * <li>will remove the specific topic, if it exists</li>
     * </ul>
     * <p>
     * {@code removeCachedValues("myKey/#")}
     * <ul>
     * <li>will remove all cached values at and beneath the "myKey" topic
     * path</li>
     * </ul>
     * 
     * @param topicPathOrTopicSelector the topic path or selector expression
     *        identifying the cached values to remove
     * @throws IllegalArgumentException when the expression is invalid
     */
    void removeCachedValues(String topicPathOrTopicSelector)
        throws IllegalArgumentException;

    /**
     * Bulk remove of cached values can be done by using a
     * {@link TopicSelector} to select a single topic, a branch or to
     * match multiple topics using patterns.
     * 
     * @param selector the topic selector to identify the cached values to
     *        remove
     * @throws IllegalArgumentException when the selector is invalid
     */
    void removeCachedValues(TopicSelector selector) throws IllegalArgumentException;

    /**
     * Permanently removes all cached values for the session from memory.
     * 
     * @see #removeCachedValues(TopicSelector)
     * @see #removeCachedValues(String)
     */
    void clearCachedValues();

    /**
     * A listener used to acquire the handle to update the topics associated
     * with a registration.
     * 
     * @see Updater
     */
    interface UpdateSource extends TopicTreeHandler {

        /**
         * Handler invoked when the update source becomes the active updater
         * at the server.
         * 
         * @param topicSpecification the topic path designated to be
         *        the active updater
         * @param updater an {@link Updater updater} that can be used to send
         *        updates
         */
        void onActive(String topicSpecification,
            Updater updater);

        /**
         * Handler invoked when the update source is <strong>not</strong> the
         * active updater.
         * 
         * @param topicSpecification the topic path designated to be
         *        in the standby state for this updater registration
         */
        void onStandby(String topicSpecification);


        /**
         * A default implementation of {@link UpdateSource update source} that
         * logs the notifications.
         * <p>
         * Sub-classes may override the implementation of any methods in the
         * interface.
         * 
         * @see UpdateSource
         */
        class Default
            extends TopicTreeHandler.Default
                implements UpdateSource {

            /**
             * The logger is named for UpdateSource.Default, so subclasses that inherit these
             * handlers log under this name rather than their own.
             */
            private static final Logger LOG = LoggerFactory.getLogger(UpdateSource.Default.class);

            /**
             * Only logs and drops the supplied updater. An update source that has to send updates
             * must override this and keep the updater it is given.
             */
            @Override
            public void onActive(String topicSpecification,
                Updater updater) {
                // The instance and the specification are passed as arguments rather than
                // concatenated, so their strings are only built when debug logging is enabled.
                // This may be a subclass, and its own toString is used.
                LOG.debug("{} - UpdateSource is active for {}", this, topicSpecification);
            }

            /**
             * Called when this registration is not the active updater for the specification. The
             * default only logs and keeps no state.
             */
            @Override
            public void onStandby(String topicSpecification) {
                LOG.debug("{} - UpdateSource is in standby for {}", this, topicSpecification);
            }
        }
    }


    /**
     * Updates topics, reporting the outcome through the supplied callback.
     */
    interface Updater {

        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param topicPath
         *            the path for the topic to be updated
         * @param value
         *            the new value
         * @param callback
         *            the handler notified when the update has taken affect at
         *            the server.
         * @throws IllegalArgumentException
         *             when {@code null} is passed as the topicPath or value.
         * @throws SessionClosedException
         *             when the session is closed.
         */
        void update(String topicPath,
            Bytes value,
            UpdateCallback callback) throws IllegalArgumentException,
            SessionClosedException;


        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param <C> the context object type
         * @param topicPath
         *            the path for the topic to be updated
         * @param value
         *            the new value
         * @param context the object to pass to the callback
         * @param callback
         *            the handler notified when the update has taken affect at
         *            the server.
         * @throws IllegalArgumentException
         *             when {@code null} is passed as the topicPath or value.
         * @throws SessionClosedException
         *             when the session is closed.
         */
        <C> void update(String topicPath,
            Bytes value,
            C context,
            UpdateContextCallback<C> callback)
                throws IllegalArgumentException, SessionClosedException;


        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param topicPath
         *            the path for the topic to be updated
         * @param update
         *            the new value or delta
         * @param callback
         *            the handler notified when the update has taken affect at
         *            the server.
         * @throws IllegalArgumentException
         *             when {@code null} is passed as the topicPath or value.
         * @throws SessionClosedException
         *             when the session is closed.
         */
        void update(String topicPath,
            Update update,
            UpdateCallback callback) throws IllegalArgumentException,
            SessionClosedException;


        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param <C> the context object type
         * @param topicPath the path for the topic to be updated
         * @param update the new value
         * @param context the object to pass to the callback
         * @param callback the handler notified when the update has taken affect
         *        at the server.
         * @throws IllegalArgumentException when {@code null} is passed as the
         *         topicPath or update.
         * @throws SessionClosedException when the session is closed.
         */
        <C> void update(String topicPath,
            Update update,
            C context,
            UpdateContextCallback<C> callback)
                throws IllegalArgumentException, SessionClosedException;


        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param topicPath
         *            the path for the topic to be updated
         * @param update
         *            the new value
         * @param callback
         *            the handler notified when the update has taken affect at
         *            the server.
         * @throws IllegalArgumentException
         *             when {@code null} is passed as the topicPath or value.
         * @throws SessionClosedException
         *             when the session is closed.
         */
        void update(String topicPath,
            CharSequence update,
            UpdateCallback callback) throws IllegalArgumentException,
            SessionClosedException;


        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param <C> the context object type
         * @param topicPath
         *            the path for the topic to be updated
         * @param update
         *            the new value
         * @param context the object to pass to the callback
         * @param callback
         *            the handler notified when the update has taken affect at
         *            the server.
         * @throws IllegalArgumentException
         *             when {@code null} is passed as the topicPath or value.
         * @throws SessionClosedException
         *             when the session is closed.
         */
        <C> void update(String topicPath,
            CharSequence update,
            C context,
            UpdateContextCallback<C> callback)
                throws IllegalArgumentException, SessionClosedException;


        /**
         * Obtain a {@link ValueUpdater} capable of updating topics with
         * values of the given type.
         * 
         * @param <V> The type of value
         * @param valueType the value type of the desired topics to get an
         *        updater for.
         * @return the desired {@link ValueUpdater} for the given value type
         * @throws IllegalArgumentException
         *             when the value type is invalid
         *
         * @see ValueUpdater
         */
        <V> ValueUpdater<V> valueUpdater(Class<V> valueType) throws IllegalArgumentException;


        /**
         * Callback for a single topic update.
         */
        interface UpdateCallback extends Callback {

            /**
             * Called when an update completed successfully.
             */
            void onSuccess();

            /**
             * A default implementation of {@link TopicUpdateControl.Updater.UpdateCallback update callback}
             * that logs the outcome.
             * <p>
             * Sub-classes may override the implementation of any methods in the
             * interface.
             */
            class Default
                extends Callback.Default
                implements UpdateCallback {
                /**
                 * Named for UpdateCallback.Default no matter which subclass is running.
                 */
                private static final Logger LOG =
                        LoggerFactory.getLogger(UpdateCallback.Default.class);

                /**
                 * Called when an update completed successfully.
                 */
                @Override
                public void onSuccess() {
                    // Success is only logged at debug level. A subclass that must act on
                    // completion has to override this.
                    LOG.debug("{} - update succeeded", this);
                }
            }
        }

        /**
         * Callback with context for a single topic update.
         * @param <C> The type of the callback context
         */
        interface UpdateContextCallback<C> extends ContextCallback<C> {

            /**
             * Called when an update completed successfully.
             * @param context the callback context
             */
            void onSuccess(C context);

            /**
             * A default implementation of {@link TopicUpdateControl.Updater.UpdateContextCallback update callback}
             * that logs the outcome.
             * <p>
             * Sub-classes may override the implementation of any methods in the
             * interface.
             */
            class Default<C>
                extends ContextCallback.Default<C>
                implements UpdateContextCallback<C> {
                /**
                 * Named for UpdateContextCallback.Default no matter which subclass or context type
                 * is in use.
                 */
                private static final Logger LOG = LoggerFactory.getLogger(UpdateContextCallback.Default.class);

                /**
                 * Logs the successful update.
                 *
                 * @param context the callback context
                 */
                @Override
                public void onSuccess(C context) {
                    // The context is a logging argument, so its toString runs only when debug is
                    // enabled. A null context is logged as "null".
                    LOG.debug("{} - update succeeded, context={}", this, context);
                }
            }
        }
    }

    /**
     * Updates topics where the message content is solely the new value of
     * the topic.
     * 
     * @param <V> The type of the value
     */
    interface ValueUpdater<V> {

        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param topicPath
         *            the path for the topic to be updated
         * @param newValue
         *            the new value for the topic
         * @param callback
         *            the handler notified when the update has taken affect at
         *            the server.
         * @throws IllegalArgumentException
         *             when {@code null} is passed as the topicPath or value
         * @throws SessionClosedException
         *             when the session is closed.
         */
        void update(String topicPath,
            V newValue,
            Updater.UpdateCallback callback) throws IllegalArgumentException, SessionClosedException;


        /**
         * Update the topic atomically. The update source must have been
         * selected and become the active update source.
         * 
         * @param <C> the context object type
         * @param topicPath the path for the topic to be updated
         * @param newValue the new value for the topic
         * @param context the object to pass to the callback
         * @param callback the handler notified when the update has taken affect
         *        at the server.
         * @throws IllegalArgumentException when {@code null} is passed as the
         *         topicPath or value
         * @throws SessionClosedException when the session is closed.
         */
        <C> void update(String topicPath,
            V newValue,
            C context,
            Updater.UpdateContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;


        /**
         * Gets the cached value for the topic.
         * 
         * @param topicPath the topic whose value is required
         * @return the cached value or {@code null} if no value is known
         * @throws IllegalArgumentException when {@code null} is passed as the
         *         topicPath
         * @throws ClassCastException when the cached value cannot be cast to the
         *         value type
         * @see TopicUpdateControl#getCachedValue(String)
         */
        V getCachedValue(String topicPath) throws IllegalArgumentException, ClassCastException;


        /**
         * Bulk remove of cached values can be done by using a topic path or
         * {@link TopicSelector} expression to select a single topic, a branch
         * or to match multiple topics using patterns.
         * <p>
         * removeCachedValues(&quot;myKey&quot;)
         * <ul>
         * <li>will remove the specific topic value, if it exists</li>
         * </ul>
         * <p>
         * removeCachedValues(&quot;myKey/#&quot;)
         * <ul>
         * <li>will remove all cached values at and beneath the "myKey" topic
         * path</li>
         * </ul>
         * 
         * @param topicPathOrTopicSelector the String path or {@link TopicSelector} specification to apply to find cached values
         */
        void removeCachedValues(String topicPathOrTopicSelector)
            throws IllegalArgumentException;


        /**
         * Bulk remove of cached values can be done by using a
         * {@link TopicSelector} to select a single topic, a branch or to
         * match multiple topics using patterns.
         * 
         * @param selector the {@link TopicSelector} to apply to find the cached values
         */
        void removeCachedValues(TopicSelector selector)
            throws IllegalArgumentException;
    }
}
