/*
 * Hands a client's send message on a topic path to the control service registered for that path,
 * if one exists. onMessage picks the v5 selector, or converts the v4 one, and continues only for a
 * path selector. It then asks the client's context for a send control service for that client and
 * path. With a service, it sends a ClientSendRequest with the session id, path, content and send
 * options, and returns true. Without one, it returns false so other handlers can process the
 * message.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.internal.topic.V5TopicSelectorConverter;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicPathSelector;
import com.dortaria.diffusion.command.commands.control.client.ClientSendRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TopicSendHandler} implementation that calls the registered Client Send Control Handler.
 */
public class ControlInterceptorTopicSendHandler implements TopicSendHandler {
    private static final Logger LOG =
        LoggerFactory.getLogger(ControlInterceptorTopicSendHandler.class);
    private final V5TopicSelectorConverter converter;

    /**
     * @param converter topic selector converter.
     */
    public ControlInterceptorTopicSendHandler(V5TopicSelectorConverter converter) {
        this.converter = converter;
    }

    @Override
    public boolean onMessage(
        final ClientImpl client,
        InternalTopicSelector v5Selector,
        TopicSelector v4Selector,
        ContentWrapper content) {

        // The v5 selector wins when both are given; the converter runs only for a v4 selector. If
        // both are null, topic is null and the method returns false.
        final InternalTopicSelector topic = v5Selector != null ? v5Selector :
                                            v4Selector != null ? converter.convertToV5(v4Selector) :
                                            null;
        // Only a PATH selector names a single topic, so other selector types fall through to
        // false; this type check is what makes the cast on the next line valid.
        if (topic != null && topic.getType() == com.dortaria.diffusion.client.topics.TopicSelector.Type.PATH) {
            final String topicPath = ((TopicPathSelector) topic).getPath();

            // A null result means no control handler applies to this client and path.
            final ServiceReference<ClientSendRequest, Void> receiver =
                client.getClientContext().getClientSendControlService(
                    client, topicPath);

            if (receiver != null) {
                // The request is sent asynchronously, so true is returned before any response
                // arrives and the callback's outcome never changes the return value.
                receiver.sendCommand(
                    new ClientSendRequest(client.getSessionId(), topicPath, content.getAsContent(), content.getSendOptions()),
                    new ReferenceCallback<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            LOG.debug(
                                "Send request from Client {} handled by {} with response",
                                client,
                                receiver);
                        }

                        @Override
                        public void onFailure() {
                            // Checking the level first avoids building the log arguments when
                            // warnings are off; a failure is only logged, never retried.
                            if (LOG.isWarnEnabled()) {
                                LOG.warn(
                                    "Remote handling of Send request from Client {} on topic {} failed",
                                    client,
                                    topicPath);
                            }
                        }
                    });
            } else {
                // False passes the message on to the rest of the handler chain.
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

}
