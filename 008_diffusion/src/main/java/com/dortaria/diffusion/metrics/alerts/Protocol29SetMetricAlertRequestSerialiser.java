/*
 * Encodes a set request as two strings, name followed by specification, and decodes them in that
 * order into a new request; no principal travels with the request.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for the set metric alert request.
 *
 */
@CommandSerialiser(
    spec = "protocol29-set-metric-alert-request",
    valueType = SetMetricAlertRequest.class
)
public final class Protocol29SetMetricAlertRequestSerialiser
        extends AbstractSerialiser<SetMetricAlertRequest> {

    @Override
    public void write(
            OutputStream out,
            SetMetricAlertRequest value) throws IOException {

        // Write and read order must match. Since both fields are strings, swapping one side would
        // quietly exchange name and specification rather than fail.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }

    @Override
    protected SetMetricAlertRequest readUnchecked(InputStream in)
            throws IOException {

        String name = EncodedDataCodec.readString(in);
        String specification = EncodedDataCodec.readString(in);

        return new SetMetricAlertRequest(name, specification);
    }
}
