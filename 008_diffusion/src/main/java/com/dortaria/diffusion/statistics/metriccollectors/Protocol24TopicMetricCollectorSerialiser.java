/*
 * Encodes a topic metric collector in the protocol 24 layout: name, Prometheus export flag,
 * maximum groups, topic selector, topic-type grouping flag and path-prefix part count. Reading
 * consumes the same six fields in the same order and builds a TopicMetricCollectorImpl with
 * topic-view grouping set to false, because that field is not on the wire.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics.TopicMetricCollector;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandSerialiser} used to (de)serialise a topic metric
 * collector for protocol 24.
 * <p>
 * This format carries no grouping by topic view, so that is dropped on
 * write and read as false.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol24-topic-metric-collector",
    valueType = TopicMetricCollector.class)
public final class Protocol24TopicMetricCollectorSerialiser
    extends AbstractSerialiser<TopicMetricCollector> {

    @Override
    public void write(OutputStream out, TopicMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.exportsToPrometheus());
        // Maximum groups sits between the export flag and the selector, so this layout is not the
        // protocol 16 layout with fields appended at the end.
        EncodedDataCodec.writeInt32(out, value.maximumGroups());
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        EncodedDataCodec.writeBoolean(out, value.groupsByTopicType());
        // The path-prefix part count is the last field written. Nothing for topic-view grouping
        // follows it.
        EncodedDataCodec.writeInt32(out, value.groupByPathPrefixParts());
    }

    @Override
    protected TopicMetricCollector readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        final int maximumGroups = EncodedDataCodec.readInt32(in);
        final String topicSelector = EncodedDataCodec.readString(in);
        final boolean groupByTopicType = EncodedDataCodec.readBoolean(in);
        final int groupByPathPrefixParts = EncodedDataCodec.readInt32(in);
        // The final false fills in topic-view grouping. A collector written with that grouping set
        // to true reads back with it set to false.
        return new TopicMetricCollectorImpl(name, exportToPrometheus, maximumGroups, topicSelector,
            groupByTopicType, groupByPathPrefixParts, false);
    }
}
