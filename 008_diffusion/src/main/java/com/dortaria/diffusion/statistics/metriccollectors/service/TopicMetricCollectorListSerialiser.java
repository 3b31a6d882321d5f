/*
 * Converts a TopicMetricCollectorList to and from a byte stream, and the CommandSerialiser
 * annotation registers it under the spec name protocol25-topic-metric-collectors. EncodedDataCodec
 * handles the list, and the injected TopicMetricCollectorSerialiser handles each single collector.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser implementation for the {@link TopicMetricCollectorList}.
 *
 */

@Immutable
@CommandSerialiser(
    spec = "protocol25-topic-metric-collectors",
    valueType = TopicMetricCollectorList.class)
public final class TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    /**
     * Element serialiser used by both write and readUnchecked, so the two directions stay
     * symmetric.
     */
    private final TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    /**
     * Constructor.
     */
    public TopicMetricCollectorListSerialiser(
        final TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        // A null value fails with NullPointerException when getCollectors is called on it.
        EncodedDataCodec.writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Decodes with the same element serialiser that write used and wraps the returned list in
        // a new TopicMetricCollectorList without copying it.
        return new TopicMetricCollectorList(EncodedDataCodec.readList(in, topicMetricCollectorSerialiser));
    }

}
