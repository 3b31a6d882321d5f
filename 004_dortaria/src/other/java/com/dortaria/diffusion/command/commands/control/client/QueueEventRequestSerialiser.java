/*
 * Encodes a queue event request as four consecutive parts: the queue event, the session id, the
 * message queue policy and the conversation id, each handled by its own injected serialiser.
 * Writing and reading must visit the parts in the same order, because nothing in the stream marks
 * where one part ends and the next begins. Reordering either side without the other breaks
 * decoding.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link QueueEventRequest}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "queue-event-request",
    valueType = QueueEventRequest.class)
public final class QueueEventRequestSerialiser extends AbstractSerialiser<QueueEventRequest> {
    private final QueueEventSerialiser queueEventSerialiser;
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final MessageQueuePolicySerialiser messageQueuePolicySerialiser;
    private final SessionIdSerialiser sessonIdSerialiser;

    /**
     * Constructor.
     * @param queueEventSerialiser
     * @param sessonIdSerialiser
     * @param messageQueuePolicySerialiser
     * @param conversationIdSerialiser
     */
    public QueueEventRequestSerialiser(
        QueueEventSerialiser queueEventSerialiser,
        SessionIdSerialiser sessonIdSerialiser,
        MessageQueuePolicySerialiser messageQueuePolicySerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        super(QueueEventRequest.class);
        this.queueEventSerialiser = queueEventSerialiser;
        this.sessonIdSerialiser = sessonIdSerialiser;
        this.messageQueuePolicySerialiser = messageQueuePolicySerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public QueueEventRequest readUnchecked(InputStream input) throws IOException {
        // Java evaluates constructor arguments left to right, so these reads consume the stream in
        // the same order that write produced it.
        return new QueueEventRequest(
            queueEventSerialiser.read(input),
            sessonIdSerialiser.read(input),
            messageQueuePolicySerialiser.read(input),
            conversationIdSerialiser.read(input));
    }

    @Override
    public void write(OutputStream out, QueueEventRequest value) throws IOException {
        queueEventSerialiser.write(out, value.getQueueEvent());
        sessonIdSerialiser.write(out, value.getSessionId());
        messageQueuePolicySerialiser.write(out, value.getMessageQueuePolicy());
        // The context is the request's conversation id and is written last, matching the final
        // read above.
        conversationIdSerialiser.write(out, value.getContext());
    }

}
