/*
 * Encodes a session metric collector as name, Prometheus flag, 32-bit group limit,
 * remove-with-no-matches flag, session filter and group-by properties, and decodes the same
 * sequence into a SessionMetricCollectorImpl. Unlike the protocol16 layout, it carries
 * maximumGroups, so the limit survives a round trip.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics.SessionMetricCollector;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandSerialiser} used to (de)serialise a session metric
 * collector.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "session-metric-collector",
    valueType = SessionMetricCollector.class)
public final class SessionMetricCollectorSerialiser
    extends AbstractSerialiser<SessionMetricCollector> {

    @Override
    public void write(OutputStream out, SessionMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.exportsToPrometheus());
        // The limit sits between the Prometheus flag and the remove flag. Moving it without moving
        // the matching read in readUnchecked would misread every later field.
        EncodedDataCodec.writeInt32(out, value.maximumGroups());
        EncodedDataCodec.writeBoolean(out, value.removesMetricsWithNoMatches());
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        EncodedDataCodec.writeCollection(out, EncodedDataCodec::writeString, value.getGroupByProperties());
    }

    @SuppressWarnings("null")
    @Override
    protected SessionMetricCollector readUnchecked(InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        int maximumGroups = EncodedDataCodec.readInt32(in);
        boolean removeMetricsWithNoMatches = EncodedDataCodec.readBoolean(in);
        String sessionFilter = EncodedDataCodec.readString(in);
        List<String> groupByProperties = EncodedDataCodec.readStrings(in);
        // The constructor rechecks the decoded values. A name of length zero, or a maximumGroups
        // below 1 such as 0, throws IllegalArgumentException instead of producing a collector.
        return new SessionMetricCollectorImpl(name, exportToPrometheus, maximumGroups, removeMetricsWithNoMatches,
            sessionFilter, groupByProperties);
    }
}
