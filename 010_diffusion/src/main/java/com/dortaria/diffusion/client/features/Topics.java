package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.features.control.topics.views.TopicViews;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.UpdateContext;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to a facility that manages subscriptions and streams for topic updates.
 *
 */
public interface Topics extends TopicUpdate, TopicViews, SessionTrees {

    /**
     * The default selection scope name for operations that allow the selection scope to be specified. Other scopes
     * can be specified to encapsulate subscriptions into groups and manage them separately. If the methods omit the
     * scope parameter this default scope {@code ""} is used.
     * <p>
     * Note: scopes must <B>not</B> start with the character {@code $}.
     */
    String DEFAULT_SELECTION_SCOPE = "";

    /**
     * Adds a stream for the specific value type for which to handle topic values for topics matching the
     * selector.
     *
     * @param selector the topic selector to specify a selection of topics.
     * @param valueType the Java type of the values from topics.
     * @param stream the stream to add.
     *
     * @param <V> the type of value expected for your topic.
     *
     * @throws IllegalArgumentException if the stream cannot be added.
     * @throws NullPointerException if {@code selector}, {@code valueType} or {@code stream} is
     * {@code null} {@link NullPointerException}.
     */
    <V> void addStream(TopicSelector selector,
                       Class<? extends V> valueType,
                       ValueStream<V> stream)
            throws IllegalArgumentException;

    /**
     * Adds a stream for the specific value type for which to handle topic values for topics matching the
     * selector.
     *
     * @param selector the topic selector to specify a selection of topics.
     * @param valueType the Java type of the values from topics.
     * @param stream the stream to add.
     *
     * @param <V> the type of value expected for your topic.
     *
     * @throws IllegalArgumentException if the stream cannot be added.
     * @throws NullPointerException if {@code selector}, {@code valueType} or {@code stream} is
     * {@code null} {@link NullPointerException}.
     */
    <V> void addStream(String selector,
                       Class<? extends V> valueType,
                       ValueStream<V> stream)
            throws IllegalArgumentException;

    /**
     * Adds a fallback stream for the specific value type for which to handle topic values of any topic not handled
     * by another stream.
     *
     * @param valueType the Java type of the values from topics.
     * @param stream the stream to add.
     *
     * @param <V> the type of value expected for your topic.
     *
     * @throws IllegalArgumentException if the stream cannot be added.
     * @throws NullPointerException if {@code valueType} or {@code stream} is {@code null} {@link NullPointerException}.
     */
    <V> void addFallbackStream(Class<? extends V> valueType, ValueStream<V> stream) throws IllegalArgumentException;

    /**
     * Adds a Time Series stream for the specific value type for which to handle topic values for topics matching
     * the selector.
     *
     * @param selector the topic selector to specify a selection of topics.
     * @param valueType the Java type of the values from topics.
     * @param stream the stream to add.
     *
     * @param <V> the type of value expected for your topic.
     *
     * @throws IllegalArgumentException if the stream cannot be added.
     * @throws NullPointerException if {@code selector}, {@code valueType} or {@code stream} is
     * {@code null} {@link NullPointerException}.
     */
    <V> void addTimeSeriesStream(TopicSelector selector,
                                 Class<? extends V> valueType,
                                 ValueStream<TimeSeries.Event<V>> stream)
            throws IllegalArgumentException;

    /**
     * Adds a Time Series stream for the specific value type for which to handle topic values for topics matching
     * the selector.
     *
     * @param selector the topic selector to specify a selection of topics.
     * @param valueType the Java type of the values from topics.
     * @param stream the stream to add.
     *
     * @param <V> the type of value expected for your topic.
     *
     * @throws IllegalArgumentException if the stream cannot be added.
     * @throws NullPointerException if {@code selector}, {@code valueType} or {@code stream} is
     * {@code null} {@link NullPointerException}.
     */
    <V> void addTimeSeriesStream(String selector,
                                 Class<? extends V> valueType,
                                 ValueStream<TimeSeries.Event<V>> stream)
        throws IllegalArgumentException;

    /**
     * Removes this stream from receiving any future updates. If it is already removed, this request is a no-op.
     *
     * @param stream the stream to remove.
     * @throws NullPointerException if {@code stream} is {@code null} {@link NullPointerException}.
     */
    void removeStream(Stream stream);

    /**
     * Subscribes the session to topics matching the {@code selector} in the default selection scope.
     *
     * @param selector the topic selector.
     * @return a {@link CompletableFuture} that will be completed when the selection completes. If an
     * error occurs when subscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} is {@code null} {@link NullPointerException}.
     */
    default CompletableFuture<?> subscribe(TopicSelector selector) {
        // Fills in the default scope "" and delegates, so implementations only need the
        // two-argument form. The empty scope has no leading $, so it meets the scope rule. Because
        // selector is typed TopicSelector, the TopicSelector overload is chosen at compile time. A
        // literal null passed to the one-argument subscribe is ambiguous between the String and
        // TopicSelector overloads and does not compile.
        return subscribe(selector, DEFAULT_SELECTION_SCOPE);
    }

    /**
     * Subscribes the session to topics matching the {@code selector}.
     *
     * @param selector the topic selector.
     * @param scope selection scope name
     * @return a {@link CompletableFuture} that will be completed when the selection completes. If an
     * error occurs when subscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} or {@code scope} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<?> subscribe(TopicSelector selector, String scope);

    /**
     * Subscribes the session to the selection of topics as specified by the {@code selector} parameter in the
     * default selection scope.
     *
     * @param selector the selection expression.
     * @return a {@link CompletableFuture} that will be completed when the selection completes. If an
     * error occurred when subscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} is {@code null} {@link NullPointerException}.
     */
    default CompletableFuture<?> subscribe(String selector) {
        // String counterpart of the default above. The static type String routes this to
        // subscribe(String, String); nothing is parsed or checked here, so any
        // NullPointerException comes from that method.
        return subscribe(selector, DEFAULT_SELECTION_SCOPE);
    }

    /**
     * Subscribes the session to the selection of topics as specified by the {@code selector} parameter.
     *
     * @param selector the selection expression.
     * @param scope selection scope name
     * @return a {@link CompletableFuture} that will be completed when the selection completes. If an
     * error occurred when subscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} or {@code scope} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<?> subscribe(String selector, String scope);

    /**
     * Unsubscribes the session from topics matching the {@code selector} in the default selection scope.
     *
     * @param selector the topic selector.
     * @return a {@link CompletableFuture} that will be completed when unsubscription completes. If an
     * error occurs when unsubscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} is {@code null} {@link NullPointerException}.
     */
    default CompletableFuture<?> unsubscribe(TopicSelector selector) {
        // Uses the same default scope as the one-argument subscribe. Scopes group subscriptions
        // separately, so a subscription made in one scope is not removed by unsubscribing in
        // another.
        return unsubscribe(selector, DEFAULT_SELECTION_SCOPE);
    }

    /**
     * Unsubscribes the session from topics matching the {@code selector}.
     *
     * @param selector the topic selector.
     * @param scope selection scope name
     * @return a {@link CompletableFuture} that will be completed when unsubscription completes. If an
     * error occurs when unsubscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} or {@code scope} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<?> unsubscribe(TopicSelector selector, String scope);

    /**
     * Unsubscribes the session from the topics selected by the {@code topicPath} parameter in the default
     * selection scope.
     *
     * @param topicPath the topic path.
     * @return a {@link CompletableFuture} that will be completed when unsubscription completes. If an
     * error occurs when unsubscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code topicPath} is {@code null} {@link NullPointerException}.
     */
    default CompletableFuture<?> unsubscribe(String topicPath) {
        // topicPath is passed on unchanged to unsubscribe(String, String); it is not checked or
        // converted here. This acts on the default scope only. unsubscribeAllScopes is the method
        // that covers every scope.
        return unsubscribe(topicPath, DEFAULT_SELECTION_SCOPE);
    }

    /**
     * Unsubscribes the session from the topics selected by the {@code topicPath} parameter.
     *
     * @param topicPath the topic path.
     * @param scope selection scope name
     * @return a {@link CompletableFuture} that will be completed when unsubscription completes. If an
     * error occurs when unsubscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code topicPath} or {@code scope} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<?> unsubscribe(String topicPath, String scope);

    /**
     * Unsubscribes the session from the given selection across all selection scopes.
     *
     * @param rootPath the selection to unsubscribe from across all scopes.
     * @return a {@link CompletableFuture} that will be completed when unsubscription completes. If an
     * error occurs when unsubscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code rootPath} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<?> unsubscribeAllScopes(String rootPath);

    /**
     * Unsubscribes the session from the given selector across all selection scopes.
     *
     * @param selector the selector for which to unsubscribe across all scopes.
     * @return a {@link CompletableFuture} that will be completed when unsubscription completes. If an
     * error occurs when unsubscribing, the future will be completed exceptionally.
     * @throws NullPointerException if {@code selector} is {@code null} {@link NullPointerException}.
     */
    CompletableFuture<?> unsubscribeAllScopes(TopicSelector selector);

    /**
     * Creates a fetch request.
     * <P>
     * The request is described by first applying a series of modifiers, and then executing a {@code fetch} method.
     * A request is not sent until one of the {@code fetch} methods is called.
     *
     * @return an empty {@link FetchRequest} instance.
     */
    FetchRequest<Void> fetchRequest();


    /**
     * The enumeration of unsubscribe reasons.
     */
    enum UnsubscribeReason {
        /**
         * Unsubscription was requested e.g. through this API.
         */
        REQUESTED,
        /**
         * Topic was unsubscribed as a result of an event on server-side.
         */
        CONTROL,
        /**
         * Topic was removed.
         */
        REMOVAL,
        /**
         * Topic was unsubscribed because security permissions no longer allow this session to receive updates for
         * the topic.
         */
        AUTHORIZATION,
        /**
         * Topic was unsubscribed as a result of a subscription refresh.
         */
        SUBSCRIPTION_REFRESH,
        /**
         * Topic was unsubscribed due to change of client stream bound to the topic.
         */
        STREAM_CHANGE,
        /**
         * Topics are unsubscribed due to back-pressure.
         */
        BACK_PRESSURE,
        /**
         * Topic was unsubscribed as a result of branch mapping.
         */
        BRANCH_MAPPINGS,
        /**
         * The reason is not defined.
         */
        UNKNOWN_UNSUBSCRIBE_REASON
    }

    /**
     * A builder for fetching topic entries from the server. Clients can alter properties of the
     * request in order to customise the result.
     *
     * @param <V> the type of value expected for the fetched topic values.
     */
    interface FetchRequest<V> {
        /**
         * The topic types that can be fetched:
         * {@link TopicType#JSON}, {@link TopicType#BINARY}, {@link TopicType#RECORD_V2}, {@link TopicType#DOUBLE},
         * {@link TopicType#INT64}, {@link TopicType#STRING}, {@link TopicType#TIME_SERIES}
         */
        Set<TopicType> ALL_TYPES =
                Collections.unmodifiableSet(EnumSet.of(
                        TopicType.JSON,
                        TopicType.BINARY,
                        TopicType.RECORD_V2,
                        TopicType.DOUBLE,
                        TopicType.INT64,
                        TopicType.STRING,
                        TopicType.TIME_SERIES
                ));

        /**
         * Describes the first element by lexicographical order to return in the iteration.
         * {@code from} and {@code after} are mutually exclusive.
         *
         * @param from the first element.
         *
         * @return this fetch.
         * @throws NullPointerException if {@code from} is {@code null} {@link NullPointerException}
         */
        FetchRequest<V> from(String from);

        /**
         * Describes the first element by lexicographical order to return in the iteration to be that after
         * {@code after}, exclusive.
         *
         * {@code from} and {@code after} are mutually exclusive.
         *
         * @param after the first element is greater by lexicographical order.
         *
         * @return this fetch.
         * @throws NullPointerException if {@code after} is {@code null} {@link NullPointerException}
         */
        FetchRequest<V> after(String after);

        /**
         * Describes the last element by lexicographical order to return in the iteration.
         * {@code to} and {@code before} are mutually exclusive.
         *
         * @param to the last element.
         *
         * @return this fetch.
         *
         * @throws NullPointerException if {@code to} is {@code null} {@link NullPointerException}
         */
        FetchRequest<V> to(String to);

        /**
         * Describes the last element by lexicographical order to return in the iteration to be that before
         * {@code before}, exclusive.
         * {@code to} and {@code before} are mutually exclusive.
         *
         * @param before the last element.
         *
         * @return this fetch.
         *
         * @throws NullPointerException if {@code before} is {@code null} {@link NullPointerException}
         */
        FetchRequest<V> before(String before);

        /**
         * Restrict the fetch to only those types specified.
         *
         * @param types the set of topic types to include.
         *
         * @return this fetch.
         *
         * @throws NullPointerException if {@code types} is {@code null} {@link NullPointerException}
         */
        FetchRequest<V> topicTypes(Set<TopicType> types);

        /**
         * Requests that topic values are returned, mapped to the given value type.
         *
         * @param valueType the class to which topic values will be mapped upon receipt.
         * @param <T> the Java type for the value.
         * @return A new fetch request for mapped values.
         * @throws NullPointerException if {@code valueType} is
         * {@code null} {@link NullPointerException}
         */
        <T> FetchRequest<T> withValues(Class<? extends T> valueType);

        /**
         * Add extra information to each topic entry in the fetch result including the
         * number of values published to that topic and the total size of the values.
         *
         * @return this fetch.
         */
        FetchRequest<V> withSizes();

        /**
         * Add the topic properties to each topic entry in the fetch result.
         *
         * @return this fetch.
         */
        FetchRequest<V> withProperties();

        /**
         * Include unpublished delayed topics in the fetch result.
         *
         * @return this fetch.
         */
        FetchRequest<V> withUnpublishedDelayedTopics();

        /**
         * Restrict the fetch to return only the first {@code count} entries.
         *
         * @param count the number of entries to fetch from the first element of the iteration range.
         *
         * @return this fetch.
         *
         * @throws IllegalArgumentException if the provided value is less than or equal to {@code 0}
         */
        FetchRequest<V> first(int count);

        /**
         * Restrict the fetch to return only the last {@code count} entries.
         *
         * @param count the number of entries to fetch from the last element of the iteration range.
         *
         * @return this fetch.
         *
         * @throws IllegalArgumentException if the provided value is less than or equal to {@code 0}
         */
        FetchRequest<V> last(int count);

        /**
         * Sets a maximum size limit on the result.
         *
         * @param size the maximum result size.
         *
         * @return this fetch.
         *
         * @throws IllegalArgumentException if the provided value is less than or equal to {@code 0}
         */
        FetchRequest<V> maximumResultSize(int size);

        /**
         * Limits the number of results returned from deep branches of the topic tree.
         *
         * @param depth the depth at which branches are limited.
         * @param leafEntries the maximum number of leaf entries at the specified depth.
         *
         * @return this fetch.
         *
         * @throws IllegalArgumentException if the pair of values provided are less than or equal to {@code 0}
         */
        FetchRequest<V> limitDeepBranches(int depth, int leafEntries);

        /**
         * Fetches the topic metadata and/or topic value based on the configured request.
         *
         * @param selector the selection of topic paths.
         * @return a future that will complete with a {@link FetchResult}.
         *
         * @throws NullPointerException if {@code selector} is {@code null} {@link NullPointerException}
         */
        CompletableFuture<FetchResult<V>> fetch(String selector);

        /**
         * Fetches the topic metadata and/or topic value based on the configured request.
         *
         * @param selector the selection of topic paths.
         * @return a future that will complete with a {@link FetchResult}.
         *
         * @throws NullPointerException if {@code selector} is {@code null} {@link NullPointerException}
         */
        CompletableFuture<FetchResult<V>> fetch(TopicSelector selector);

    }

    /**
     * The result of a {@link FetchRequest}.
     *
     * @param <V> the type of the fetched values.
     */
    interface FetchResult<V> {

        /**
         * @return A {@link List} of {@link TopicResult}s.
         */
        List<TopicResult<V>> results();

        /**
         * @return whether there are more results available than were returned.
         */
        boolean hasMore();

        /**
         * @return the number of results.
         */
        int size();

        /**
         * @return whether the result is empty.
         */
        boolean isEmpty();

        /**
         * The result for a single topic.
         *
         * @param <V> the type of the fetched value.
         */
        interface TopicResult<V> {
            /**
             * @return The path of the topic.
             */
            String path();

            /**
             * @return the {@link TopicType} of the topic.
             * @see TopicSpecification#getTopicType()
             */
            TopicType type();

            /**
             * @return a mapped value retrieved from the fetch or {@code null} if values were not requested.
             */
            V value();

            /**
             * @return the topic specification.
             */
            TopicSpecification specification();

            /**
             * @return the size of the topic value.
             */
            int valueSize();

            /**
             * @return the total number of values this topic has published.
             *
             * Only available if using {@link FetchRequest#withSizes()}
             */
            int valueCount();

            /**
             * @return the total size of all the values this topic has seen.
             *
             * Only available if using {@link FetchRequest#withSizes()}
             */
            long valueTotalSize();
        }
    }

    /**
     * A stream of topic subscription lifecycle events.
     */
    interface SubscriberStream extends Stream {

        /**
         * Called when a topic matching the stream is subscribed.
         *
         * @param topicPath the path of the topic that was subscribed.
         * @param topicSpecification the details of the topic that was subscribed.
         */
        void onSubscription(String topicPath, TopicSpecification topicSpecification);

        /**
         * Called when a topic matching the stream is unsubscribed.
         *
         * @param topicPath the path of the topic that was unsubscribed.
         * @param topicSpecification the details of the topic that was unsubscribed.
         * @param reason the {@link UnsubscribeReason}.
         */
        void onUnsubscription(String topicPath, TopicSpecification topicSpecification, UnsubscribeReason reason);

        /**
         * Class that logs Topic Subscriptions and Unsubscriptions.
         */
        abstract class Default extends Stream.Default implements SubscriberStream {
            /**
             * Each nested Default has its own private static logger. getLogger(Class) names them
             * Topics$SubscriberStream$Default and Topics$ValueStream$Default, so subscription
             * events from a ValueStream.Default still log under this name.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            /**
             * Handles subscription only by logging. A subclass that needs to track subscriptions
             * must override this.
             */
            @Override
            public void onSubscription(String topicPath, TopicSpecification specification) {
                // this goes first so output from several stream instances can be told apart by
                // their toString. Arguments are converted to text only when debug is enabled.
                LOG.debug("{} - Topic {} subscribed : {}", this, topicPath, specification);
            }

            /**
             * Only logs at debug. A subclass that reacts to unsubscription, for example by reason,
             * must override this.
             */
            @Override
            public void onUnsubscription(String topicPath, TopicSpecification specification, UnsubscribeReason reason) {
                // Three placeholders for three arguments: the stream, the path and the reason. The
                // specification is received but not passed to the logger.
                LOG.debug("{} - Topic {} unsubscribed : {}", this, topicPath, reason);
            }
        }
    }

    /**
     * A stream of topic values and topic subscription lifecycle events for a single value type.
     *
     * @param <V> the type of value expected for your topic.
     */
    interface ValueStream<V> extends SubscriberStream {
        /**
         * Called when a topic value has been received.
         *
         * @param topicPath the path of the topic where the value was received.
         * @param topicSpecification the details of the topic where the value was received.
         * @param oldValue the previous value for the topic, or null if there is no previous value.
         * @param newValue the new value of the topic.
         */
        void onValue(String topicPath, TopicSpecification topicSpecification, V oldValue, V newValue);

        /**
         * Class that logs Topic Values.
         *
         * @param <V> the type of value expected for your topic.
         */
        class Default<V> extends SubscriberStream.Default implements ValueStream<V> {

            /**
             * Being private, this does not replace the parent's logger in inherited methods.
             * onValue logs here, while onSubscription and onUnsubscription, inherited from
             * SubscriberStream.Default, keep logging under the parent's name.
             */
            private static final Logger LOG = LoggerFactory.getLogger(ValueStream.Default.class);

            /**
             * Per the interface contract, oldValue is null when there is no previous value. It is
             * logged as null, not skipped.
             */
            @Override
            public void onValue(String topicPath, TopicSpecification specification, V oldValue, V newValue) {
                // Both values are passed as arguments, so large values are converted to text only
                // when debug is enabled.
                LOG.debug("{} - Value received for topic {} : {} {}", this, topicPath, oldValue, newValue);
            }
        }
    }

    /**
     * A stream of the content of the topics that match a selector, and of their subscription
     * lifecycle events.
     */
    interface TopicStream extends Stream {

        /**
         * Called when a topic matching the stream is subscribed.
         *
         * @param topicPath the path of the topic
         * @param details the details of the topic
         */
        void onSubscription(String topicPath, TopicDetails details);

        /**
         * Called when a value or a delta of a subscribed topic has been received.
         *
         * @param topicPath the path of the topic
         * @param content the content received
         * @param context whether the content is a value or a delta
         */
        void onTopicUpdate(String topicPath, Content content, UpdateContext context);

        /**
         * Called when a topic matching the stream is unsubscribed.
         *
         * @param topicPath the path of the topic
         * @param reason the {@link UnsubscribeReason}
         */
        void onUnsubscription(String topicPath, UnsubscribeReason reason);
    }
}
