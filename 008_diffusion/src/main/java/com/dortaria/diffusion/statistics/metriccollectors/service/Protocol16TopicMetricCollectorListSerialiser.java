/*
 * Converts a TopicMetricCollectorList to and from a byte stream in the protocol 16 format, and the
 * CommandSerialiser annotation registers it under the spec name
 * protocol16-topic-metric-collectors. EncodedDataCodec handles the list in both directions, and
 * the injected Protocol16TopicMetricCollectorSerialiser handles each single topic collector.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser implementation for the {@link TopicMetricCollectorList},
 * using the protocol 16 format.
 *
 */

@Immutable
@CommandSerialiser(
    spec = "protocol16-topic-metric-collectors",
    valueType = TopicMetricCollectorList.class)
public final class Protocol16TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    /**
     * One element serialiser shared by write and readUnchecked, which keeps the two directions
     * symmetric.
     */
    private final Protocol16TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    /**
     * Constructor.
     */
    public Protocol16TopicMetricCollectorListSerialiser(
        final Protocol16TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        // value is dereferenced for its collectors, so a null value fails here with
        // NullPointerException.
        EncodedDataCodec.writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Reads the list with the same element serialiser that write used and wraps the returned
        // list directly in a new TopicMetricCollectorList.
        return new TopicMetricCollectorList(EncodedDataCodec.readList(in, topicMetricCollectorSerialiser));
    }

}
