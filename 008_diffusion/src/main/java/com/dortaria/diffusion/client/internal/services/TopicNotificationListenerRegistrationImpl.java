/*
 * Registers topic notification listeners and routes the broker's notification events to them
 * through conversations. The constructor adds two inbound services, for topic events and
 * descendant events, each forwarding an event to the conversation named by its conversation id and
 * dropping events for which no conversation is present. registerListener creates a conversation
 * whose handler dispatches events to the listener and, on activation, completes the returned
 * future with a NotificationRegistrationImpl. That object sends selection and deselection commands
 * tagged with the conversation id. No registration command is sent here; the new conversation is
 * sent the ACTIVE state locally right after it is created.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.InternalNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.ConcurrencyUtilities;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * An implementation of an {@link TopicNotificationListenerRegistration} capabale
 * of registering inbound topic notification event listeners with the broker.
 *
 */
public class TopicNotificationListenerRegistrationImpl
extends AbstractRegistration
implements TopicNotificationListenerRegistration {

    /**
     * Shared with each registration so string selectors can be parsed before being sent.
     */
    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param internalSession the session managing this instance.
     * @param registry the registry in which to register inbound serices
     * @param parser the topic selector parser.
     */
    public TopicNotificationListenerRegistrationImpl(
        InternalSession internalSession, MutableServiceRegistry registry, TopicSelectorParser parser) {
        super(internalSession);
        this.parser = parser;

        // respondIfPresent drops events whose conversation no longer exists, such as events
        // arriving after a listener was closed; both services reply with a null-completed stage.
        registry.add(
            CommonServices.TOPIC_NOTIFICATION_EVENTS, (session, event) -> {
                internalSession.getConversations().respondIfPresent(event.getCid(), event);
                return ConcurrencyUtilities.nullCompletedFuture();
            });
        // Descendant events are routed exactly like topic events; the handler tells them apart by
        // isDescendantEvent.
        registry.add(
            CommonServices.TOPIC_DESCENDANT_EVENTS, (session, event) -> {
                internalSession.getConversations().respondIfPresent(event.getCid(), event);
                return ConcurrencyUtilities.nullCompletedFuture();
            });
    }

    @Override
    public CompletableFuture<TopicNotifications.NotificationRegistration> registerListener(
        TopicNotifications.TopicNotificationListener listener) {
        final InternalSession internalSession = getInternalSession();
        final CompletableFuture<TopicNotifications.NotificationRegistration> future =
            new WaitProtectedCompletableFuture<>();
        final HandlerAdapter<InternalNotificationEvent> apiHandler =
            new HandlerAdapter<InternalNotificationEvent>() {

                @Override
                public void activateHandler(InternalRegistration registration) {
                    // Activation is what turns the conversation into a usable registration; until
                    // then the caller's future stays incomplete.
                    future.complete(
                        new NotificationRegistrationImpl(
                            internalSession, registration, parser));
                }

                @Override
                public void respondToHandler(InternalNotificationEvent event) {
                    // Descendant events carry only a path and event type, while topic events also
                    // carry the topic specification.
                    if (event.isDescendantEvent()) {
                        listener.onDescendantNotification(
                            event.getTopicPath(),
                            event.getEventType());
                    }
                    else {
                        listener.onTopicNotification(
                            event.getTopicPath(),
                            event.getTopicSpecification(),
                            event.getEventType());
                    }
                }

                @Override
                public void onError(Throwable reason) {
                    // completeExceptionally returns false once the future is done, so an error
                    // before activation fails the caller's future, while an error after activation
                    // goes to the listener's onError instead.
                    if (!future.completeExceptionally(
                        ErrorReasonException.toApiException(reason))) {
                        listener.onError(ErrorReasonException.localExceptionToErrorReason(reason));
                    }
                }

                @Override
                public void closeHandler() {
                    listener.onClose();
                }

                @Override
                public void onSessionClosed(Throwable reason) {
                    // Session closure is always reported to the listener, whether or not the
                    // future was completed.
                    listener.onError(ErrorReasonException.localExceptionToErrorReason(reason));
                }
            };

        // When the conversation closes, its id is sent to the notification deregistration service.
        final ConversationId cid = createConversation(
            apiHandler,
            internalSession.getServiceLocator().obtainService(
                CommonServices.TOPIC_NOTIFICATION_DEREGISTRATION)::sendCommand);

        // Pushing ACTIVE into the conversation immediately is what leads to activateHandler and
        // the future's completion.
        internalSession.getConversations().respondIfPresent(
            cid, AbstractRegistration.ResponseHandlerState.ACTIVE);

        return future;
    }

    /**
     * The internal class used to represent an active registration of a topic notification listener.
     *
     */
    @Immutable
    private static class NotificationRegistrationImpl
    implements TopicNotifications.NotificationRegistration {

        /**
         * Taken from the registration so every selection and deselection targets this listener's
         * conversation.
         */
        private final ConversationId cid;
        private final InternalRegistration registration;
        private final TopicSelectorParser parser;
        /**
         * Both services are obtained once at construction and reused for every call.
         */
        private final ServiceReference<TopicNotificationSelection, Void> selectionService;
        private final ServiceReference<TopicNotificationSelection, Void> deselectionService;

        /**
         * Constructor.
         *
         * @param internalSession the managing session.
         * @param registration the internal registration.
         * @param parser the topic selector parser.
         */
        NotificationRegistrationImpl(
            InternalSession internalSession, InternalRegistration registration, TopicSelectorParser parser) {
            this.cid = registration.getConversationId();
            this.registration = registration;
            this.parser = parser;
            this.selectionService = internalSession.getServiceLocator().obtainService(
                CommonServices.TOPIC_NOTIFICATION_SELECTION);
            this.deselectionService = internalSession.getServiceLocator().obtainService(
                CommonServices.TOPIC_NOTIFICATION_DESELECTION);
        }

        @Override
        public CompletableFuture<?> close() {
           // thenApply with identity only widens the internal close result to
           // CompletableFuture<?>.
           return registration.close().thenApply(Function.identity());
        }

        @Override
        public CompletableFuture<?> select(TopicSelector selector) {
            // A TopicSelector's expression is sent as is; a null selector throws
            // NullPointerException with the message "topic selector" before anything is sent.
            return selectionService.sendCommand(
                new TopicNotificationSelection(
                    cid, Objects.requireNonNull(selector, "topic selector").getExpression()))
                .thenApply(Function.identity());
        }

        @Override
        public CompletableFuture<?> select(String selector) {
            // A string selector is parsed on the caller's thread with the shared parser, and only
            // its expression is sent.
            return selectionService.sendCommand(
                new TopicNotificationSelection(
                    cid, parser.parse(Objects.requireNonNull(selector, "topic selector")).getExpression()))
                .thenApply(Function.identity());
        }

        @Override
        public CompletableFuture<?> deselect(TopicSelector selector) {
            // Mirrors the selector variant of select, but sends to the deselection service.
            return deselectionService.sendCommand(
                new TopicNotificationSelection(
                    cid, Objects.requireNonNull(selector, "topic selector").getExpression()))
                .thenApply(Function.identity());
        }

        @Override
        public CompletableFuture<?> deselect(String selector) {
            // Mirrors the string variant of select: parsed first, then its expression is sent for
            // deselection.
            return deselectionService.sendCommand(
                new TopicNotificationSelection(
                    cid, parser.parse(Objects.requireNonNull(selector, "topic selector")).getExpression()))
                .thenApply(Function.identity());
        }
    }
}
