/*
 * Builds ordered paged-record updates. Each of add, update and remove rejects a null record, turns
 * the single record into content through a new RecordContentBuilderImpl, and wraps it via
 * createUpdate in a PagedUpdateOrderedContentOperation of the matching type. The constructor fixes
 * the request type to PAGED_RECORD_ORDERED, and removeAll is inherited.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.update.PagedRecordOrderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.content.RecordContentBuilderImpl;

/**
 * @see PagedRecordOrderedUpdateFactory
 * 
 */
public final class PagedRecordOrderedUpdateFactoryImpl extends PagedOrderedUpdateFactoryImpl implements
    PagedRecordOrderedUpdateFactory {

    public PagedRecordOrderedUpdateFactoryImpl() {
        super(UpdateRequestType.PAGED_RECORD_ORDERED);
    }

    @Override
    public Update add(Record line) throws IllegalArgumentException {
        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        // A fresh builder per call means no content is shared between updates. The record goes in
        // through putRecords, which matches the asRecords reading in PagedUpdateContentOperation
        // rather than asStrings.
        return createUpdate(new PagedUpdateOrderedContentOperation(
            PagedUpdateOperation.OperationType.ADD, new RecordContentBuilderImpl().putRecords(line).build()));
    }

    @Override
    public Update update(Record line) throws IllegalArgumentException {
        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        return createUpdate(new PagedUpdateOrderedContentOperation(
            PagedUpdateOperation.OperationType.UPDATE, new RecordContentBuilderImpl().putRecords(line).build()));
    }

    @Override
    public Update remove(Record line) throws IllegalArgumentException {
        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        return createUpdate(new PagedUpdateOrderedContentOperation(
            PagedUpdateOperation.OperationType.REMOVE, new RecordContentBuilderImpl().putRecords(line).build()));
    }
}
