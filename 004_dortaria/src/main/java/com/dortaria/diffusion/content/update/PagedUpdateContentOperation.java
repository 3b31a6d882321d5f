/*
 * Base for paged operations that carry content; the factories shown pass EMPTY_CONTENT, a new
 * ContentImpl or a builder result. Each of asRecords and asStrings opens a new
 * RecordContentReaderImpl over the stored content and drains it into a fresh ArrayList. They can
 * therefore be called repeatedly and independently, and callers may modify the returned list.
 * Equality and hashing add the content to the superclass result.
 */
package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.content.RecordContentReaderImpl;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An ordered or unordered content change to a paged update ({@link Update}).
 * 
 * @see PagedUpdate
 * @see Update
 * 
 */
@Immutable
public abstract class PagedUpdateContentOperation extends PagedUpdateOperation {

    private final Content theContent;

    public PagedUpdateContentOperation(OperationType type, Content content) {
        super(type);

        // Content is stored as given without a null check, and hashCode and equals dereference it.
        theContent = content;
    }

    public final Content getContent() {
        return theContent;
    }

    public List<Record> asRecords() {
        RecordContentReaderImpl reader = new RecordContentReaderImpl(theContent);

        List<Record> records = new ArrayList<Record>();

        while (reader.hasMoreRecords()) {
            records.add(reader.nextRecord());
        }

        return records;
    }

    public List<String> asStrings() {
        RecordContentReaderImpl reader = new RecordContentReaderImpl(theContent);

        List<String> fields = new ArrayList<String>();

        // Reads the content as a flat run of fields, the form putFields produces for unordered
        // string inserts.
        while (reader.hasMoreFields()) {
            fields.add(reader.nextField());
        }

        return fields;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + theContent.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        PagedUpdateContentOperation other = (PagedUpdateContentOperation) obj;

        return theContent.equals(other.theContent);
    }
}
