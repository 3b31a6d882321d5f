/*
 * Fans each received send request out to every listener registered through addMessageListener.
 * Each listener gets the request's topic path and content, plus a receive context built from the
 * send options' header list. notifyMessage returns false and logs a warning when no listener was
 * informed.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class ClientMessageRouting implements MessageRouting {

    private final Logger logger = LoggerFactory.getLogger(ClientMessageRouting.class);

    private final ListenerSupport<MessageListener> theMessageListeners =
            new COWListListenerSupport<MessageListener>();

    @Override
    public final void addMessageListener(MessageListener listener) {
        theMessageListeners.add(listener);
    }

    @Override
    public boolean notifyMessage(SendRequest message) {
        // These are final locals so the anonymous Informer can capture them, and one context
        // instance is shared by all listeners for this message.
        final String path = message.getTopicPath();
        final Content content = message.getContent();
        final ReceiveContext context =
                new ReceiveContextImpl(
                        message.getSendOptions().getHeaderList());

        int applied = theMessageListeners.apply(
                new ListenerSupport.Informer<MessageListener>() {
                    @Override
                    public void inform(MessageListener listener) {
                        listener.onMessageReceived(path, content, context);
                    }
                });

        // A zero count from apply means no listener handled the message, so the caller gets false;
        // a count of 1 or more returns true.
        if (applied == 0) {
            if (logger.isWarnEnabled()) {
                logger.warn("No listeners registered to handle received message for path {}", path);
            }
            return false;
        }
        return true;
    }
}
