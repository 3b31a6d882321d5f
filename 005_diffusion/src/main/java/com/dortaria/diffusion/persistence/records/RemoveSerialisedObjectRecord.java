package com.dortaria.diffusion.persistence.records;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;

import net.jcip.annotations.Immutable;

/**
 * Record for removing an object from the file.
 */
@Immutable
public final class RemoveSerialisedObjectRecord implements SerialisedObjectRecord {

    private final SerialisedKey theKey;

    /**
     * Constructor.
     *
     * @param key the key of the object to be removed
     */
    public RemoveSerialisedObjectRecord(SerialisedKey key) {
        this.theKey = key;
    }

    @Override
    public Type getType() {
        return Type.REMOVE_SERIALISED_OBJECT;
    }

    /**
     * Returns the key of the object to be removed.
     *
     * @return the key of the object to be removed
     */
    public SerialisedKey getKey() {
        return theKey;
    }

    @Override
    public int hashCode() {
        return theKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        RemoveSerialisedObjectRecord other = (RemoveSerialisedObjectRecord) obj;
        return theKey.equals(other.theKey);
    }

    @Override
    public String toString() {
        return "RemoveSerialisedObjectRecord [" + "Key=" + theKey + ']';
    }
}
