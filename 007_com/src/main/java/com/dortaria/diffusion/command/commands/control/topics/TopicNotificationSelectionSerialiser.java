/*
 * Writes and reads a topic notification selection as the listener's conversation ID, through the
 * injected conversation ID serialiser, followed by the selector expression as an encoded string.
 * Reading consumes the same two fields in the same order.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicNotificationSelection}: the conversation ID,
 * then the selector expression.
 */
@Immutable
@CommandSerialiser(
        spec = "topic-notification-selection",
        valueType = TopicNotificationSelection.class)
public final class TopicNotificationSelectionSerialiser extends AbstractSerialiser<TopicNotificationSelection> {

    private final ConversationIdSerialiser cSerialiser;

    /**
     * Constructor.
     *
     * @param cSerialiser the conversation ID serialiser
     */
    public TopicNotificationSelectionSerialiser(ConversationIdSerialiser cSerialiser) {
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicNotificationSelection selection) throws IOException {
        // The conversation ID goes first because readUnchecked reads it before the selector;
        // swapping the order on one side alone would misparse the stream.
        cSerialiser.write(out, selection.getConversationId());
        EncodedDataCodec.writeString(out, selection.getSelectorExpression());
    }

    @Override
    protected TopicNotificationSelection readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = cSerialiser.read(in);
        // The selector string is read only after cid, which keeps the order in which write
        // produced the fields.
        return new TopicNotificationSelection(cid, EncodedDataCodec.readString(in));
    }
}
