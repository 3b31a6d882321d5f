/*
 * Reads and writes ScopedTopicSelections as a 32-bit scope count, followed by each scope string
 * paired with its TopicSelections. The TopicSelections are encoded by the supplied
 * TopicSelectionsSerialiser. readUnchecked must consume fields in the same order that write emits
 * them.
 */
package com.dortaria.diffusion.topics.selections;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link AbstractSerialiser} for {@link ScopedTopicSelections}.
 *
 */
@Immutable
public final class ScopedTopicSelectionsSerialiser
    extends AbstractSerialiser<ScopedTopicSelections> {

    private final TopicSelectionsSerialiser selectionsSerialiser;

    /**
     * Constructor. Accepts a {@link TopicSelectionsSerialiser} to use.
     *
     */
    public ScopedTopicSelectionsSerialiser(
        final TopicSelectionsSerialiser selectionsSerialiser) {
        this.selectionsSerialiser = selectionsSerialiser;
    }

    @Override
    protected ScopedTopicSelections readUnchecked(
        final InputStream in) throws IOException {
        final ScopedTopicSelections result = new ScopedTopicSelections();

        // The count says how many scope/selections pairs follow, and a count of zero yields an
        // empty instance.
        final int numberOfScopes = EncodedDataCodec.readInt32(in);
        for (int i = 0; i < numberOfScopes; ++i) {
            final String scope = EncodedDataCodec.readString(in);
            final TopicSelections selections = selectionsSerialiser.read(in);
            // The package-level put stores the decoded selections as they are, so a scope that
            // repeats replaces its earlier entry.
            result.put(scope, selections);
        }

        return result;
    }

    @Override
    public void write(
        final OutputStream out,
        final ScopedTopicSelections value) throws IOException {

        // The count is written before the pairs because the read loop depends on it.
        EncodedDataCodec.writeInt32(out, value.numberOfScopes());
        // The writing lambda throws IOException, which the procedure given to forEach cannot
        // declare. It is therefore passed through LambdaCheckedExceptionWorkarounds.rethrow and
        // adapted with ::accept.
        value.forEach(LambdaCheckedExceptionWorkarounds.<String, TopicSelections, IOException>rethrow((scope, selections) -> {
            EncodedDataCodec.writeString(out, scope);
            selectionsSerialiser.write(out, selections);
        })::accept);
    }
}
