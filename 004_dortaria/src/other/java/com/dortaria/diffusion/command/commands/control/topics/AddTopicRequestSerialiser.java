/*
 * Encodes an add topic request as topic path string, 32-bit reference, topic details and an
 * optional content block, and decodes the same sequence. A one-byte flag records whether content
 * is present: 0 for absent, 1 for present. Content bytes follow only when the flag is 1. Topic
 * details and content go to the injected serialisers, and everything else uses EncodedDataCodec.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;
import com.dortaria.diffusion.topics.details.serialisers.TopicDetailsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandSerialiser(
    spec = "add-topic-request",
    valueType = AddTopicRequest.class
)
public final class AddTopicRequestSerialiser extends AbstractSerialiser<AddTopicRequest> {

    private final TopicDetailsSerialiser theTopicDetailsSerialiser;

    private final ContentSerialiser theContentSerialiser;

    public AddTopicRequestSerialiser(
        TopicDetailsSerialiser topicDetailsSerialiser,
        ContentSerialiser contentSerialiser) {
        super(AddTopicRequest.class);
        theTopicDetailsSerialiser = topicDetailsSerialiser;
        theContentSerialiser = contentSerialiser;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.io.serialisation.Serialiser#write(
     * java.io.OutputStream, java.lang.Object)
     */
    @Override
    public void write(OutputStream out, AddTopicRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getTopicPath());
        EncodedDataCodec.writeInt32(out, request.getReference());
        theTopicDetailsSerialiser.write(out, request.getTopicDetails());
        // Null content is accepted here and is the only case that writes flag 0, so a request
        // built with null content reads back with null content.
        final Content content = request.getContent();
        if (content == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            // The flag has to come before the content so that readUnchecked knows whether content
            // bytes follow.
            EncodedDataCodec.writeByte(out, (byte) 1);
            theContentSerialiser.write(out, content);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.io.serialisation.Serialiser#read(
     * java.io.InputStream)
     */
    @Override
    protected AddTopicRequest readUnchecked(InputStream in) throws IOException {
        final String topicName = EncodedDataCodec.readString(in);
        final int reference = EncodedDataCodec.readInt32(in);
        final InternalTopicDetails details = theTopicDetailsSerialiser.read(in);
        final byte contentOption = EncodedDataCodec.readByte(in);
        final Content content;
        // A flag of 1 reads content from the following bytes, while 0 leaves content null and
        // consumes nothing more.
        if (contentOption == (byte) 1) {
            content = theContentSerialiser.read(in);
        } else if (contentOption == (byte) 0) {
            content = null;
        } else {
            // Any other flag value, such as 2, does not match this layout, so reading stops with
            // an IOException rather than picking either branch.
            throw new IOException("Invalid content option value");
        }
        return new AddTopicRequest(topicName, reference, details, content);
    }
}
