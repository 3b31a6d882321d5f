/*
 * Converts a SessionMetricCollectorList to and from a byte stream, and the CommandSerialiser
 * annotation registers it under the spec name session-metric-collectors. It has the same shape as
 * the protocol 16 session serialiser, except that each collector goes through the injected
 * SessionMetricCollectorSerialiser in place of the protocol 16 one.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser implementation for the {@link SessionMetricCollectorList}.
 *
 */

@Immutable
@CommandSerialiser(
    spec = "session-metric-collectors",
    valueType = SessionMetricCollectorList.class)
public final class SessionMetricCollectorListSerialiser extends AbstractSerialiser<SessionMetricCollectorList> {

    /**
     * Shared by write and readUnchecked; swapping it for another element serialiser changes the
     * wire format in both directions at once.
     */
    private final SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser;

    /**
     * Constructor.
     */
    public SessionMetricCollectorListSerialiser(
        final SessionMetricCollectorSerialiser sessionMetricCollectorSerialiser) {
        this.sessionMetricCollectorSerialiser = sessionMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionMetricCollectorList value) throws IOException {
        // getCollectors is called on value, so value must be non-null.
        EncodedDataCodec.writeCollection(out, sessionMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected SessionMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Must read back exactly the layout that write produced, using the same element
        // serialiser.
        return new SessionMetricCollectorList(EncodedDataCodec.readList(in, sessionMetricCollectorSerialiser));
    }

}
