/*
 * Writes a SessionPropertiesEventBatch as its conversation ID followed by its list of session
 * property events, and reads them back in that order into a new batch. The conversation ID goes
 * through the supplied ConversationIdSerialiser. Each event goes through a
 * SessionPropertiesEventSerialiser that is built once, in the constructor.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for a batch of session property events with an associated
 * conversation ID.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "session-properties-event-batch",
    valueType = SessionPropertiesEventBatch.class
)
public final class SessionPropertiesEventBatchSerialiser extends AbstractSerialiser<SessionPropertiesEventBatch> {
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionPropertiesEventSerialiser eventSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser The serialiser for session IDs.
     * @param conversationIdSerialiser The serialiser for conversation IDs.
     */
    public SessionPropertiesEventBatchSerialiser(
            SessionIdSerialiser sessionIdSerialiser,
            ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        // The session ID serialiser is not stored. It is only passed to the event serialiser,
        // which this class creates and owns.
        this.eventSerialiser = new SessionPropertiesEventSerialiser(sessionIdSerialiser);
    }

    @Override
    public void write(OutputStream out, SessionPropertiesEventBatch event) throws IOException {
        // The context must precede the events, because readUnchecked reads the conversation ID
        // first and only then the list.
        conversationIdSerialiser.write(out, event.getContext());
        writeCollection(out, eventSerialiser, event.getEvents());
    }

    @Override
    protected SessionPropertiesEventBatch readUnchecked(InputStream in) throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        // Events are decoded with the same event serialiser instance that write used, so both
        // directions share one event layout.
        final List<SessionPropertiesEvent> events = readList(in, eventSerialiser);
        return new SessionPropertiesEventBatch(conversationId, events);
    }
}
