/*
 * Collects record fields as strings in a list and builds a RecordImpl from that list. Null input
 * is made harmless: a null array or collection adds nothing, and null elements or fields become
 * empty strings. As a result, the list never holds null.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class RecordBuilder implements Record.Builder {

    // The fields.
    private List<String> theFields = new ArrayList<String>();

    @Override
    public Record.Builder add(String... fields) {
        if (fields != null) {
            // Passes the array on to the collection form, so both forms follow the same
            // null-element rule.
            add(Arrays.asList(fields));
        }
        return this;
    }

    @Override
    public Record.Builder add(Collection<?> fields) {
        if (fields != null) {
            // Any object is accepted and stored through toString. For example, the Integer 7 is
            // stored as "7".
            for (final Object obj : fields) {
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
        if (field != null) {
            // The index follows ArrayList.add rules: any value from 0 to size inclusive is
            // allowed, and anything else throws IndexOutOfBoundsException.
            theFields.add(index, field);
        } else {
            theFields.add(index, "");
        }
        return this;
    }

    @Override
    public Record.Builder remove(int index) throws IndexOutOfBoundsException {
        // Fields after the removed index move down by one. The index must be from 0 to size minus
        // 1.
        theFields.remove(index);
        return this;
    }

    @Override
    public Record.Builder set(int index, String field) throws IndexOutOfBoundsException {
        // The index must already exist, from 0 to size minus 1. set never makes the record longer.
        if (field != null) {
            theFields.set(index, field);
        } else {
            theFields.set(index, "");
        }
        return this;
    }

    @Override
    public Record.Builder reset() {
        // Puts a new empty list in place of the old one, so the next build starts from no fields.
        theFields = new ArrayList<String>();
        return this;
    }

    @Override
    public Record build() {
        return new RecordImpl(theFields);
    }

}
