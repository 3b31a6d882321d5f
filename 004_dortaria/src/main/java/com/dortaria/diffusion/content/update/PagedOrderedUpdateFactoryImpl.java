/*
 * Base for the ordered paged factories, which share one removeAll. It builds a REMOVE operation
 * carrying ContentImpl.EMPTY_CONTENT and wraps it through createUpdate with the subclass's request
 * type; the method is final so subclasses keep it.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.content.ContentImpl;

abstract class PagedOrderedUpdateFactoryImpl extends PagedUpdateFactoryImpl {

    PagedOrderedUpdateFactoryImpl(UpdateRequestType updateRequestType) {
        super(updateRequestType);
    }

    @Override
    public final Update removeAll() {
        return createUpdate(new PagedUpdateOrderedContentOperation(
            PagedUpdateOperation.OperationType.REMOVE, ContentImpl.EMPTY_CONTENT));
    }
}
