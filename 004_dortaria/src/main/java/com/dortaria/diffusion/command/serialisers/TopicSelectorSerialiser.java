/*
 * Writes a topic selector as its expression string and reads it back by passing the decoded string
 * to the TopicSelectorParser given at construction. Only the expression crosses the wire, and each
 * read rebuilds the selector.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandSerialiser(
    spec = "topic-selector",
    valueType = InternalTopicSelector.class)
public class TopicSelectorSerialiser extends AbstractSerialiser<InternalTopicSelector> {

    private final TopicSelectorParser parser;

    /**
     * Constructor.
     * @param parser  topic selector parser
     */
    public TopicSelectorSerialiser(TopicSelectorParser parser) {
        super(InternalTopicSelector.class);
        this.parser = parser;
    }

    @Override
    public void write(OutputStream out, InternalTopicSelector value) throws IOException {
        final String expression = value.getExpression();
        EncodedDataCodec.writeString(out, expression);
    }

    @Override
    protected InternalTopicSelector readUnchecked(InputStream in) throws IOException {
        // The cast assumes the parser returns an InternalTopicSelector for every expression. If it
        // returns another selector type, this throws ClassCastException instead of yielding a
        // value.
        return (InternalTopicSelector) parser.parse(EncodedDataCodec.readString(in));
    }

}
