package com.dortaria.diffusion.persistence.file.logging;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import org.picocontainer.Startable;

import java.util.List;
import java.util.function.Consumer;

/**
 * Stores serialised objects.
 *
 *
 * @param <T> the type
 */
public interface SerialisedObjectFileStore<T> extends Startable {

    /**
     * Add a new object.
     *
     * @param object the object
     */
    void add(T object);

    /**
     * Remove an object.
     *
     * @param id the id
     */
    void remove(String id);

    /**
     * Restore the objects, passing each to the consumer.
     *
     * @param consumer receives the objects
     */
    void restore(Consumer<T> consumer);

    /**
     * Get a snapshot of all the objects.
     *
     * @return a list of the stored objects
     */
    List<SerialisedObject> getObjectsSnapshot();
}
