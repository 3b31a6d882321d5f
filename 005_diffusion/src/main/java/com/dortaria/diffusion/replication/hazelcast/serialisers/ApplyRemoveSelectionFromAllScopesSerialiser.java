/*
 * Carries an ApplyRemoveSelectionFromAllScopes between nodes as the text of its topic selector
 * alone. Writing stores the selector's expression string. Reading parses that string back into a
 * selector with the parser supplied at construction, so the receiving node rebuilds its own
 * selector object instead of receiving one.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplyRemoveSelectionFromAllScopes;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ApplyRemoveSelectionFromAllScopes}.
 */
@Immutable
public final class ApplyRemoveSelectionFromAllScopesSerialiser
    extends AbstractSerialiser<ApplyRemoveSelectionFromAllScopes> {

    /**
     * Turns the received expression back into an InternalTopicSelector on the reading side.
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser the parser to instantiate selectors with
     */
    public ApplyRemoveSelectionFromAllScopesSerialiser(
            ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    protected ApplyRemoveSelectionFromAllScopes readUnchecked(
            InputStream in) throws IOException {
        // The stream holds nothing but this one encoded string.
        final String selectorExpression = EncodedDataCodec.readString(in);
        // Parsing happens during deserialisation, so an expression this parser rejects makes the
        // read fail.
        final InternalTopicSelector selector =
                topicSelectorParser.parse(selectorExpression);

        return new ApplyRemoveSelectionFromAllScopes(selector);
    }

    @Override
    public void write(
            OutputStream out,
            ApplyRemoveSelectionFromAllScopes value) throws IOException {
        // Only the expression is written; the selector is rebuilt from it by readUnchecked.
        EncodedDataCodec.writeString(out, value.getSelector().getExpression());
    }

}
