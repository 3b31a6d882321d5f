/*
 * Base for every paged factory shown. createUpdate is their single route from an operation to an
 * Update: it wraps the operation in a PagedUpdate tagged with the request type each subclass
 * passes to the constructor.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.PagedUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;

/**
 * Implementation of {@link PagedUpdateFactory}.
 * 
 */
abstract class PagedUpdateFactoryImpl extends UpdateFactoryImpl implements PagedUpdateFactory {

    PagedUpdateFactoryImpl(UpdateRequestType updateRequestType) {
        super(updateRequestType);
    }

    /**
     * @see Update
     */
    final Update createUpdate(PagedUpdateOperation operation) {
        return new PagedUpdate(getUpdateRequestType(), operation);
    }
}
