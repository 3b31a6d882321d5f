/*
 * Collects records, each a list of string fields, and encodes them all into one byte array tagged
 * as RECORD topic content. putRecord and putRecords add whole records, and putFields extends the
 * last record, creating one if there are none. build writes byte 1 between records and byte 2
 * between fields, with each field's bytes in the chosen charset. reset, which the constructor also
 * runs, restores no records, NONE encoding and UTF-8.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.RecordContentBuilder;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class RecordContentBuilderImpl extends AbstractContentBuilder<RecordContentBuilder>
    implements RecordContentBuilder {

    // records.
    private List<List<String>> theRecords;

    // The charset.
    private Charset theCharset = CharsetUtils.UTF8;

    /**
     * Constructor.
     *
     */
    public RecordContentBuilderImpl() {
        // The constructor relies on reset to create the record list, so theRecords is never null.
        reset();
    }

    /**
     * @see com.dortaria.diffusion.client.content.RecordContentBuilder#charset(java.nio.charset.Charset)
     */
    @Override
    public void charset(Charset charset) throws IllegalArgumentException {
        if (charset == null) {
            throw new IllegalArgumentException("Null charset");
        }
        // The charset only affects how field text becomes bytes during build. reset sets it back
        // to UTF-8.
        theCharset = charset;
    }

    @Override
    public Content build() {
        // With no records, the result is the shared empty constant, which carries no RECORD type
        // tag and uses NONE encoding whatever encoding was set.
        if (theRecords.isEmpty()) {
            return ContentImpl.EMPTY_CONTENT;
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        build(bos);
        return new TypedContentImpl(bos.toByteArray(), getEncoding(), TopicType.RECORD);
    }

    @Override
    RecordContentBuilder thisBuilder() {
        return this;
    }


    private void build(final ByteArrayOutputStream bos) {

        // A single record with no fields is written as the lone byte 4. Without it, the output
        // would be no bytes, the same as the empty content above.
        if ((theRecords.size() == 1) && (theRecords.get(0).size() == 0)) {
            bos.write(4);
        } else {
            buildRecords(bos);
        }
    }

    private void buildRecords(final ByteArrayOutputStream bos) {
        // Write records.
        boolean recordDelimiter = false;
        // For example, records [a, b] and [c] under UTF-8 give the bytes a, 2, b, 1, c, with
        // delimiters placed only between items and never after the last one.
        for (final List<String> record : theRecords) {
            if (recordDelimiter) {
                bos.write(1);
            } else {
                recordDelimiter = true;
            }
            // Write fields.
            if ((record.size() == 1) && ("".equals(record.get(0)))) {
                // A record whose only field is empty is written as byte 5. Otherwise it would
                // write nothing, exactly like a record with no fields.
                bos.write(5);
            } else {
                boolean fieldDelimiter = false;
                for (final String field : record) {
                    if (fieldDelimiter) {
                        bos.write(2);
                    } else {
                        fieldDelimiter = true;
                    }
                    // Write field.
                    if (field != null) {
                        try {
                            // A null field writes no bytes, so it encodes the same as an empty
                            // string.
                            bos.write(field.getBytes(theCharset));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            throw new RuntimeException("BAOS failed", ex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecordContentBuilder reset() {
        // super.reset puts the encoding back to NONE before the records and the charset are reset
        // here.
        super.reset();
        theRecords = new ArrayList<List<String>>();
        theCharset = CharsetUtils.UTF8;
        return this;
    }

    @Override
    public RecordContentBuilder putRecord(final String... fields) {
        // The array is copied into a new list, so later changes to the caller's array do not
        // change the stored record. Null elements stay null and write no bytes at build time.
        theRecords.add(new ArrayList<String>(Arrays.asList(fields)));
        return this;
    }

    @Override
    public RecordContentBuilder putRecord(final Collection<?> fields) {
        List<String> record;
        if (fields != null) {
            record = new ArrayList<String>(fields.size());
            for (final Object field : fields) {
                if (field == null) {
                    record.add("");
                } else {
                    record.add(field.toString());
                }
            }
        } else {
            // A null collection still adds one record, an empty one, which counts toward the
            // record total.
            record = new ArrayList<String>();
        }
        theRecords.add(record);
        return this;
    }

    @Override
    public RecordContentBuilder putRecords(final Record... records) {
        if (records != null) {
            for (final Record record : records) {
                if (record != null) {
                    // The fields are copied into a new list, so putFields can later add to this
                    // record without touching the source record's collection.
                    theRecords.add(new ArrayList<String>(record.fields()));
                } else {
                    // A null record becomes an empty record, so the number of records added equals
                    // the array length.
                    theRecords.add(new ArrayList<String>());
                }
            }
        }
        return this;
    }

    @Override
    public RecordContentBuilder putRecords(final Collection<Record> records) {
        if (records != null) {
            for (final Record record : records) {
                if (record != null) {
                    theRecords.add(new ArrayList<String>(record.fields()));
                } else {
                    theRecords.add(new ArrayList<String>());
                }
            }
        }
        return this;
    }

    @Override
    public RecordContentBuilder putFields(final String... fields) {
        // Null or empty input does nothing, so an empty call never creates a record on its own.
        if ((fields != null) && (fields.length > 0)) {
            List<String> record;
            if (theRecords.isEmpty()) {
                record = new ArrayList<String>();
                theRecords.add(record);
            } else {
                // Fields go onto the last record. For example, putRecord("a") followed by
                // putFields("b") gives the single record [a, b].
                record = theRecords.get(theRecords.size() - 1);
            }
            // Null elements are kept as null, while the collection form below stores them as empty
            // strings. Both encode the same at build time.
            record.addAll(Arrays.asList(fields));
        }
        return this;
    }

    @Override
    public RecordContentBuilder putFields(final Collection<?> fields) {
        if ((fields != null) && (fields.size() > 0)) {
            List<String> record;
            if (theRecords.isEmpty()) {
                record = new ArrayList<String>();
                theRecords.add(record);
            } else {
                record = theRecords.get(theRecords.size() - 1);
            }
            // Each object is stored through toString, and null becomes an empty string, the same
            // as in putRecord for collections.
            for (final Object field : fields) {
                if (field == null) {
                    record.add("");
                } else {
                    record.add(field.toString());
                }
            }
        }
        return this;
    }

}
