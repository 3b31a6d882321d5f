package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * An object held in its serialised form, with the key that identifies it and
 * the encoded principal that created it.
 */
@Immutable
public final class SerialisedObject {

    private final SerialisedKey theKey;
    private final String theCreator;
    private final IBytes theSerialisedForm;

    /**
     * Constructor.
     *
     * @param key the key
     * @param creator the encoded creator, empty if none
     * @param serialisedForm the serialised form of the object
     */
    public SerialisedObject(SerialisedKey key, String creator, IBytes serialisedForm) {
        theKey = key;
        theCreator = creator;
        theSerialisedForm = serialisedForm;
    }

    public SerialisedKey getKey() {
        return theKey;
    }

    public SerialisedKey.Type getType() {
        return theKey.getType();
    }

    public String getName() {
        return theKey.getName();
    }

    public String getCreator() {
        return theCreator;
    }

    public IBytes getSerialisedForm() {
        return theSerialisedForm;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = theKey.hashCode();
        result = prime * result + theCreator.hashCode();
        result = prime * result + theSerialisedForm.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (getClass() != obj.getClass()) return false;
        SerialisedObject other = (SerialisedObject) obj;
        return theKey.equals(other.theKey) &&
               theCreator.equals(other.theCreator) &&
               theSerialisedForm.equals(other.theSerialisedForm);
    }

    @Override
    public String toString() {
        return theKey + " [Creator=" + theCreator + ", Length=" + theSerialisedForm.length() + "]";
    }
}
