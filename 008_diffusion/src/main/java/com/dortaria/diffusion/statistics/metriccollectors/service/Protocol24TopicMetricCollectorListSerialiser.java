/*
 * Converts a TopicMetricCollectorList to and from a byte stream in the protocol 24 format, and the
 * CommandSerialiser annotation registers it under the spec name
 * protocol24-topic-metric-collectors. Its structure matches the protocol 16 topic serialiser, and
 * only the injected element serialiser, Protocol24TopicMetricCollectorSerialiser, differs.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol24TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser implementation for the {@link TopicMetricCollectorList},
 * using the protocol 24 format.
 *
 */

@Immutable
@CommandSerialiser(
    spec = "protocol24-topic-metric-collectors",
    valueType = TopicMetricCollectorList.class)
public final class Protocol24TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    /**
     * Per-collector serialiser for the protocol 24 encoding; write and readUnchecked must both use
     * it for the bytes to round-trip.
     */
    private final Protocol24TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    /**
     * Constructor.
     */
    public Protocol24TopicMetricCollectorListSerialiser(
        final Protocol24TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        // Encodes the collectors in the order that getCollectors returns them; value must not be
        // null.
        EncodedDataCodec.writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Decodes a list written by write above, so the element order on the stream becomes the
        // list order.
        return new TopicMetricCollectorList(EncodedDataCodec.readList(in, topicMetricCollectorSerialiser));
    }

}
