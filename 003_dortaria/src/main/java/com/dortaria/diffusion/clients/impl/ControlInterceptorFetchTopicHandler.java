/*
 * Serves topic fetches from a state provider control registered for the topic path. If no control
 * is found it returns false and does nothing more. Otherwise it sends a StateProviderRequest for
 * the client's session and returns true at once. When the control answers, the returned content is
 * wrapped in the topic's load message with the request headers and passed to callback.reply. A
 * failed request, or a failure to build the message, ends in callback.noReply instead.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.state.StateProviderRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FetchTopicHandler} which directs fetches to state provider controls.
 */
@Immutable
class ControlInterceptorFetchTopicHandler implements FetchTopicHandler {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FetchTopicHandler.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fetch(
            final Topic topic,
            final Callback callback,
            boolean allowNoResponse,
            final ClientPackageInterface client,
            final List<String> headers) {
        String topicPath = topic.getName();

        final ClientContext clientContext = client.getClientContext();
        final ServiceReference<StateProviderRequest, Content> responder =
            clientContext.getStateProviderControlService(client, topicPath);

        // Returning false tells the caller this handler did not take the fetch.
        if (responder == null) {
            LOG.debug("No control for topic {}", topic);
            return false;
        }

        final SessionId clientSession = client.getSessionId();

        // The command is sent asynchronously; the callback below runs later, after fetch has
        // already returned true.
        responder.sendCommand(
                new StateProviderRequest(clientSession, topicPath),
                new ReferenceCallback<Content>() {

                    @Override
                    public void onResponse(Content content) {
                        final TopicMessage message;
                        try {
                            // The load message carries the fetch headers and the content's bytes;
                            // if any step throws MessageException, the fetch callback gets noReply
                            // rather than a partial message.
                            message = topic.createLoadMessage();
                            message.setHeaders(headers);
                            message.put(content.toBytes());
                        }
                        catch (MessageException e) {
                            if (LOG.isErrorEnabled()) {
                                LOG.error(
                                    I18nUtils.getText("CLIENTS_FETCH_CONTROL_FAILED_TO_CREATE_MESSAGE"),
                                    topic, client, e);
                            }
                            callback.noReply(topicPath);
                            return;
                        }
                        callback.reply(message);
                    }

                    @Override
                    public void onFailure() {
                        // When the control cannot answer, the fetch still completes, through
                        // noReply with the topic path.
                        if (LOG.isInfoEnabled()) {
                            LOG.info(
                                I18nUtils.getText("CLIENTS_FETCH_CONTROL_NO_CONTROLLER_AVAILABLE"),
                                topic, client);
                        }
                        callback.noReply(topicPath);
                    }
                }
        );

        // True means only that the request was sent, not that a reply has arrived.
        return true;
    }
}
