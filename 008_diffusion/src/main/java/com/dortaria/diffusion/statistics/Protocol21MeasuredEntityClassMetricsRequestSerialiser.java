/*
 * Encodes a metrics class request as a class string followed by an optional server name, and
 * decodes the same layout back into a MeasuredEntityClassMetricsRequest, reading fields in the
 * order they are written.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MeasuredEntityClassMetricsRequest} from protocol 21:
 * the class name, then the server name, if any.
 */
@Immutable
public final class Protocol21MeasuredEntityClassMetricsRequestSerialiser
    extends AbstractSerialiser<MeasuredEntityClassMetricsRequest> {

    @Override
    public void write(OutputStream out, MeasuredEntityClassMetricsRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getMetricsClass());
        final String serverName = value.getServerName();
        // A boolean presence flag goes before the server name, so a null name is written as just
        // false and no string follows it.
        EncodedDataCodec.writeBoolean(out, serverName != null);
        if (serverName != null) {
            EncodedDataCodec.writeString(out, serverName);
        }
    }

    @Override
    protected MeasuredEntityClassMetricsRequest readUnchecked(InputStream in) throws IOException {
        final String metricsClass = EncodedDataCodec.readString(in);
        // Reads in the order write emits: class string, flag, then the name only when the flag is
        // true. A false flag yields a null server name.
        final String serverName = EncodedDataCodec.readBoolean(in) ? EncodedDataCodec.readString(in) : null;
        return new MeasuredEntityClassMetricsRequest(metricsClass, serverName);
    }
}
