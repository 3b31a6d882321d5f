/*
 * Registers an application message handler for a topic selector and delivers the messages the
 * server forwards to it. The constructor adds MessageReceiverService to the registry. Each
 * forwarded request is passed as a response to the conversation named in its context, then
 * acknowledged. registerMessageReceiver wraps the application handler in a HandlerAdapter.
 * registerHandler then opens the conversation and sends the registration, in the same order as
 * AbstractRegistration's registering methods.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.internal.routing.ReceiveContextImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;

import java.util.List;

/**
 * Implementation of {@link MessageReceiverRegistration}.
 *
 */
public class MessageReceiverRegistrationImpl extends AbstractRegistration
        implements MessageReceiverRegistration {

    /**
     * Constructor.
     *
     * @param session
     *            to access the command service
     * @param services
     *            to register the message receiver service
     */
    public MessageReceiverRegistrationImpl(
            final InternalSession session,
            final MutableServiceRegistry services) {
        super(session);
        // The receiver service is added at construction and serves every handler registered
        // through this instance, since forwarded requests name their conversation in their
        // context.
        services.add(StandardServices.SEND_RECEIVER_CLIENT, new MessageReceiverService());
    }

    /**
     * Handle message receiver registration.
     *
     * @param topicPath
     *            selector
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void registerMessageReceiver(
            final String topicPath,
            final MessagingControl.MessageHandler receiver,
            final List<String> propertyList) {
        // The parameters name the receiver service, the default control group, the selector and
        // the property names. The same object is used again to deregister.
        registerHandler(
                new MessageReceiverControlRegistrationParameters(
                        StandardServices.SEND_RECEIVER_CLIENT,
                        ControlGroup.DEFAULT,
                        topicPath,
                        propertyList),
                new HandlerAdapter<ClientForwardSendRequest>() {

                    @Override
                    public void activateHandler(InternalRegistration registration) {
                        // topicPath is passed back so the handler can tell which of its
                        // registrations became active.
                        receiver.onActive(topicPath, registration);

                    }

                    @Override
                    public void respondToHandler(ClientForwardSendRequest response) {
                        final SendOptions options = response.getSendOptions();

                        // The context combines the send options' headers with the sending
                        // session's values for the properties requested in propertyList.
                        receiver.onMessage(
                                response.getSession(),
                                response.getTopicPath(),
                                response.getContent(),
                                new ReceiveContextImpl(
                                        options.getHeaderList(),
                                        response.getSessionProperties()));

                    }

                    @Override
                    public void reportErrorToHandler(Throwable reason) {
                        // The error is reported to the session's error handler first, and
                        // closeHandler then calls onClose, so every error also ends with onClose.
                        MessageReceiverRegistrationImpl.this.getInternalSession().getErrorHandler().notifyError(
                                new SessionErrorImpl(reason.toString(), reason));
                        closeHandler();
                    }

                    @Override
                    public void closeHandler() {
                        receiver.onClose(topicPath);
                    }

                    /**
                     * @see java.lang.Object#toString()
                     */
                    @Override
                    public String toString() {
                        return receiver.toString();
                    }

                });
    }

    /**
     * Register the message receiver control handler.
     *
     * @param parameters
     * @param apiAdapter
     */
    @SuppressWarnings("boxing")
    private void registerHandler(
            final MessageReceiverControlRegistrationParameters parameters,
            final HandlerAdapter<ClientForwardSendRequest> apiAdapter) {

        final InternalSession internalSession = getInternalSession();

        final ServiceReference<MessageReceiverControlRegistrationRequest, Void> registration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.MESSAGE_RECEIVER_CONTROL_REGISTRATION);

        final ServiceReference<MessageReceiverControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.MESSAGE_RECEIVER_CONTROL_DEREGISTRATION);

        final ConversationSet conversations = internalSession.getConversations();
        // The conversation is opened before sending, because its id must be in the registration
        // request.
        final ConversationId cid = conversations.newConversation(new AbstractHandlerResponseHandler<ClientForwardSendRequest>(apiAdapter) {
            @Override
            /* package */ @SuppressWarnings("synthetic-access")
            void deregister(
                    final ConversationId cid,
                    final ReferenceCallback<Void> callback) {
                deregistration.sendCommand(parameters, callback);
            }
        });
        // On success the callback delivers ACTIVE through the conversation. On failure it discards
        // the conversation, which calls reportErrorToHandler.
        registration.sendCommand(
                new MessageReceiverControlRegistrationRequest(parameters, cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Passes forwarded messages to the conversation of the registered handler.
     */
    private final static class MessageReceiverService implements
            CommandService<ClientForwardSendRequest, Void, InternalSession> {

        @Override
        public void onRequest(
                final InternalSession session,
                final ClientForwardSendRequest request,
                final ServiceCallback<Void> callback) {
            // The request goes to the conversation named by its context, where the response
            // handler passes it to the adapter's respondToHandler.
            session.getConversations().respond(request.getContext(), request);
            // The server is acknowledged with a null response after the hand-off, whatever the
            // conversation does with the request.
            callback.respond(null);
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }
    }
}
