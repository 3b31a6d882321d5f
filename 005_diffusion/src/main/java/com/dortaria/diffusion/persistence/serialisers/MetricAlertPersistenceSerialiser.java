/*
 * Converts metric alerts to and from the keyed byte wrapper used by persistence, with one
 * serialiser from the serialisation context doing the byte format in both directions. Writing puts
 * the alert's bytes into a per-thread stream and wraps them with a key made from the alert name,
 * plus the alert principal as creator. Reading decodes those bytes with the same serialiser. No
 * upgrade is overridden, so the interface default returns stored alerts unchanged.
 */
package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.metrics.alerts.InternalMetricAlert;
import com.dortaria.diffusion.metrics.alerts.Protocol29MetricAlertSerialiser;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * This class deserialises metric alert records read during recovery and
 * serialises metric alert objects to be written to the log.
 *
 */
public final class MetricAlertPersistenceSerialiser implements PersistenceSerialiser<InternalMetricAlert> {

    /** The serialiser */
    private final Serialiser<InternalMetricAlert> serialiser;

    /**
     * Constructor.
     *
     * @param serialisers A factory for obtaining {@link Serialiser} objects for
     * use with this file implementation.
     */
    public MetricAlertPersistenceSerialiser(SerialisationContext serialisers) {
        // One instance serves both serialise and deserialise, so records written here are read
        // back in the same format.
        serialiser = serialisers.getInstance(Protocol29MetricAlertSerialiser.class);
    }

    @Override
    public SerialisedObject serialise(InternalMetricAlert alert) {
        try {
            // The stream comes from a per-thread factory, and its contents are turned into IBytes
            // before this call returns.
            final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            serialiser.write(out, alert);
            // The record is keyed by type METRIC_ALERT and the alert name, so two alerts with the
            // same name get the same key.
            return new SerialisedObject(
                new SerialisedKey(SerialisedKey.Type.METRIC_ALERT, alert.getName()),
                alert.getPrincipal(),
                out.toIBytes());
        } catch (IOException e) {
            // serialise declares no checked exception, so a write failure escapes as unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InternalMetricAlert deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        try {
            return serialiser.read(serialised.getSerialisedForm().asInputStream());
        } catch (IOException e) {
            // The wrapper is put in the message so the failing record can be identified during
            // recovery.
            throw new SerialisedObjectException("Error restoring metric alert from " + serialised, e);
        }
    }
}
