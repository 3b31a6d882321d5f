/*
 * Encodes and decodes add-topic requests as a fixed sequence: the topic path string, a 32-bit
 * details reference, the topic details written by an injected serialiser, and a one-byte content
 * flag that is followed by content only when the flag is 1. The reader consumes the stream by
 * position, so write and readUnchecked must keep exactly the same field order. Subclasses only
 * choose which topic details serialiser is passed in, so the protocol variants differ only in how
 * the details are encoded.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * An abstract serialiser for {@link AddTopicRequest}.
 *
 */
@Immutable
abstract class AbstractAddTopicRequestSerialiser extends AbstractSerialiser<AddTopicRequest> {

    /**
     * Topic details serialiser.
     */
    private final Serialiser<InternalTopicDetails> theTopicDetailsSerialiser;

    /**
     * Content serialiser.
     */
    private final ContentSerialiser theContentSerialiser;

    /**
     * Constructor.
     *
     * @param topicDetailsSerialiser
     * @param contentSerialiser
     */
    AbstractAddTopicRequestSerialiser(
            Serialiser<InternalTopicDetails> topicDetailsSerialiser,
            ContentSerialiser contentSerialiser) {

        theTopicDetailsSerialiser = topicDetailsSerialiser;
        theContentSerialiser = contentSerialiser;
    }

    @Override
    public final void write(OutputStream out, AddTopicRequest value) throws IOException {
        // Topic path
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // Details reference
        EncodedDataCodec.writeInt32(out, value.getReference());
        // Details
        theTopicDetailsSerialiser.write(out, value.getTopicDetails());
        // Content option: 0 = no content, 1 = content follows
        Content content = value.getContent();
        // A null content is sent as flag 0 with nothing after it, so the request ends with path,
        // reference, details and 0x00. The reader relies on the flag to know whether content bytes
        // follow.
        if (content == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            theContentSerialiser.write(out, content);
        }
    }

    @Override
    protected final AddTopicRequest readUnchecked(InputStream in) throws IOException {
        // Reads the fields in exactly the order write emits them; any change to one method must be
        // mirrored in the other.
        String path = EncodedDataCodec.readString(in);
        int detailsReference = EncodedDataCodec.readInt32(in);
        InternalTopicDetails details = theTopicDetailsSerialiser.read(in);
        byte contentSpecifier = EncodedDataCodec.readByte(in);

        Content content;
        if (contentSpecifier == 1) {
            content = theContentSerialiser.read(in);
        } else if (contentSpecifier == 0) {
            content = null;
        } else {
            // A flag other than 0 or 1, such as 2, means the bytes cannot be a request in this
            // format, so decoding fails instead of guessing whether content follows.
            throw new IOException("Invalid content option value");
        }

        return new AddTopicRequest(
                path,
                detailsReference,
                details,
                content);
    }
}
