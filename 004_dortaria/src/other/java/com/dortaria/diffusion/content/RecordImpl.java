package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.metadata.MRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Concrete implementation of the {@link Record} interface, providing
 * read-only access to a sequence of String fields.
 * 
 */
@Immutable
public final class RecordImpl implements Record {

    /**
     * The list of field values.
     */
    private final List<String> theFields;

    /**
     * Constructor. Create a new record from the given list of fields. The
     * arguments are copied into a new list.
     * 
     * @param fields
     *            Fields in the new record.
     */
    public RecordImpl(
        final List<String> fields) {

        // The copy plus the unmodifiable wrapper keep the record immutable. Later changes to the
        // caller's list cannot reach it, and the list returned by fields() cannot be modified.
        this.theFields = Collections.unmodifiableList(new ArrayList<String>(
            fields));
    }

    /**
     * Constructor. Create a new record from the given array of fields. The
     * arguments are copied into a new list.
     * 
     * @param fields
     *            Fields in the new record.
     */
    public RecordImpl(
        final String... fields) {

        // Arrays.asList only wraps the array. The other constructor copies it, so changing the
        // array later does not affect the record.
        this(Arrays.asList(fields));
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<String> iterator() {
        return this.theFields.iterator();
    }

    /**
     * {@inheritDoc}
     */
    public String get(
        final int index) throws IndexOutOfBoundsException {

        return this.theFields.get(index);
    }

    /**
     * {@inheritDoc}
     */
    public List<String> fields() {
        // The list is unmodifiable, so it is handed out without a copy.
        return this.theFields;
    }

    /**
     * {@inheritDoc}
     */
    public int size() {
        return this.theFields.size();
    }

    /**
     * {@inheritDoc}
     */
    public StructuredReader newReader(
        final MRecord metadata
        ) throws IllegalArgumentException {
        return new RecordStructuredReader(this, metadata);
    }

    /**
     * {@inheritDoc}
     */
    public StructuredReader newReader(
        final MRecord metadata,
        final String emptyFieldValue
        ) throws IllegalArgumentException {
        return new RecordStructuredReader(this, metadata, emptyFieldValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(
        final Object obj) {

        // The exact class must match, so a record equals only another RecordImpl whose fields are
        // equal and in the same order.
        if ((obj != null)
            && (obj.getClass() == RecordImpl.class)) {

            final RecordImpl that = (RecordImpl) obj;

            return this.theFields.equals(that.theFields);
        }
        return false;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // This agrees with equals: equal field lists give equal hashes.
        return this.theFields.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return this.theFields.toString();
    }
}
