package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.persistence.file.FileVersion;
import com.dortaria.diffusion.servers.Protocol18RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol23RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.Protocol25RemoteServerDefinitionSerialiser;
import com.dortaria.diffusion.servers.RemoteServerDefinition;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.jcip.annotations.Immutable;

/**
 * This class deserialises remote server records read during recovery and
 * serialises remote server objects to be written to the log.
 *
 */
@Immutable
public final class RemoteServerPersistenceSerialiser implements PersistenceSerialiser<RemoteServerDefinition> {

    /** The serialiser used for storing remote servers */
    private final Serialiser<RemoteServerDefinition> theSerialiser;

    /** The serialiser used for reading data from file versions before 4 */
    private final Serialiser<RemoteServerDefinition> protocol18Serialiser;

    /** The serialiser used for reading data from file versions before 6 */
    private final Serialiser<RemoteServerDefinition> protocol23Serialiser;

    /**
     * Constructor.
     *
     * @param serialisers A factory for obtaining {@link Serialiser} objects for
     * use with this file implementation.
     */
    public RemoteServerPersistenceSerialiser(SerialisationContext serialisers) {
        // New records always use protocol 25. Protocols 18 and 23 are only used in upgrade, to
        // read records from older files.
        theSerialiser = serialisers.getInstance(Protocol25RemoteServerDefinitionSerialiser.class);
        protocol18Serialiser = serialisers.getInstance(Protocol18RemoteServerDefinitionSerialiser.class);
        protocol23Serialiser = serialisers.getInstance(Protocol23RemoteServerDefinitionSerialiser.class);
    }

    @Override
    public SerialisedObject serialise(RemoteServerDefinition remoteServer) {
        try {
            final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
            theSerialiser.write(out, remoteServer);
            // Records are keyed by the server name and stored with an empty creator.
            return new SerialisedObject(
                new SerialisedKey(SerialisedKey.Type.REMOTE_SERVER, remoteServer.getName()),
                "",
                out.toIBytes());
        } catch (IOException ex) {
            // The interface's serialise declares no checked exceptions, so write failures are
            // rethrown unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public RemoteServerDefinition deserialise(SerialisedObject serialised) throws SerialisedObjectException {
        try {
            // Only the latest format is read here, so records from older files must go through
            // upgrade first.
            return theSerialiser.read(serialised.getSerialisedForm().asInputStream());
        } catch (IOException ex) {
            throw new SerialisedObjectException("Error restoring remote server from " + serialised, ex);
        }
    }

    @Override
    public SerialisedObject upgrade(SerialisedObject oldObject, FileVersion fromVersion) throws IOException {
        // The checks run oldest first, because a version before 4 is also before 6. If they were
        // swapped, pre-4 data would be read with protocol 23. Examples: version 3 is read with
        // protocol 18, version 5 with protocol 23, and version 6 or later is returned as is.
        if (fromVersion.isEarlierThan(FileVersion.VERSION_4)) {
            // Reserialise in latest format
            return serialise(protocol18Serialiser.read(oldObject.getSerialisedForm().asInputStream()));
        }
        if (fromVersion.isEarlierThan(FileVersion.VERSION_6)) {
            // Reserialise in latest format
            return serialise(protocol23Serialiser.read(oldObject.getSerialisedForm().asInputStream()));
        }
        return oldObject;
    }
}
