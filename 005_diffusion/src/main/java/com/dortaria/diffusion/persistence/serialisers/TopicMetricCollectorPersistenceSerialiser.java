package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.persistence.file.FileVersion;
import com.dortaria.diffusion.statistics.metriccollectors.Protocol16TopicMetricCollectorSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.jcip.annotations.Immutable;

/**
 * This class deserialises topic metric collector records read during recovery and serialises topic metric collector
 * objects to be written to the log.
 *
 */
@Immutable
public final class TopicMetricCollectorPersistenceSerialiser
    implements PersistenceSerialiser<Metrics.TopicMetricCollector> {

    /** The serialiser used for storing topic metric collectors in the latest protocol version */
    private final Serialiser<Metrics.TopicMetricCollector> theSerialiser;

    /** The serialiser used for reading topic metric collectors from file versions before 5 */
    private final Serialiser<Metrics.TopicMetricCollector> protocol16Serialiser;

    /**
     * Constructor.
     *
     * @param serialisers A factory for obtaining {@link Serialiser} objects for use with this file implementation.
     */
    public TopicMetricCollectorPersistenceSerialiser(SerialisationContext serialisers) {
        // New records always use the latest serialiser. Protocol 16 is kept only so that upgrade
        // can read records from files before version 5.
        theSerialiser = serialisers.getInstance(TopicMetricCollectorSerialiser.class);
        protocol16Serialiser = serialisers.getInstance(Protocol16TopicMetricCollectorSerialiser.class);
    }

    @Override
    public SerialisedObject serialise(Metrics.TopicMetricCollector topicMetricCollector) {
        try {
            final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            theSerialiser.write(out, topicMetricCollector);
            // Collectors are keyed by name and stored with an empty creator.
            return new SerialisedObject(
                new SerialisedKey(SerialisedKey.Type.TOPIC_METRIC_COLLECTOR, topicMetricCollector.getName()),
                "",
                out.toIBytes());
        } catch (IOException ex) {
            // The interface's serialise declares no checked exceptions, so write failures are
            // rethrown unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public Metrics.TopicMetricCollector deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        try {
            // Only the latest format is read here, so records from older files must go through
            // upgrade first.
            return theSerialiser.read(serialised.getSerialisedForm().asInputStream());
        } catch (IOException ex) {
            throw new SerialisedObjectException("Error restoring topic metric collector from " + serialised, ex);
        }
    }

    @Override
    public SerialisedObject upgrade(SerialisedObject oldObject, FileVersion fromVersion) throws IOException {
        // Example: a record from a version 4 file is read with protocol 16 and reserialised in the
        // latest format. A record from version 5 or later is returned unchanged.
        if (fromVersion.isEarlierThan(FileVersion.VERSION_5)) {
            // Reserialise in latest format
            return serialise(protocol16Serialiser.read(oldObject.getSerialisedForm().asInputStream()));
        }
        return oldObject;
    }
}
