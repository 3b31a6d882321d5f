/*
 * Encodes a QueueEventRequest as queue event, session ID, message queue policy and conversation
 * ID, in that order, each through an injected serialiser. readUnchecked decodes them in the same
 * order and passes them to the four-argument constructor. The two methods must stay in step,
 * because each serialiser consumes exactly its own part of the stream.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for {@link QueueEventRequest}.
 */
@Immutable
public final class QueueEventRequestSerialiser extends AbstractSerialiser<QueueEventRequest> {

    private final QueueEventSerialiser queueEventSerialiser;

    private final ConversationIdSerialiser conversationIdSerialiser;

    private final MessageQueuePolicySerialiser messageQueuePolicySerialiser;

    private final SessionIdSerialiser sessonIdSerialiser;

    /**
     * Constructor.
     * 
     * @param queueEventSerialiser
     *            {@link QueueEventSerialiser}
     * @param sessonIdSerialiser
     *            {@link SessionIdSerialiser}
     * @param messageQueuePolicySerialiser
     *            {@link MessageQueuePolicySerialiser}
     * @param conversationIdSerialiser
     *            {@link ConversationIdSerialiser}
     */
    public QueueEventRequestSerialiser(QueueEventSerialiser queueEventSerialiser,
            SessionIdSerialiser sessonIdSerialiser, MessageQueuePolicySerialiser messageQueuePolicySerialiser,
            ConversationIdSerialiser conversationIdSerialiser) {
        super(QueueEventRequest.class);
        this.queueEventSerialiser = queueEventSerialiser;
        this.sessonIdSerialiser = sessonIdSerialiser;
        this.messageQueuePolicySerialiser = messageQueuePolicySerialiser;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public QueueEventRequest readUnchecked(InputStream input) throws IOException {
        // Java evaluates constructor arguments left to right, so these four reads consume the
        // stream in write order. Reordering the arguments would hand each serialiser the wrong
        // bytes.
        return new QueueEventRequest(this.queueEventSerialiser.read(input), this.sessonIdSerialiser.read(input),
                this.messageQueuePolicySerialiser.read(input), this.conversationIdSerialiser.read(input));
    }

    @Override
    public void write(OutputStream out, QueueEventRequest value) throws IOException {
        this.queueEventSerialiser.write(out, value.getQueueEvent());
        // The cast makes an InternalSessionId session a precondition. Otherwise ClassCastException
        // is thrown after the queue event has already been written.
        this.sessonIdSerialiser.write(out, (InternalSessionId) value.getSessionId());
        this.messageQueuePolicySerialiser.write(out, value.getMessageQueuePolicy());
        // The conversation ID from getContext is written last, matching the last argument read.
        this.conversationIdSerialiser.write(out, value.getContext());
    }
}
