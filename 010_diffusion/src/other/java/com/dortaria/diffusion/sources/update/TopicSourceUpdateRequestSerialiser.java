/*
 * Writes a topic source update request as its conversation id, topic path, content and update
 * options, and reads those four values back in the same order to build a new request. The three
 * injected serialisers handle the id, content and options, and the shared string codec handles the
 * topic path.
 */
package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.content.ContentSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.sources.update.types.UpdateOptionsSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serialiser for {@link TopicSourceUpdateRequest}s.
 */
public class TopicSourceUpdateRequestSerialiser extends
    AbstractSerialiser<TopicSourceUpdateRequest> {

    private final ConversationIdSerialiser cidSerialiser;
    private final ContentSerialiser cSerialiser;
    private final UpdateOptionsSerialiser oSerialiser;

    /**
     * Constructor.
     */
    public TopicSourceUpdateRequestSerialiser(
        ConversationIdSerialiser cidSerialiser,
        UpdateOptionsSerialiser oSerialiser,
        ContentSerialiser cSerialiser) {
        // The constructor takes the options serialiser before the content serialiser, but the
        // stream carries content before options. Callers are matched by parameter type, not by
        // wire order.
        super(TopicSourceUpdateRequest.class);
        this.cidSerialiser = cidSerialiser;
        this.oSerialiser = oSerialiser;
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicSourceUpdateRequest req)
        throws IOException {
        // Content goes out before options, and readUnchecked mirrors this order. Changing one side
        // alone would misalign every field after the topic path.
        cidSerialiser.write(out, req.getConversationId());
        EncodedDataCodec.writeString(out, req.getTopicPath());
        cSerialiser.write(out, req.getContent());
        oSerialiser.write(out, req.getUpdateOptions());
    }

    @Override
    protected TopicSourceUpdateRequest readUnchecked(InputStream in)
        throws IOException {
        // Reading into locals fixes the order as id, path, content, options before the constructor
        // call, matching what write produced.
        ConversationId cid = cidSerialiser.read(in);
        String topicPath = EncodedDataCodec.readString(in);
        Content content = cSerialiser.read(in);
        UpdateOptions options = oSerialiser.read(in);
        return new TopicSourceUpdateRequest(cid, topicPath, content, options);
    }
}
