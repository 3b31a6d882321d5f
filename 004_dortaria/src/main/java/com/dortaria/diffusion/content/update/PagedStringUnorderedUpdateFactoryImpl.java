/*
 * Builds unordered paged-string updates addressed by index, with the same control flow as the
 * record variant. Both add overloads pass to insert with index -1, insert accepts one or more
 * strings, update targets one index, and removal is inherited. Every result is wrapped by
 * createUpdate with type PAGED_STRING_UNORDERED.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.update.PagedStringUnorderedUpdateFactory;
import com.dortaria.diffusion.client.content.update.Update;
import com.dortaria.diffusion.content.ContentImpl;
import com.dortaria.diffusion.content.RecordContentBuilderImpl;

import java.util.Collection;

/**
 * @see PagedStringUnorderedUpdateFactory
 * 
 */
public final class PagedStringUnorderedUpdateFactoryImpl extends PagedUnorderedUpdateFactoryImpl implements
    PagedStringUnorderedUpdateFactory {

    public PagedStringUnorderedUpdateFactoryImpl() {
        super(UpdateRequestType.PAGED_STRING_UNORDERED);
    }

    @Override
    public Update add(String... lines) throws IllegalArgumentException {
        return insert(-1, lines);
    }

    @Override
    public Update add(Collection<String> lines) throws IllegalArgumentException {
        return insert(-1, lines);
    }

    @Override
    public Update insert(int index, String... lines) throws IllegalArgumentException {
        if (lines == null || lines.length == 0) {
            throw new IllegalArgumentException("Null or empty lines");
        }

        // The strings are packed as fields of one content via putFields, the shape that
        // PagedUpdateContentOperation.asStrings reads back. The index is not validated here.
        return createUpdate(new PagedUpdateUnorderedContentOperation(PagedUpdateOperation.OperationType.ADD, index,
            new RecordContentBuilderImpl().putFields(lines).build()));
    }

    @Override
    public Update insert(int index, Collection<String> lines) throws IllegalArgumentException {
        if (lines == null || lines.size() == 0) {
            throw new IllegalArgumentException("Null or empty lines");
        }

        return createUpdate(new PagedUpdateUnorderedContentOperation(PagedUpdateOperation.OperationType.ADD, index,
            new RecordContentBuilderImpl().putFields(lines).build()));
    }

    @Override
    public Update update(int index, String line) throws IndexOutOfBoundsException, IllegalArgumentException {
        // A negative index fails first, before the null check on the line.
        if (index < 0) {
            throw new IndexOutOfBoundsException("Illegal index");
        }

        if (line == null) {
            throw new IllegalArgumentException("Null line");
        }

        // Unlike insert, the single line is wrapped directly in ContentImpl rather than built as a
        // field, so content from insert and from update is built by different paths even for the
        // same string.
        return createUpdate(new PagedUpdateUnorderedContentOperation(PagedUpdateOperation.OperationType.UPDATE, index,
            new ContentImpl(line)));
    }
}
