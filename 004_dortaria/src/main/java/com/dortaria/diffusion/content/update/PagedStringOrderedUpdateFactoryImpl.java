/*
 * Builds ordered paged-string updates. Both add and remove reject a null line, wrap the string
 * directly in a new ContentImpl without a record builder, and pass it to createUpdate inside a
 * PagedUpdateOrderedContentOperation typed PAGED_STRING_ORDERED. Unlike the record variant there
 * is no update method, and the inherited removeAll sends empty content.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.PagedStringOrderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.content.ContentImpl;

/**
 * @see PagedStringOrderedUpdateFactory
 * 
 */
public final class PagedStringOrderedUpdateFactoryImpl extends PagedOrderedUpdateFactoryImpl implements
    PagedStringOrderedUpdateFactory {

    public PagedStringOrderedUpdateFactoryImpl() {
        super(UpdateRequestType.PAGED_STRING_ORDERED);
    }

    @Override
    public Update add(String line) throws IllegalArgumentException {
        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        return createUpdate(new PagedUpdateOrderedContentOperation(
            PagedUpdateOperation.OperationType.ADD, new ContentImpl(line)));
    }

    @Override
    public Update remove(String line) throws IllegalArgumentException {
        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        return createUpdate(new PagedUpdateOrderedContentOperation(
            PagedUpdateOperation.OperationType.REMOVE, new ContentImpl(line)));
    }
}
