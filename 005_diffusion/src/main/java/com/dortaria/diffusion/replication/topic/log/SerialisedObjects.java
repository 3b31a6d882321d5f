/*
 * Holds an ordered list of serialised objects behind an unmodifiable wrapper, and takes its
 * equality, hash code and text from that list.
 */
package com.dortaria.diffusion.replication.topic.log;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A copy of the serialised objects held in a cluster partition's log.
 */
@Immutable
public final class SerialisedObjects {

    private final List<SerialisedObject> theObjects;

    /**
     * Constructor.
     *
     * @param objects the objects
     */
    public SerialisedObjects(List<SerialisedObject> objects) {
        // Because of the wrapper, a caller of getAll gets a list whose mutators throw
        // UnsupportedOperationException; a null argument fails here with NullPointerException.
        theObjects = Collections.unmodifiableList(objects);
    }

    /**
     * @return the objects
     */
    public List<SerialisedObject> getAll() {
        return theObjects;
    }

    @Override
    public int hashCode() {
        return theObjects.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // Equal only to another instance holding equal objects in the same order, which agrees
        // with the list-based hashCode.
        return theObjects.equals(((SerialisedObjects) obj).theObjects);
    }

    @Override
    public String toString() {
        return "SerialisedObjects " + theObjects;
    }
}
