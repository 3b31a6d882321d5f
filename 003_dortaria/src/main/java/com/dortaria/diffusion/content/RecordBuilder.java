/*
 * Accumulates record fields in order and hands the list to RecordImpl on `build`. The `add`
 * variants differ in how they handle null. A null array or collection adds nothing. Array elements
 * are added as they are, while collection elements are converted with `toString`, with null
 * becoming an empty string.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of {@link Record.Builder}.
 */
public final class RecordBuilder implements Record.Builder {

    private List<String> theFields = new ArrayList<>();

    /**
     * Construct.
     */
    public RecordBuilder() {
    }

    @Override
    public Record.Builder add(String... fields) {
        if (fields != null) {
            theFields.addAll(Arrays.asList(fields));
        }
        return this;
    }

    @Override
    public Record.Builder add(Collection<?> fields) {
        if (fields != null) {
            for (Object obj : fields) {
                if (obj != null) {
                    theFields.add(obj.toString());
                } else {
                    theFields.add("");
                }
            }
        }
        return this;
    }

    @Override
    public Record.Builder add(int index, String field) throws IndexOutOfBoundsException {
        // A null field is ignored without error. `set`, by contrast, rejects null.
        if (field != null) {
            theFields.add(index, field);
        }
        return this;
    }

    @Override
    public Record.Builder remove(int index) throws IndexOutOfBoundsException {
        theFields.remove(index);
        return this;
    }

    @Override
    public Record.Builder set(int index, String field) throws IllegalArgumentException, IndexOutOfBoundsException {
        if (field == null) {
            throw new IllegalArgumentException("Null field");
        }
        theFields.set(index, field);
        return this;
    }

    @Override
    public Record.Builder reset() {
        // Gives the builder a new list rather than clearing the old one, so a list already passed
        // to RecordImpl by an earlier `build` is left untouched.
        this.theFields = new ArrayList<>();
        return this;
    }

    @Override
    public Record build() {
        return new RecordImpl(theFields);
    }
}
