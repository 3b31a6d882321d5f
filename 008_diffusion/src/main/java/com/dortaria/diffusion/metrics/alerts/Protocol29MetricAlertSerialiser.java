/*
 * Writes one alert as its name, then its specification, then its full principal, and reads the
 * same three fields back in that order into a new MetricAlertImpl. The principal codec is created
 * per instance and used for both directions.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for a metric alert.
 *
 */
@CommandSerialiser(
    spec = "protocol29-metric-alert",
    valueType = InternalMetricAlert.class
)
public final class Protocol29MetricAlertSerialiser
        extends AbstractSerialiser<InternalMetricAlert> {

    /**
     * The authenticated principal serialiser.
     */
    private final AuthenticatedPrincipalSerialiser authenticatedPrincipalSerialiser =
        new AuthenticatedPrincipalSerialiser();

    @Override
    public void write(OutputStream out, InternalMetricAlert value) throws IOException {
        // Field order is the wire contract: readUnchecked reads name, specification and principal
        // in exactly this sequence. Reordering either side alone misreads every later field.
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
        authenticatedPrincipalSerialiser.write(out, value.getAuthenticatedPrincipal());
    }

    @Override
    protected InternalMetricAlert readUnchecked(InputStream in) throws IOException {
        String name = EncodedDataCodec.readString(in);
        String specification = EncodedDataCodec.readString(in);
        AuthenticatedPrincipal authenticatedPrincipal = authenticatedPrincipalSerialiser.read(in);

        // Whatever implementation was written comes back as MetricAlertImpl, so a round trip keeps
        // the field values but not necessarily the concrete class.
        return new MetricAlertImpl(name, specification, authenticatedPrincipal);
    }
}
