/*
 * Writes a TopicSelector as the expression of its internal form and reads it back by parsing that
 * expression. The same injected parser therefore serves both directions.
 */
package com.dortaria.diffusion.command.serialisers;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link TopicSelector}, written as its expression.
 *
 */
public class TopicSelectorSerialiser extends AbstractSerialiser<TopicSelector> {

    private final TopicSelectorParser parser;

    /**
     * Constructor.
     */
    public TopicSelectorSerialiser(TopicSelectorParser parser) {
        super(TopicSelector.class);
        this.parser = parser;
    }

    @Override
    public void write(OutputStream out, TopicSelector selector) throws IOException {
        // The selector is converted through the parser first, because getExpression is read from
        // the internal form and not from the public type.
        InternalTopicSelector internalTopicSelector = parser.asInternalSelector(selector);
        EncodedDataCodec.writeString(out, internalTopicSelector.getExpression());
    }

    @Override
    protected TopicSelector readUnchecked(InputStream in) throws IOException {
        // The string is handed directly to parse, so the result depends on the parser accepting
        // the expression that was written.
        return parser.parse(EncodedDataCodec.readString(in));
    }
}
