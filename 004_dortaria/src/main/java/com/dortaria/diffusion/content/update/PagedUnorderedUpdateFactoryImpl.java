/*
 * Supplies the index-based removal shared by unordered paged factories. Both removeAll and single
 * remove funnel into remove(index, number), which wraps an unvalidated
 * PagedUpdateUnorderedRemoveOperation via createUpdate.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.PagedUnorderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;

/**
 * Implementation of {@link PagedUnorderedUpdateFactory}.
 * 
 * @see Update
 */
abstract class PagedUnorderedUpdateFactoryImpl extends PagedUpdateFactoryImpl implements
    PagedUnorderedUpdateFactory {

    PagedUnorderedUpdateFactoryImpl(UpdateRequestType updateRequestType) {
        super(updateRequestType);
    }

    @Override
    public final Update removeAll() {
        // Remove-all is expressed as index 0 with number -1, so it stores the same values as a
        // direct remove(0, -1) call.
        return remove(0, -1);
    }

    @Override
    public final Update remove(int index) {
        return remove(index, 1);
    }

    @Override
    public final Update remove(int index, int number) {
        return createUpdate(new PagedUpdateUnorderedRemoveOperation(index, number));
    }
}
