package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feature providing notifications of topics being added, selected,
 * removed, or deselected.
 * <P>
 * To retrieve an instance of this feature:
 * </P>
 * <PRE>
 * <CODE>
 * Session session = Diffusion.connect(...);
 * TopicNotifications topicNotifications = session.feature(TopicNotifications.class);
 * </CODE>
 * </PRE>
 * <P>
 * <b>Instances of this interface are safe for use by multiple concurrent
 * threads and will be non-blocking if there is capacity in the client output
 * buffer.</b>
 * </P>
 */
public interface TopicNotifications extends Feature {

    /**
     * Add a {@link TopicNotificationListener topic notification listener} to
     * the client session. Topics are selected for notification through the
     * returned {@link NotificationRegistration NotificationRegistration}.
     * <P>
     * A result type will be completed with an error type, as follows:
     * </P>
     * <DL>
     *   <DT>{@link AccessDeniedException AccessDeniedException}</DT>
     *   <DD>If the client does not have {@link GlobalPermission#SUBSCRIBE_ANY_TOPIC_TYPE}.</DD>
     *   <DT>{@link ConnectionClosedException ConnectionClosedException}</DT>
     *   <DD>If the session is closed.</DD>
     * </DL>
     *
     * @param topicNotificationListener the {@link TopicNotificationListener}
     * @return a {@code CompletableFuture} that is completed with a
     *     {@link NotificationRegistration NotificationRegistration} reference
     *     to the registered listener, or notified of an error.
     */
    CompletableFuture<NotificationRegistration> addListener(
            TopicNotificationListener topicNotificationListener);

    /**
     * Registration allowing control of a {@link TopicNotificationListener}'s
     * subscription.
     * <p>
     * <em>This interface is not intended to be implemented by clients.</em>
     * </p>
     */
    interface NotificationRegistration extends Registration {

        /**
         * Select a {@link TopicSelector} for this notification registration.
         *
         * @param topicSelector the {@link TopicSelector} selector
         * @return a {@link CompletableFuture} that notifies completion
         */
        CompletableFuture<?> select(TopicSelector topicSelector);

        /**
         * Select a Topic Selector expression for this notification registration.
         *
         * @param topicSelectorExpression the selector expression
         * @return a {@link CompletableFuture} that notifies completion
         */
        CompletableFuture<?> select(String topicSelectorExpression);

        /**
         * Deselect a {@link TopicSelector} for this notification registration.
         *
         * @param topicSelector the {@link TopicSelector} selector
         * @return a {@link CompletableFuture} that notifies completion
         */
        CompletableFuture<?> deselect(TopicSelector topicSelector);

        /**
         * Deselect a Topic Selector expression for this notification registration.
         *
         * @param topicSelectorExpression the selector expression
         * @return a {@link CompletableFuture} that notifies completion
         */
        CompletableFuture<?> deselect(String topicSelectorExpression);

    }

    /**
     * Stream of notifications that a topic was added, removed.
     * <p>
     * The stream should register for notifications of topic types using a
     * topic selector.
     * </p>
     */
    interface TopicNotificationListener extends Stream {

        /**
         * Notification handler method for handling notifications of
         * added topics.
         *
         * @param topicPath  the path of the topic
         * @param specification  the specification of the topic
         * @param notificationType  the event type
         */
        void onTopicNotification(String topicPath, TopicSpecification specification, NotificationType notificationType);

        /**
         * Notification handler method for handling notifications of
         * added descendant topics.
         *
         * @param topicPath the path of the topic
         * @param notificationType the event type
         */
        void onDescendantNotification(String topicPath, NotificationType notificationType);

        /**
         * The type of topic notification.
         */
        enum NotificationType {

            /**
             * Indicates that a new topic has been added that matches the
             * selection criteria for this notification stream.
             */
            ADDED,

            /**
             * Indicates that a new topic has been added that matches the
             * selection criteria for this notification stream and that
             * the session is subscribed to a parent and needs to select
             * the topic.
             */
            SELECTED,

            /**
             * Indicates that an existing topic has been removed that matched
             * the selection criteria for this notification stream.
             */
            REMOVED,

            /**
             * Indicates that an existing topic has been removed that matches
             * the selection criteria for this notification stream and that
             * the session is subscribed to a parent and needs to deselect
             * the topic.
             */
            DESELECTED
        }

        /**
         * Default implementation of {@link TopicNotificationListener}
         * class that can be extended, and allows implementations to ignore
         * methods they are not interested in.
         */
        class Default extends Stream.Default implements TopicNotificationListener {

            /**
             * Declared in Default itself, so subclasses that inherit these methods still log under
             * the Default logger, not under their own class name.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            /**
             * Overriding is optional. A subclass interested only in descendant notifications can
             * leave this method alone, and these events are then just logged at debug level and
             * otherwise dropped.
             */
            @Override
            public void onTopicNotification(String topicPath, TopicSpecification specification, NotificationType notificationType) {
                // Parameterised message, so the specification's toString only runs when debug
                // logging is enabled for this logger.
                LOG.debug("Topic notification: path={}, specification={}, type={}",
                        topicPath, specification, notificationType);
            }

            /**
             * Descendant notifications carry only the path and the event type, with no
             * specification. The default again does nothing beyond logging.
             */
            @Override
            public void onDescendantNotification(String topicPath, NotificationType notificationType) {
                // Nothing is thrown here, so an unhandled notification does not disturb the
                // stream. Enable debug logging for Default to see these events.
                LOG.debug("Descendant notification: path={}, type={}",
                        topicPath, notificationType);
            }

        }

    }

}
