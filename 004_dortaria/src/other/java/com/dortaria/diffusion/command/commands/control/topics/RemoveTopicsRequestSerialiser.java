/*
 * Encodes a remove-topics request as a single string, the selector's expression, and rebuilds the
 * request on reading by parsing that string with the injected TopicSelectorParser. Only the
 * expression crosses the stream, so anything else a selector object holds is rebuilt by the parser
 * rather than copied.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * RemoveTopicsRequestSerialiser implement functionality for serialising and
 * de-serialising a REMOVE_TOPICS command.
 *
 * @see RemoveTopicsRequest
 *
 */
@Immutable
@CommandSerialiser(
    spec = "remove-topics-request",
    valueType = RemoveTopicsRequest.class
)
public final class RemoveTopicsRequestSerialiser
    extends AbstractSerialiser<RemoveTopicsRequest> {

    /** topic selector parser */
    private final TopicSelectorParser parser;


    /**
     * @param parser
     *            - to use when de-serialising topic selector strings
     */
    public RemoveTopicsRequestSerialiser(final TopicSelectorParser parser) {
        super(RemoveTopicsRequest.class);
        this.parser = parser;
    }


    @Override
    public void write(
        final OutputStream out,
        final RemoveTopicsRequest request)
        throws IOException {

        final InternalTopicSelector internal = request.getTopicSelector();

        // Only the expression is written, with no conversation ID or other fields; any change to
        // this layout must be matched in readUnchecked.
        EncodedDataCodec.writeString(out, internal.getExpression());

    }


    @Override
    protected RemoveTopicsRequest readUnchecked(
        final InputStream in)
        throws IOException {

        // The string read here goes straight to the parser, so its parsing rules decide which
        // selector the request gets, and any exception it raises propagates from this read.
        return new RemoveTopicsRequest(parser.parse(EncodedDataCodec
            .readString(in)));

    }

}
