package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Headers;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.content.HeadersImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.types.SendOptionsImpl;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Handler interface for notifying a completed data send operation.
 *
 */
public interface TopicSendHandler {

    /**
     * Notify the completion of a data send operation.
     *
     * @param client Client that is notifying the message.
     * @param topicSelector Selector that is notifying the message.
     * @param v4TopicSelector V4 selector that was used to create the topic selector.
     * @param wrapper message content wrapper.
     * @return {@code true} if the event has completed synchronously.
     */
    boolean onMessage(
        ClientImpl client,
        InternalTopicSelector topicSelector,
        TopicSelector v4TopicSelector,
        ContentWrapper wrapper);

    /**
     * {@link TopicMessage} content wrapper that allows a specifying either
     * a message or wrapped data with the appropriate information
     * for sending it.
     */
    interface ContentWrapper {

        /**
         * Retrieve the encapsulated message content.
         *
         * @return message content.
         * @throws IllegalArgumentException if message cannot be converted to
         * {@link Content}
         */
        Content getAsContent() throws IllegalArgumentException;

        /**
         * Retrieve the encapsulated {@link TopicMessage}.
         *
         * @return message.
         * @throws IllegalArgumentException if message cannot be converted to
         * {@link TopicMessage}
         */
        TopicMessage getAsTopicMessage() throws IllegalArgumentException;

        /**
         * Retrieve the encapsulated send options.
         *
         * @return send options send options.
         */
        SendOptions getSendOptions();

        /**
         * Wrapper implementation that encapsulates a {@link Content} with
         * {@link SendOptions}
         */
        class ForContent implements ContentWrapper {

            /**
             * Holds the lazily built message, so every caller receives the same instance once one
             * has been stored.
             */
            private final AtomicReference<TopicMessage> cached = new AtomicReference<>();
            private final Topic topic;
            private final Content content;
            private final SendOptions options;

            /**
             * Creates a new class instance.
             *
             * @param topic topic to publish to.
             * @param content wrapped content.
             * @param options send options for message send.
             */
            public ForContent(Topic topic, Content content, SendOptions options) {
                this.topic = topic;
                this.content = content;
                this.options = options;
            }

            @Override
            public SendOptions getSendOptions() {
                return options;
            }

            @Override
            public Content getAsContent() throws IllegalArgumentException {
                return content;
            }

            @Override
            public TopicMessage getAsTopicMessage() throws IllegalArgumentException {
                if (cached.get() == null) {
                    try {
                        // The message is a delta message from the topic, carrying the send option
                        // headers and the content bytes.
                        final TopicMessage message = topic.createDeltaMessage();
                        message.setHeaders(options.getHeaders().asList());
                        message.put(content.toBytes());
                        // Concurrent callers may each build a message, but compareAndSet keeps
                        // only the first one stored. The others are discarded, and all callers get
                        // the stored one.
                        cached.compareAndSet(null, message);
                    }
                    catch (APIException e) {
                        // Nothing is cached on failure, so the next call tries the conversion
                        // again. APIException is rethrown as the IllegalArgumentException the
                        // interface declares.
                        throw new IllegalArgumentException(
                            "Content cannot be serialised into a Topic Message.", e);
                    }
                }

                return cached.get();
            }
        }

        /**
         * Wrapper implementation that encapsulates a {@link TopicMessage}
         */
        class ForTopicMessage implements ContentWrapper {

            private final AtomicReference<Content> cached = new AtomicReference<>();
            private final TopicMessage message;

            /**
             * Creates a new class instance.
             *
             * @param message topic message to wrap.
             */
            public ForTopicMessage(TopicMessage message) {
                this.message = message;
            }

            @Override
            public SendOptions getSendOptions() {
                // A new SendOptions is built on every call, not cached. Headers are set only when
                // the message has any; otherwise the builder's defaults apply.
                SendOptions.Builder builder = new SendOptionsImpl.Builder();
                if (message.getHeaders().size() > 0) {
                    Headers headers = new HeadersImpl.Builder()
                        .set(message.getHeaders())
                        .build();
                    builder.headers(headers);
                }

                return builder.build();
            }

            @Override
            public Content getAsContent() throws IllegalArgumentException {
                if (cached.get() == null) {
                    try {
                        // Same race as for the message: the first Content stored wins, and later
                        // ones are discarded.
                        cached.compareAndSet(null, new ContentImpl(message.asBytes()));
                    }
                    catch (APIException e) {
                        // Failure is not cached, so a later call retries.
                        throw new IllegalArgumentException(
                            "Topic Message could not be written to Content", e);
                    }
                }
                return cached.get();
            }

            @Override
            public TopicMessage getAsTopicMessage() throws IllegalArgumentException {
                return message;
            }
        }
    }
}
