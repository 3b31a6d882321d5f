/*
 * Immutable request that reports a queue event for a session together with its message queue
 * policy, plus a conversation ID held by AbstractContextInjectable. The three-argument constructor
 * passes null for the conversation ID; the four-argument one takes an explicit ID, and
 * QueueEventRequestSerialiser uses it when reading. equals, hashCode and toString combine the base
 * class's value with the event, session and policy.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Request to notify the queue event.
 */
@Immutable
public final class QueueEventRequest extends AbstractContextInjectable {

    private final QueueEvent queueEvent;

    private final SessionId sessionId;

    private final MessageQueuePolicy messageQueuePolicy;

    /**
     * Constructor.
     * 
     * @param queueEvent
     *            the queue event
     * @param client
     *            the client
     * @param policy
     *            the message queue policy
     */
    public QueueEventRequest(QueueEvent queueEvent, SessionId client, MessageQueuePolicy policy) {
        // Delegates to the full constructor with a null conversation ID.
        this(queueEvent, client, policy, null);
    }

    /**
     * Constructor for serialiser.
     * 
     * @param queueEvent
     *            the queue event
     * @param client
     *            the client
     * @param policy
     *            the message queue policy
     * @param conversationId
     *            the conversation id
     */
    public QueueEventRequest(QueueEvent queueEvent, SessionId client, MessageQueuePolicy policy,
            ConversationId conversationId) {
        // The conversation ID goes to the base class, which the later getContext and
        // getContextUnchecked calls read.
        super(conversationId);
        this.queueEvent = queueEvent;
        this.sessionId = client;
        this.messageQueuePolicy = policy;
    }

    public QueueEvent getQueueEvent() {
        return this.queueEvent;
    }

    public SessionId getSessionId() {
        return this.sessionId;
    }

    public MessageQueuePolicy getMessageQueuePolicy() {
        return this.messageQueuePolicy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The three field hashCode calls are made directly and the constructor does not check
        // them, so hashing requires a non-null event, session and policy.
        result = prime * result + this.queueEvent.hashCode();
        result = prime * result + this.sessionId.hashCode();
        result = prime * result + this.messageQueuePolicy.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!super.equals(o)) {
            return false;
        }

        // The cast depends on super.equals returning true only for another QueueEventRequest.
        final QueueEventRequest other = (QueueEventRequest) o;

        // The checks short-circuit from left to right: event, then session, then policy.
        return this.queueEvent.equals(other.queueEvent) && this.sessionId.equals(other.sessionId)
                && this.messageQueuePolicy.equals(other.messageQueuePolicy);
    }

    @Override
    public String toString() {
        // This produces text such as "QueueEventRequest : <event> : <session> : <policy> :
        // <conversation id>".
        return String.format("%s : %s : %s : %s : %s", getClass().getSimpleName(), this.queueEvent, this.sessionId,
                this.messageQueuePolicy, getContextUnchecked());
    }
}
