/*
 * Converts a topic source update request to and from a byte stream by handing each field to its
 * own serialiser in a fixed order: conversation ID, topic path, content, then update options.
 * Write and read must keep that same order, because the stream carries no field tags and each
 * reader relies on the one before it having consumed exactly the bytes its writer produced.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.UpdateOptionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link TopicSourceUpdateRequest} serialiser.
 */
public class TopicSourceUpdateRequestSerialiser extends AbstractSerialiser<TopicSourceUpdateRequest> {

    private final ConversationIdSerialiser cidSerialiser;
    private final ContentSerialiser cSerialiser;
    private final UpdateOptionsSerialiser oSerialiser;

    /**
     * Constructor.
     *
     * @param cidSerialiser  {@link ConversationIdSerialiser}
     * @param oSerialiser    {@link UpdateOptionsSerialiser}
     * @param cSerialiser    {@link ContentSerialiser}
     */
    public TopicSourceUpdateRequestSerialiser(ConversationIdSerialiser cidSerialiser,
            UpdateOptionsSerialiser oSerialiser, ContentSerialiser cSerialiser) {
        super(TopicSourceUpdateRequest.class);
        this.cidSerialiser = cidSerialiser;
        this.oSerialiser = oSerialiser;
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSourceUpdateRequest req)
        throws IOException {

        // The order of these four writes is the wire format; any change here needs the same change
        // in readUnchecked, or a reader will parse one field's bytes as another.
        cidSerialiser.write(out, req.getConversationId());
        EncodedDataCodec.writeString(out, req.getTopicPath());
        cSerialiser.write(out, req.getContent());
        oSerialiser.write(out, req.getUpdateOptions());

    }

    @Override
    protected TopicSourceUpdateRequest readUnchecked(InputStream in)
        throws IOException {

        // Fields are read back in exactly the order write emits them; each read advances the
        // stream, so the topic path string is only reached after the conversation ID has been
        // consumed.
        ConversationId cid = cidSerialiser.read(in);
        String topicPath = EncodedDataCodec.readString(in);
        Content content = cSerialiser.read(in);
        UpdateOptions options = oSerialiser.read(in);

        return new TopicSourceUpdateRequest(cid, topicPath, content, options);
    }

}
