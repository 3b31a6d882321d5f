/*
 * Builds unordered paged-record updates, where lines are addressed by index. Both add overloads
 * pass to the matching insert with index -1, insert packs one or more records into one content
 * with putRecords, and update replaces the record at a given index. Removal comes from
 * PagedUnorderedUpdateFactoryImpl, and every result is wrapped by createUpdate with type
 * PAGED_RECORD_UNORDERED.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.update.PagedRecordUnorderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.content.RecordContentBuilderImpl;

import java.util.Collection;

/**
 * @see PagedRecordUnorderedUpdateFactory
 * 
 */
public final class PagedRecordUnorderedUpdateFactoryImpl extends PagedUnorderedUpdateFactoryImpl implements
    PagedRecordUnorderedUpdateFactory {

    public PagedRecordUnorderedUpdateFactoryImpl() {
        super(UpdateRequestType.PAGED_RECORD_UNORDERED);
    }

    @Override
    public Update add(Record... lines) throws IllegalArgumentException {
        return insert(-1, lines);
    }

    @Override
    public Update add(Collection<Record> lines) throws IllegalArgumentException {
        return insert(-1, lines);
    }

    @Override
    public Update insert(int index, Record... lines) throws IllegalArgumentException {
        // Only the lines are validated; the index goes into the operation unchecked, so the -1
        // from add, or any other negative or large value, is stored as given. A null array and a
        // zero-length array both fail; for example, add() with no arguments throws.
        if (lines == null || lines.length == 0) {
            throw new IllegalArgumentException("Null or empty lines");
        }

        return createUpdate(new PagedUpdateUnorderedContentOperation(PagedUpdateOperation.OperationType.ADD, index,
            new RecordContentBuilderImpl().putRecords(lines).build()));
    }

    @Override
    public Update insert(int index, Collection<Record> lines) throws IllegalArgumentException {
        if (lines == null || lines.size() == 0) {
            throw new IllegalArgumentException("Null or empty lines");
        }

        return createUpdate(new PagedUpdateUnorderedContentOperation(PagedUpdateOperation.OperationType.ADD, index,
            new RecordContentBuilderImpl().putRecords(lines).build()));
    }

    @Override
    public Update update(int index, Record line) throws IndexOutOfBoundsException, IllegalArgumentException {
        // The index is checked before the line, so update(-1, null) throws
        // IndexOutOfBoundsException rather than IllegalArgumentException. Zero is the smallest
        // accepted index, and no upper bound is checked.
        if (index < 0) {
            throw new IndexOutOfBoundsException("Illegal index");
        }

        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        return createUpdate(new PagedUpdateUnorderedContentOperation(PagedUpdateOperation.OperationType.UPDATE, index,
            new RecordContentBuilderImpl().putRecords(line).build()));
    }
}
