package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.TopicTreeHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.datatype.Bytes;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Messaging control feature. Provides a mechanism for sending messages to clients and an ability to register handlers
 * for "server side" messages.
 *
 * <p>
 *   Messaging control is also able to send messages to subsets of clients, that are selected based on a filter.
 * </p>
 */
public interface MessagingControl extends Feature, SendOptions.Builder.Factory {

    /**
     * Send a message to given recipient using default send options Message is sent as a bytes.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param recipient - Recipient of message
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     */
    void send(
        SessionId recipient,
        String topicPath,
        Bytes message,
        SendCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to given recipient. Message is sent as a bytes. If send throws {@link IllegalArgumentException},
     * message hasn't been transmitted and callback is synchronously invoked.
     *
     * @param recipient - Recipient of message
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message
     * @param options - Send options for the message (configures timeouts for the operation)
     * @param callback - Will be executed if message is successfully send,
     * failure is signalled thought exception It exists for future use cases where a response
     * might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     */
    void send(
        SessionId recipient,
        String topicPath,
        Bytes message,
        SendOptions options,
        SendCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to given recipient using default send options Message is sent as a String.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param recipient - Recipient of message
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message
     * @param callback           - Will be executed if message is successfully sent. Note, failure is indicated
     * throught he use of exceptions
     * @throws IllegalArgumentException if input didn't matched validation rules
     * @throws SessionClosedException if session is no longer open
     */
    void send(SessionId recipient, String topicPath, CharSequence message, SendCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to given recipient using default send options
     * Message is sent as a Bytes instance.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param recipient - Recipient of message
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message. Must be in either CBOR or JSON format
     * @param context - Context that will be preserved and passed to callback
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     * @param <C> Type of context
     */
    <C> void send(
        SessionId recipient,
        String topicPath,
        Bytes message,
        C context,
        SendContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to given recipient using specific send options
     * Message is sent as a {@link Bytes} instance.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param recipient - Recipient of message
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message. Must be in either CBOR or JSON format
     * @param options - Send options for the message (configures timeouts for the operation)
     * @param context - Context that will be preserved and passed to callback
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendContextCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendContextCallback} invoked
     * @param <C> Type of context
     */
    <C> void send(
        SessionId recipient,
        String topicPath,
        Bytes message,
        SendOptions options,
        C context,
        SendContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to given recipient using default send options
     * Message is sent as a {@link CharSequence} instance.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param recipient - Recipient of message
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message. Must be in JSON format
     * @param context - Context that will be preserved and passed to callback
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     * @param <C> Type of context
     */
    <C> void send(
        SessionId recipient,
        String topicPath,
        CharSequence message,
        C context,
        SendContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Register {@link MessageHandler} that will receive messages on path
     * specified.
     *
     * @param topicSelector - topic selector that message paths will match
     * @param handler - {@link MessageHandler} instance, which
     * {@link MessageHandler#onMessage(SessionId, String, Content, ReceiveContext)}
     * method will be invoked with messages
     * @param topicSelectors - Zero or more topic selector strings to assign to the
     * handler. The final list of selectors used by the handler will be the
     * combined list of the topic selector passed to this method and
     * these strings.
     * @throws IllegalArgumentException if provided input didn't match validation rules
     * @throws SessionClosedException if session is no longer active
     */
    void addMessageHandler(
        String topicSelector,
        MessageHandler handler,
        String... topicSelectors) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to clients that match a particular filter using default send options Message is sent as a bytes.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param filter - Filter clients by this string
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     */
    void sendToFilter(
        String filter,
        String topicPath,
        Bytes message,
        SendToFilterCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to clients that match a particular filter. Message is sent as a bytes. If send throws
     * {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously invoked.
     *
     * @param filter - Filter clients by this string
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message
     * @param options - Send options for the message (configures timeouts for the operation)
     * @param callback - Will be executed if message is successfully send,
     * failure is signalled thought exception It exists for future use cases where a response
     * might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     */
    void sendToFilter(
        String filter,
        String topicPath,
        Bytes message,
        SendOptions options,
        SendToFilterCallback callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to clients that match a particular filter using default send options Message is sent as a String.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param filter - Filter clients by this string
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message
     * @param callback           - Will be executed if message is successfully sent. Note, failure is indicated
     * throught he use of exceptions
     * @throws IllegalArgumentException if input didn't matched validation rules
     * @throws SessionClosedException if session is no longer open
     */
    void sendToFilter(String filter, String topicPath, CharSequence message, SendToFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to clients that match a particular filter using default send options
     * Message is sent as a Bytes instance.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param filter - Filter clients by this string
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message. Must be in either CBOR or JSON format
     * @param context - Context that will be preserved and passed to callback
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendCallback} invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendCallback} invoked
     * @param <C> Type of context
     */
    <C> void sendToFilter(
        String filter,
        String topicPath,
        Bytes message,
        C context,
        SendToFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to clients that match a particular filter using specific send options Message is sent as a {@link
     * Bytes} instance.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param filter - Filter clients by this string
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message. Must be in either CBOR or JSON format
     * @param options - Send options for the message (configures timeouts for the operation)
     * @param context - Context that will be preserved and passed to callback
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendToFilterContextCallback}
     * invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendToFilterContextCallback} invoked
     * @param <C> Type of context
     */
    <C> void sendToFilter(
        String filter,
        String topicPath,
        Bytes message,
        SendOptions options,
        C context,
        SendToFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Send a message to clients that match a particular filter using default send options Message is sent as a {@link
     * CharSequence} instance.
     *
     * If send throws {@link IllegalArgumentException}, message hasn't been transmitted and callback is synchronously
     * invoked
     *
     * @param filter - Filter clients by this string
     * @param topicPath - Path that message refers to.
     * @param message - Contents of message. Must be in JSON format
     * @param context - Context that will be preserved and passed to callback
     * @param callback - Will be executed if message is successfully send, failure is signalled thought exception It
     * exists for future use cases where a response might be expected.
     * @throws IllegalArgumentException if input didn't matched validation rules ({@link SendToFilterContextCallback}
     * invoked
     * @throws SessionClosedException if sending indeed falls (session was closed, connection reported an error or we
     * had not been authenticated yet) {@link SendToFilterContextCallback} invoked
     * @param <C> Type of context
     */
    <C> void sendToFilter(
        String filter,
        String topicPath,
        CharSequence message,
        C context,
        SendToFilterContextCallback<C> callback) throws IllegalArgumentException, SessionClosedException;

    /**
     * Interface that callback related to receiving messages need to extend.
     */
    interface MessageHandler extends TopicTreeHandler {

        /**
         * Method called when a message is received.
         * @param recipient - Recipient that message has been received on - typically this is client on which callback is
         * executed.
         * @param topicPath - Path message was sent with
         * @param message - Message contents
         * @param receiveContext - Details about the message.
         */
        void onMessage(SessionId recipient, String topicPath, Content message, ReceiveContext receiveContext);

        /**
         * Default implementation for {@link MessageHandler}.
         */
        abstract class Default extends TopicTreeHandler.Default implements MessageHandler {

        }
    }

    /**
     * Supertype for reporting sender-side success / failure with a context.
     *
     * @param <C> Type of context
     */
    interface SendContextCallback<C> extends com.dortaria.diffusion.client.features.ContextCallback<C> {

        /**
         * Callback when a message send is complete.
         *
         * @param context Context that was set when send method invoked
         */
        void onComplete(C context);

        /**
         * Default implementation for SendContextCallback.
         */
        class Default<C> extends com.dortaria.diffusion.client.features.ContextCallback.Default<C>
            implements SendContextCallback<C> {

            /**
             * This logger is keyed by this default class, so debug output for completed context
             * sends can be enabled apart from plain sends.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SendContextCallback.Default.class);

            /**
             * This default only logs at debug level. Override it to act when a send completes.
             */
            @Override
            public void onComplete(C context) {
                // The callback's toString identifies it in the log line. The context is printed as
                // supplied, and shows as "null" when none was given.
                LOG.debug("{} - Send complete, context={}", this, context);
            }
        }
    }

    /**
     * Supertype for reporting sender-side success / failure.
     */
    interface SendCallback extends com.dortaria.diffusion.client.features.Callback {

        /**
         * Callback when a message send is complete.
         */
        void onComplete();

        /**
         * Default implementation for SendCallback.
         */
        class Default extends com.dortaria.diffusion.client.features.Callback.Default implements SendCallback {

            /**
             * This logger category is separate from the context variant's, so each can be tuned on
             * its own.
             */
            private static final Logger LOG = LoggerFactory.getLogger(SendCallback.Default.class);

            /**
             * As in the context variant, completion only logs and has no other effect.
             */
            @Override
            public void onComplete() {
                // There is no context here, so only the callback's toString shows which send
                // finished.
                LOG.debug("{} - Send complete", this);
            }
        }
    }

    /**
     * Supertype for sender-side success / failure with a context.
     *
     * @param <C> Context type.
     */
    interface SendToFilterContextCallback<C> extends ContextCallback<C> {

        /**
         * Callback when a message send is complete.
         *
         * @param context Context that was set when send method invoked
				 * @param numberSelected Number of connected clients selected by the filter.
         */
        void onComplete(C context, int numberSelected);

        /**
         * Callback when a message send is rejected.
         *
         * @param context Context that was set when send method invoked
         * @param errors collection of errors
         */
        void onRejected(C context, Collection<ErrorReport> errors);
    }

    /**
     * Supertype for sender-side success / failure.
     */
    interface SendToFilterCallback extends Callback {

        /**
         * Callback when a message send is complete.
         *
				 * @param numberSelected Number of connected clients selected by the filter
         */
        void onComplete(int numberSelected);

        /**
         * Callback when a message send is rejected.
         *
         * @param errors collection of errors
         */
        void onRejected(Collection<ErrorReport> errors);
    }

}
