/*
 * Encodes a session metric collector as name, Prometheus flag, remove-with-no-matches flag,
 * session filter and group-by properties, and decodes it into a SessionMetricCollectorImpl. This
 * layout carries no group limit, so collectors read through it get Integer.MAX_VALUE as their
 * maximum groups.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics.SessionMetricCollector;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandSerialiser} used to (de)serialise a session metric
 * collector.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol16-session-metric-collector",
    valueType = SessionMetricCollector.class)
public final class Protocol16SessionMetricCollectorSerialiser
    extends AbstractSerialiser<SessionMetricCollector> {

    @Override
    public void write(OutputStream out, SessionMetricCollector value) throws IOException {
        // Fields go out in the order readUnchecked expects. maximumGroups is not written, so a
        // collector's own limit does not survive a write and read through this serialiser.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.exportsToPrometheus());
        EncodedDataCodec.writeBoolean(out, value.removesMetricsWithNoMatches());
        EncodedDataCodec.writeString(out, value.getSessionFilter());
        EncodedDataCodec.writeCollection(out, EncodedDataCodec::writeString, value.getGroupByProperties());
    }

    @SuppressWarnings("null")
    @Override
    protected SessionMetricCollector readUnchecked(InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        boolean removeMetricsWithNoMatches = EncodedDataCodec.readBoolean(in);
        String sessionFilter = EncodedDataCodec.readString(in);
        List<String> groupByProperties = EncodedDataCodec.readCollection(in,
            ArrayList::new, EncodedDataCodec::readString);
        // Integer.MAX_VALUE passes the base check that maximumGroups be at least 1. An empty name
        // read from the stream still makes the constructor throw IllegalArgumentException.
        return new SessionMetricCollectorImpl(name, exportToPrometheus, Integer.MAX_VALUE,
            removeMetricsWithNoMatches, sessionFilter, groupByProperties);
    }
}
