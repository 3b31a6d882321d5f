/*
 * Writes an UpdateSourceDeltaRequest as the conversation id, the topic path string, a zero int32,
 * then the delta as an int32 length followed by its bytes, and reads the same layout back. The
 * conversation id encoding is delegated to the serialiser passed to the constructor, and that
 * serialiser is also reached through this one by the partition context serialiser.
 */
package com.dortaria.diffusion.topics.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateSourceDeltaRequest}.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "update-source-delta-request",
    valueType = UpdateSourceDeltaRequest.class)
public final class UpdateSourceDeltaRequestSerialiser extends AbstractSerialiser<UpdateSourceDeltaRequest> {

    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerailiser the conversation id serialiser.
     */
    public UpdateSourceDeltaRequestSerialiser(ConversationIdSerialiser conversationIdSerailiser) {
        theConversationIdSerialiser = conversationIdSerailiser;
    }

    @Override
    public void write(OutputStream out, UpdateSourceDeltaRequest request) throws IOException {

        // Field order here must match readUnchecked exactly, since nothing on the wire labels the
        // fields.
        theConversationIdSerialiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getTopicPath());

        // An unused 32 bit value, always zero, precedes the delta.
        EncodedDataCodec.writeInt32(out, 0);
        IBytes delta = request.getDelta();
        // The length goes before the bytes so the reader knows how many to take; for example a
        // 5-byte delta is written as int32 5 followed by those 5 bytes.
        EncodedDataCodec.writeInt32(out, delta.length());
        delta.copyTo(out);
    }

    @Override
    protected UpdateSourceDeltaRequest readUnchecked(InputStream in) throws IOException {
        ConversationId cid = theConversationIdSerialiser.read(in);
        String path = EncodedDataCodec.readString(in);

        // The unused 32 bit value preceding the delta is read and ignored.
        EncodedDataCodec.readInt32(in);
        // readByteArray reads back the length-prefixed delta that write emits as writeInt32 plus
        // copyTo, so those two encodings must agree. The array is wrapped as ArrayIBytes, so a
        // request read back holds an ArrayIBytes whatever IBytes type was written.
        ArrayIBytes delta = new ArrayIBytes(EncodedDataCodec.readByteArray(in));

        // The zero int32 read before the delta is not kept, so it has no counterpart in the
        // rebuilt request.
        return new UpdateSourceDeltaRequest(cid, path, delta);
    }
}
