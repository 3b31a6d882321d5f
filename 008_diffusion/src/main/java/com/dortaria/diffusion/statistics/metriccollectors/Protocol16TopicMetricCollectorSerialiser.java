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
 * collector for protocols 16 to 23.
 * <p>
 * This older format carries no maximum number of groups, no grouping by
 * path prefix and no grouping by topic view, so those are dropped on write
 * and read as no limit, no prefix grouping and false.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol16-topic-metric-collector",
    valueType = TopicMetricCollector.class)
public final class Protocol16TopicMetricCollectorSerialiser
    extends AbstractSerialiser<TopicMetricCollector> {

    @Override
    public void write(OutputStream out, TopicMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.exportsToPrometheus());
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        EncodedDataCodec.writeBoolean(out, value.groupsByTopicType());
    }

    @Override
    protected TopicMetricCollector readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        final String topicSelector = EncodedDataCodec.readString(in);
        final boolean groupByTopicType = EncodedDataCodec.readBoolean(in);
        return new TopicMetricCollectorImpl(name, exportToPrometheus, Integer.MAX_VALUE, topicSelector,
            groupByTopicType, 0, false);
    }
}
