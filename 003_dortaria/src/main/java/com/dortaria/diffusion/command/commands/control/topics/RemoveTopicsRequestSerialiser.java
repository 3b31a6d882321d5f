/*
 * Converts a topic-removal request to and from a stream, carrying only the selector's expression
 * as an encoded string; reading rebuilds the selector by passing that string to the parser given
 * at construction.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for RemoveTopicsRequest instances.
 *
 */
public final class RemoveTopicsRequestSerialiser
extends AbstractSerialiser<RemoveTopicsRequest> {

    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param parser TopicSelectorParser
     *
     */
    public RemoveTopicsRequestSerialiser(TopicSelectorParser parser) {
        super(RemoveTopicsRequest.class);
        this.parser = parser;
    }

    @Override
    public void write(OutputStream out, RemoveTopicsRequest request) throws IOException {
        // Only the expression is written, so any selector state beyond that string is not sent.
        EncodedDataCodec.writeString(out, request.getTopicSelector().getExpression());
    }

    @Override
    protected RemoveTopicsRequest readUnchecked(InputStream in) throws IOException {
        // Parsing happens on the reading side, so the request read back holds a freshly parsed
        // selector rather than the instance that was written.
        return new RemoveTopicsRequest(parser.parse(EncodedDataCodec.readString(in)));
    }

}
