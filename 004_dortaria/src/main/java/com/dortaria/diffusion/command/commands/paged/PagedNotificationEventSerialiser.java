/*
 * Encodes and decodes PagedNotificationEvent values as a byte stream for paged-topic add, update
 * and remove notifications. write emits the conversation id, the topic path, a one-byte option (0
 * add, 1 update, 2 remove) and the index. Add and update then write the content, and remove writes
 * an int32 number. readUnchecked consumes the same fields in the same order and rebuilds the event
 * through the matching factory, so the two methods must change together. The content and
 * conversation id serialisers are supplied at construction and are only read after that.
 */
package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A ToolBox serialiser for {@link PagedNotificationEvent}
 */
@Immutable
@CommandSerialiser(
    spec = "paged-notification-event",
    valueType = PagedNotificationEvent.class
)
public final class PagedNotificationEventSerialiser extends AbstractSerialiser<PagedNotificationEvent> {

    /** The content serialiser. */
    private final ContentSerialiser theContentSerialiser;

    /** The conversation id serialiser. */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     * @param contentSerialiser the content serialiser.
     * @param conversationIdSerialiser the conversation id serialiser.
     */
    public PagedNotificationEventSerialiser(
            ContentSerialiser contentSerialiser,
            ConversationIdSerialiser conversationIdSerialiser) {
        // Passes the value type to the base serialiser; the two delegate serialisers are held in
        // final fields and reused for every event.
        super(PagedNotificationEvent.class);
        theContentSerialiser = contentSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, PagedNotificationEvent event) throws IOException {
        // The conversation id is written first because readUnchecked reads it before anything
        // else.
        theConversationIdSerialiser.write(out, event.getContext());

        EncodedDataCodec.writeString(out, event.getTopicPath());
        switch (event.getType()) {
        case ADD:
            EncodedDataCodec.writeByte(out, (byte) 0x00);
            EncodedDataCodec.writeInt32(out, event.getIndex());
            theContentSerialiser.write(out, event.getContent());
            break;

        case UPDATE:
            EncodedDataCodec.writeByte(out, (byte) 0x01);
            EncodedDataCodec.writeInt32(out, event.getIndex());
            theContentSerialiser.write(out, event.getContent());
            break;

        // Example: removing 2 entries at index 3 writes the conversation id, the path, 0x02, then
        // 3 and 2; no content is written for this type.
        case REMOVE:
            EncodedDataCodec.writeByte(out, (byte) 0x02);
            EncodedDataCodec.writeInt32(out, event.getIndex());
            EncodedDataCodec.writeInt32(out, event.getNumber());
            break;

        default:
            throw new AssertionError("Invalid event type " + event.getType());

        }
    }

    @Override
    protected PagedNotificationEvent readUnchecked(InputStream in) throws IOException {

        // Each read below must follow the write order exactly, since the fields carry no tags or
        // lengths of their own beyond what the codec adds.
        ConversationId conversationId = theConversationIdSerialiser.read(in);
        String topicPath = EncodedDataCodec.readString(in);
        byte option = EncodedDataCodec.readByte(in);
        switch (option) {
        case 0:
            return PagedNotificationEvent.createAddEvent(
                    conversationId, topicPath, EncodedDataCodec.readInt32(in), theContentSerialiser.read(in));
        case 1:
            return PagedNotificationEvent.createUpdateEvent(
                    conversationId, topicPath, EncodedDataCodec.readInt32(in), theContentSerialiser.read(in));
        case 2:
            // Java evaluates arguments left to right, so the first int32 read is the index and the
            // second is the number, matching the order write uses.
            return PagedNotificationEvent.createRemoveEvent(conversationId, topicPath,
                    EncodedDataCodec.readInt32(in), EncodedDataCodec.readInt32(in));
        default:
            // A byte other than 0, 1 or 2 is reported as an IOException, whereas write reports an
            // unknown type as an AssertionError.
            throw new IOException("Invalid option " + option);
        }
    }
}
