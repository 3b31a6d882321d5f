/*
 * Abstract base for update factories that fixes at construction the UpdateRequestType a factory is
 * tied to and exposes it through a final getter subclasses cannot override.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.UpdateFactory;

/**
 * Abstract implementation of {@link UpdateFactory}
 */
abstract class UpdateFactoryImpl implements UpdateFactory {

    private final UpdateRequestType theUpdateRequestType;

    UpdateFactoryImpl(final UpdateRequestType updateRequestType) {
        theUpdateRequestType = updateRequestType;
    }

    public final UpdateRequestType getUpdateRequestType() {
        return theUpdateRequestType;
    }
}
