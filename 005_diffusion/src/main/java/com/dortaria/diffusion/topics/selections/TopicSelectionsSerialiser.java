/*
 * Converts TopicSelections to and from a stream as a list of pairs, each a selector expression
 * followed by a deselect flag, using the codec for strings and booleans. Writing flattens the
 * selections with toTopicSelectionList in selector order; reading parses each expression with the
 * injected parser and rebuilds through TopicSelections.create, which stores up to 64 flags in a
 * long and more in a bitset.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.client.topics.TopicSelection;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for {@link TopicSelections}. It is encoded as a list of selectors.
 * Deselects have the deselect flag as true, selects have it as false.
 */
public final class TopicSelectionsSerialiser extends AbstractSerialiser<TopicSelections> {

    private final ServerTopicSelectorParser topicSelectorParser;

    public TopicSelectionsSerialiser(ServerTopicSelectorParser topicSelectorParser) {
        this.topicSelectorParser = topicSelectorParser;
    }

    @Override
    protected TopicSelections readUnchecked(InputStream in) throws IOException {
        List<InternalTopicSelection> selections = readList(in, this::readSelection);
        // Built through create, so the result starts without memoized additions, and an empty list
        // yields a fresh instance rather than the shared EMPTY.
        return TopicSelections.create(selections);
    }

    @Override
    public void write(OutputStream out, TopicSelections value) throws IOException {
        List<InternalTopicSelection> selections = value.toTopicSelectionList();
        writeCollection(out, TopicSelectionsSerialiser::writeSelection, selections);
    }

    private InternalTopicSelection readSelection(InputStream in) throws IOException {
        InternalTopicSelector selector = topicSelectorParser.parse(EncodedDataCodec.readString(in));
        // The flag is true for a deselection, matching writeSelection.
        TopicSelection.Type type = EncodedDataCodec.readBoolean(in)
            ? TopicSelection.Type.DESELECT : TopicSelection.Type.SELECT;

        return new InternalTopicSelection(selector, type);
    }

    private static void writeSelection(OutputStream out, InternalTopicSelection selection) throws IOException {
        // Only the expression text is written, so a round trip gives equal selections only if
        // parsing it yields an equal selector.
        EncodedDataCodec.writeString(out, selection.getSelector().getExpression());
        EncodedDataCodec.writeBoolean(out, selection.getSelectionType() == TopicSelection.Type.DESELECT);
    }
}
