package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command serialiser for a {@code TopicSelectionRequest} that carries only the
 * topic selector; read requests use the default (empty) scope.
 *
 */
@CommandSerialiser(spec = "topic-selector", valueType = TopicSelectionRequest.class)
public final class TopicSelectionRequestSerialiser extends AbstractSerialiser<TopicSelectionRequest> {

    @Override
    public void write(OutputStream out, TopicSelectionRequest value) throws IOException {
        // The scope is not written, so any non-empty scope is lost in this form.
        EncodedDataCodec.writeString(out, value.getTopicSelector());
    }

    @Override
    protected TopicSelectionRequest readUnchecked(InputStream in) throws IOException {
        // Every read yields the empty default scope. A round trip therefore gives an equal request
        // only when the original scope was empty.
        return new TopicSelectionRequest(EncodedDataCodec.readString(in), "");
    }

}
