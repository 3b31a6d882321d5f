package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.callbacks.ServerHandler;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Internal API to the {@link Topics} feature that allows internal client classes
 * to access the missing topic support.
 */
public interface InternalTopics extends Topics {

    /**
     * Set the level of topic details for the session.
     *
     * @param <C> the type of completion context object
     * @param level the topic details level
     * @param completionContext a context object to be passed to the {@code completionCallback}
     * @param completionCallback the handler notified on completion
     * @throws IllegalArgumentException when an argument is invalid
     * @throws SessionClosedException when the Session is not open.
     */
    <C> void setTopicDetailsLevel(TopicDetails.Level level,
        C completionContext,
        CompletionContextCallback<C> completionCallback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Set the level of topic details for the session.
     *
     * @param level the topic details level
     * @param completionCallback the handler notified on completion
     * @throws NullPointerException when an argument is {@code null}
     * @throws SessionClosedException when the Session is not open.
     */
    void setTopicDetailsLevel(TopicDetails.Level level,
        CompletionCallback completionCallback) throws NullPointerException, SessionClosedException;

    /**
     * Set the listener to be notified of paged topic events.
     *
     * @param handler the handler to be notified of paged notifications.
     * @throws SessionClosedException when the Session is not open.
     */
    void setPagedNotificationListener(PagedNotificationListener handler) throws SessionClosedException;

    /**
     * Request paged based topic notification for the {@code topicPath}.
     * <p>
     *
     * After the {@link ContextCallback#onComplete(Object)} callback is made
     * it is guaranteed that all detected outstanding events of the request
     * will be notified to the listener. For example:
     *
     * <pre>
     * session.topics().requestPagedTopicNotifications(&quot;XTP/BigTrades/VOD.L&quot;, this, new ContextCallback&lt;MyObject&gt;() {
     *     &#064;Override
     *     public void onError(MyObject context, ErrorReason errorReason) {
     *         context.failed(errorReason);
     *     }
     *
     *     &#064;Override
     *     public void onComplete(MyObject context) {
     *         context.notifyApplicationHasOutstandingTopicsFor("XTP/BigTrades/VOD.L");
     *     }
     * });
     * </pre>
     *
     * @param <C> the type of completion context object
     * @param topicPath the path whose events should be notified
     * @param completionContext a context object to be passed to the {@code completionCallback}
     * @param completionCallback the handler to complete the asynchronous subscription
     * @throws SessionClosedException when the Session is not open. The
     *         completion callback will not be invoked when the method
     *         throws the exception.
     */
    <C> void requestPagedTopicNotifications(String topicPath,
        C completionContext,
        CompletionContextCallback<C> completionCallback) throws SessionClosedException;

    /**
     * Cancel any requests for paged based notification regardless of reference
     * count for this topic path.
     *
     * The {@link ContextCallback#onComplete(Object) completion callback} only
     * indicates that the server has received the request(s) and may still
     * process some paged outstanding paged events.
     *
     * @param <C> the type of completion context object
     * @param topicPath the path for which paged based topic notifications
     *        should be stopped regardless of the reference count
     * @param completionContext a context object to be passed to the
     *        {@code completionCallback}
     * @param completionCallback the handler to complete the cancel paged
     *        notifications
     * @throws SessionClosedException when the Session is not open. The
     *         completion callback will not be invoked when the method throws
     *         the exception.
     */
    <C> void cancelPagedTopicNotifications(String topicPath,
        C completionContext,
        CompletionContextCallback<C> completionCallback) throws SessionClosedException;

    /**
     * Disable caching of topic values.
     */
    void disableValueCaching();

    /**
     * @return whether missing topic notifications are supported by the server.
     */
    boolean supportsMissingTopicNotifications();

    /**
     * Notify a missing topic to a remote session.
     * <p>
     * Callback is made to the {@code callback} to allow the session to acknowledge the
     * action of the request.
     *
     * @param notifiedSessionId the id of the session to be notified.
     * @param selector the selector that was registered
     * @param callback the callback to be notified on the acceptance of the
     *        request to notify.
     */
    void notifyMissingTopic(InternalSessionId notifiedSessionId, InternalTopicSelector selector,
        ReferenceCallback<Boolean> callback);

    /**
     * {@link ServerHandler} to be notified of paged based events of topics
     * associated with the session.
     */
    public interface PagedNotificationListener extends ServerHandler {

        /**
         * Indication of a record added to the specified {@code recordIndex}.
         *
         * @param topicPath the topic of the root record to which this record
         *        belongs
         * @param recordIndex the index of the record
         * @param recordValue the value of the record
         */
        void onAdd(String topicPath, int recordIndex, Content recordValue);

        /**
         * Indication of the record at the specified {@code recordIndex} having
         * its value changed.
         *
         * @param topicPath the topic of the root record to which this record
         *        belongs
         * @param recordIndex the index of the record
         * @param recordValue the value of the record
         */
        void onUpdate(String topicPath, int recordIndex, Content recordValue);

        /**
         * Indication of records having been removed.
         *
         * @param topicPath the topic of the root record under which the
         *        removals are indicated
         * @param recordIndex the top index for a set of contiguous records
         *        having been removed.
         * @param numberRemoved the total number of records removed.
         */
        void onRemove(String topicPath, int recordIndex, int numberRemoved);

        /**
         * The kinds of paged notification event.
         */
        static enum EventType {
            /**
             * Matches onAdd, a new record at an index.
             */
            ADD,
            /**
             * Matches onUpdate, a changed value at an existing index.
             */
            UPDATE,
            /**
             * Matches onRemove, which carries a count of contiguous records removed rather than a
             * value.
             */
            REMOVE;
        }
    }
}
