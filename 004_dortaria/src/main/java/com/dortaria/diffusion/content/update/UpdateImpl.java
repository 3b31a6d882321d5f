package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.Update;

import net.jcip.annotations.Immutable;

/**
 * Common part of {@link Update} implementations: the type of update request.
 */
@Immutable
public abstract class UpdateImpl implements Update {

    private final UpdateRequestType theUpdateRequestType;

    /**
     * Constructor.
     *
     * @param updateRequestType the type of update request
     */
    protected UpdateImpl(UpdateRequestType updateRequestType) {
        theUpdateRequestType = updateRequestType;
    }

    /**
     * @return the type of update request
     */
    public final UpdateRequestType getUpdateRequestType() {
        return theUpdateRequestType;
    }

    @Override
    public int hashCode() {
        return theUpdateRequestType.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return theUpdateRequestType == ((UpdateImpl) obj).theUpdateRequestType;
    }
}
