package com.dortaria.diffusion.persistence.serialisers;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.persistence.file.FileVersion;

import java.io.IOException;

/**
 * Interface for classes capable of serializing and deserializing objects to and
 * from {@link SerialisedObject}s.
 *
 */
public interface PersistenceSerialiser<T> {

    /**
     * Serialise an object.
     *
     * @param object An object to serialise
     *
     * @return wrapper containing object
     */
    SerialisedObject serialise(T object);

    /**
     * Deserialise an object.
     *
     * @param serialised An object to deserialise
     *
     * @return deserialised object
     *
     * @throws SerialisedObjectException if there's an error during deserialisation
     */
    T deserialise(SerialisedObject serialised) throws SerialisedObjectException;

    /**
     * Upgrade a serialised object to the latest format if necessary.
     *
     * @param oldObject The serialised object
     * @param fromVersion The store file version to upgrade from
     *
     * @return The upgraded serialised object
     *
     * @throws IOException If there is a problem upgrading the object.
     */
    default SerialisedObject upgrade(SerialisedObject oldObject, FileVersion fromVersion) throws IOException {
        // By default the stored object is returned unchanged. Implementations override this when
        // older file versions stored a different encoding, and they must return bytes that
        // deserialise can read.
        return oldObject;
    }
}
