package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamAddTopicResponse} from protocol 19: the creation result and
 * the stream id, then whether the topic retains its value and whether it supports conflation.
 */
@Immutable
@CommandSerialiser(spec = "protocol19-update-stream-add-topic-response", valueType = UpdateStreamAddTopicResponse.class)
public final class Protocol19UpdateStreamAddTopicResponseSerialiser extends AbstractSerialiser<UpdateStreamAddTopicResponse> {

    private final UpdateStreamAddTopicResponseSerialiser theResponseSerialiser;

    /**
     * Constructor.
     *
     * @param responseSerialiser the serialiser of the creation result and stream id
     */
    public Protocol19UpdateStreamAddTopicResponseSerialiser(UpdateStreamAddTopicResponseSerialiser responseSerialiser) {
        theResponseSerialiser = responseSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamAddTopicResponse value) throws IOException {
        theResponseSerialiser.write(out, value);
        EncodedDataCodec.writeBoolean(out, value.isRetainsValue());
        EncodedDataCodec.writeBoolean(out, value.isSupportsConflation());
    }

    @Override
    protected UpdateStreamAddTopicResponse readUnchecked(InputStream in) throws IOException {
        final UpdateStreamAddTopicResponse response = theResponseSerialiser.read(in);
        final boolean retainsValue = EncodedDataCodec.readBoolean(in);
        final boolean supportsConflation = EncodedDataCodec.readBoolean(in);
        return new UpdateStreamAddTopicResponse(
            response.getCreationResult(), response.getStreamId(), retainsValue, supportsConflation);
    }
}
