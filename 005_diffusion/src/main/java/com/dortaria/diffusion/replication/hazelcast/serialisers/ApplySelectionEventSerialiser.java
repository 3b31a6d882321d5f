/*
 * Carries an ApplySelectionEvent between nodes as three fields in a fixed order: the scope string,
 * the selector's expression string and one boolean for the selection type. Reading takes the
 * fields in the same order and rebuilds the selector with the parser supplied at construction. The
 * write and read methods must change together, because the format has no tags or version.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplySelectionEvent;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ApplySelectionEvent}.
 */
@Immutable
public final class ApplySelectionEventSerialiser
    extends AbstractSerialiser<ApplySelectionEvent> {

    /**
     * Used only on the reading side to turn the expression back into a selector.
     */
    private final ServerTopicSelectorParser topicSelectorParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser the parser to instantiate selectors with
     */
    public ApplySelectionEventSerialiser(
            ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    protected ApplySelectionEvent readUnchecked(
            InputStream in) throws IOException {
        // Field order must match write: scope first, then expression, then the flag.
        final String scope = EncodedDataCodec.readString(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        // The selector is rebuilt by this node's parser from the expression alone.
        final InternalTopicSelector selector =
                topicSelectorParser.parse(selectorExpression);
        // The flag is true for DESELECT and false for SELECT, so any type other than DESELECT
        // reads back as SELECT.
        final TopicSelection.Type type = EncodedDataCodec.readBoolean(in) ?
                TopicSelection.Type.DESELECT : TopicSelection.Type.SELECT;

        return new ApplySelectionEvent(scope, selector, type);
    }

    @Override
    public void write(
            OutputStream out,
            ApplySelectionEvent value) throws IOException {
        EncodedDataCodec.writeString(out, value.getScope());
        EncodedDataCodec.writeString(out, value.getSelector().getExpression());
        // Written as a boolean and not as the enum itself, which gives the mapping that
        // readUnchecked reverses.
        EncodedDataCodec.writeBoolean(
                out, value.getSelectionType() == TopicSelection.Type.DESELECT);
    }

}
