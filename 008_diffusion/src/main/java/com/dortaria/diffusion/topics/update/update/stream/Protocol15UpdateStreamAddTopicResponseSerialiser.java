package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link UpdateStreamAddTopicResponse} before protocol 19: the creation result and
 * the stream id, as {@link UpdateStreamAddTopicResponseSerialiser} writes them.
 */
@Immutable
@CommandSerialiser(spec = "protocol15-update-stream-add-topic-response", valueType = UpdateStreamAddTopicResponse.class)
public final class Protocol15UpdateStreamAddTopicResponseSerialiser extends AbstractSerialiser<UpdateStreamAddTopicResponse> {

    private final UpdateStreamAddTopicResponseSerialiser theResponseSerialiser;

    /**
     * Constructor.
     *
     * @param responseSerialiser the serialiser of the creation result and stream id
     */
    public Protocol15UpdateStreamAddTopicResponseSerialiser(UpdateStreamAddTopicResponseSerialiser responseSerialiser) {
        theResponseSerialiser = responseSerialiser;
    }

    @Override
    public void write(OutputStream out, UpdateStreamAddTopicResponse value) throws IOException {
        theResponseSerialiser.write(out, value);
    }

    @Override
    protected UpdateStreamAddTopicResponse readUnchecked(InputStream in) throws IOException {
        return theResponseSerialiser.read(in);
    }
}
