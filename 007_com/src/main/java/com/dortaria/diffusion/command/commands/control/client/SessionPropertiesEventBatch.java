package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A batch of session property events, with the conversation ID of the
 * listener registration they are sent to.
 * <p>
 * The context is set by the sender of the batch, so it is not final.
 *
 */
public final class SessionPropertiesEventBatch {

    private volatile ConversationId theContext;
    private final List<SessionPropertiesEvent> theEvents;

    /**
     * Constructor.
     *
     * @param context the conversation ID of the registration
     * @param events the events, in the order they happened
     */
    public SessionPropertiesEventBatch(
        ConversationId context,
        List<SessionPropertiesEvent> events) {
        theContext = context;
        theEvents = events;
    }

    /**
     * Constructor for a batch whose context is set later.
     *
     * @param events the events, in the order they happened
     */
    public SessionPropertiesEventBatch(List<SessionPropertiesEvent> events) {
        this(null, events);
    }

    /**
     * Constructor for a batch of one event whose context is set later.
     *
     * @param event the event
     */
    public SessionPropertiesEventBatch(SessionPropertiesEvent event) {
        this(null, Collections.singletonList(event));
    }

    public ConversationId getContext() {
        return theContext;
    }

    public void setContext(ConversationId context) {
        theContext = context;
    }

    public List<SessionPropertiesEvent> getEvents() {
        return theEvents;
    }

    /**
     * @param context the conversation ID of another registration
     * @return a batch of the same events with the given context
     */
    public SessionPropertiesEventBatch withNewContext(ConversationId context) {
        return new SessionPropertiesEventBatch(context, theEvents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theContext, theEvents);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionPropertiesEventBatch)) {
            return false;
        }
        final SessionPropertiesEventBatch other = (SessionPropertiesEventBatch) obj;
        return Objects.equals(theContext, other.theContext) &&
            theEvents.equals(other.theEvents);
    }

    @Override
    public String toString() {
        return "SessionPropertiesEventBatch [Context=" + theContext + ", Events=" + theEvents + "]";
    }
}
