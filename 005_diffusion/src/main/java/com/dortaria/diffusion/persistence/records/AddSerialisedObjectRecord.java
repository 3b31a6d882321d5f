package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.command.commands.routing.SerialisedObject;

import net.jcip.annotations.Immutable;

/**
 * Record for add an object to the file.
 *
 *
 */
@Immutable
public final class AddSerialisedObjectRecord implements SerialisedObjectRecord {

    /**
     * Identity of the record is entirely that of the serialised object. A null object makes
     * hashCode and equals throw.
     */
    private final SerialisedObject theSerialisedObject;

    /**
     * Constructor.
     *
     * @param serialisedObject the object to be written
     */
    public AddSerialisedObjectRecord(SerialisedObject serialisedObject) {
        this.theSerialisedObject = serialisedObject;
    }

    @Override
    public Type getType() {
        return Type.ADD_SERIALISED_OBJECT;
    }

    /**
     * Returns the object to be written to the file.
     *
     * @return the object to be written
     */
    public SerialisedObject getSerialisedObject() {
        return theSerialisedObject;
    }

    @Override
    public int hashCode() {
        return theSerialisedObject.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match, so no subclass instance is ever equal.
        if (getClass() != obj.getClass()) return false;
        AddSerialisedObjectRecord other = (AddSerialisedObjectRecord) obj;
        return theSerialisedObject.equals(other.theSerialisedObject);
    }

    @Override
    public String toString() {
        return "AddSerialisedObjectRecord [" + "Serialised=" + theSerialisedObject + ']';
    }
}
