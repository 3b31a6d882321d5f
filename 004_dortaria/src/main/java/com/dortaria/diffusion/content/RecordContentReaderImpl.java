package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.Record;
import com.dortaria.diffusion.client.content.RecordContentReader;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of RecordContentReader.
 *
 */
public final class RecordContentReaderImpl implements RecordContentReader {

    /**
     * The byte representation of the content.
     */
    private final byte[] theBytes;

    /**
     * The Charset to use for decoding the byte data.
     */
    private Charset theCharset;

    /**
     * The list of parsed records.
     */
    private List<Record> theRecords;

    /**
     * The index of the current record.
     */
    private int theCurrentRecord;

    /**
     * The index of the current field within the current record.
     */
    private int theCurrentField;

    /**
     * Constructor. The bytes encoding the content are parsed into a set of
     * records.
     * 
     * @param content The content encoding the records to read.
     */
    public RecordContentReaderImpl(final Content content) {
        // The content is turned into bytes once here. Every later reset or charset change
        // re-parses these same bytes.
        this.theBytes = content.toBytes();
        this.theCharset = CharsetUtils.UTF8;
        // Parsing happens at once, so records are ready before the first read.
        reset();
    }

    /**
     * {@inheritDoc}
     */
    public void charset(
        final Charset charset) throws IllegalArgumentException {

        if (charset == null) {
            throw new IllegalArgumentException("Null charset");
        }

        this.theCharset = charset;
        // A charset change re-parses from the start, so the current read position is lost.
        reset();
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        // Records are rebuilt from scratch, and both cursors go back to the first field of the
        // first record.
        this.theRecords = new ArrayList<Record>();
        this.theCurrentRecord = 0;
        this.theCurrentField = 0;

        // Empty content yields no records. Content of exactly the single byte 4 yields one record
        // with no fields.
        if (this.theBytes.length == 0) {
            return;
        } else if (this.theBytes.length == 1 && this.theBytes[0] == 4) {
            this.theRecords.add(new RecordImpl());
            return;
        }

        // Byte 1 closes a record and byte 2 closes a field. All other bytes are field data,
        // decoded with the current charset. Example: bytes a,2,b,1,c give records [a, b] and [c].
        final List<String> fields = new ArrayList<String>();
        int pos = 0;
        for (int i = 0; i < this.theBytes.length; i++) {
            if (this.theBytes[i] == 1) {
                processRecordDelimiter(pos, i, fields);
                // pos always points just past the last delimiter seen.
                pos = i + 1;
            } else if (this.theBytes[i] == 2) {
                addField(pos, i, fields);
                pos = i + 1;
            }
        }

        // Data after the last delimiter still forms a final field and record.
        processEnd(pos, this.theBytes.length, fields);
    }

    /**
     * Process a record delimiter at the given position.
     * 
     * @param aStartPos
     *            The start of the valid field data (i.e. either the position
     *            of the last field delimiter or 0)
     * @param aEndPos
     *            The position of the record delimiter
     * @param aFields
     *            The list of fields in the current record.
     */
    private void processRecordDelimiter(
        final int aStartPos,
        final int aEndPos,
        final List<String> aFields) {

        boolean recordWritten = false;
        // When a record delimiter directly follows a field delimiter, the record ends with an
        // empty field, so a,2,1 gives [a, ""]. A record delimiter with nothing before it gives a
        // record with no fields.
        if (aStartPos < aEndPos) {
            recordWritten = addField(aStartPos, aEndPos, aFields);
        } else if (aStartPos > 0
            && this.theBytes[aStartPos - 1] == 2) {

            aFields.add("");
        }

        // addField has already stored the record when it met the lone byte-5 marker, so this
        // avoids storing it twice.
        if (!recordWritten) {
            this.theRecords.add(new RecordImpl(aFields));
        }
        // The list is reused for the next record. RecordImpl copies it, so clearing it here does
        // not alter stored records.
        aFields.clear();
    }

    /**
     * Process the end of the data.
     * 
     * @param aStartPos
     *            The start of the valid field data (i.e. either the position
     *            of the last field delimiter or 0)
     * @param aEndPos
     *            The position of the end of the data.
     * @param aFields
     *            The list of fields in the current record.
     */
    private void processEnd(
        final int aStartPos,
        final int aEndPos,
        final List<String> aFields) {

        if (aEndPos > aStartPos) {
            addField(aStartPos, aEndPos, aFields);
        } else {
            // aEndPos is the data length here, which reset ensures is at least one, so this index
            // is in range.
            final byte endByte = theBytes[aEndPos - 1];
            // A trailing record delimiter adds one more record with no fields, so a,1 gives [a]
            // and [].
            if (endByte == 1) {
                this.theRecords.add(new RecordImpl());
            } else if (endByte == 2) {
                aFields.add("");
            }
        }
        // After a byte-5 marker, addField has already stored the record and left the list empty,
        // so nothing is added here.
        if (aFields.size() > 0) {
            this.theRecords.add(new RecordImpl(aFields));
        }
    }

    /**
     * Add a field to the list of fields in the current record.
     * 
     * @param aStart
     *            The start position of the data.
     * @param aEndPos
     *            The position of the last field delimiter or the end of the
     *            data.
     * @param aFields
     *            The list of fields in the current record.
     * @return true if a record delimited by a null field was detected,
     *         otherwise false.
     */
    private boolean addField(final int aStart,
                             final int aEndPos,
                             final List<String> aFields) {
        final int len = aEndPos - aStart;
        // A lone byte 5 as the first field of a record becomes a record holding one empty string.
        // It is stored at once and is not added to aFields.
        if (aFields.size() == 0
            && len == 1
            && theBytes[aStart] == 5) {
            this.theRecords.add(new RecordImpl(""));
            return true;
        } else {
            aFields.add(new String(this.theBytes, aStart, len, this.theCharset));
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Record nextRecord() {
        final Record record;
        if (this.theCurrentRecord < this.theRecords.size()) {
            record = this.theRecords.get(this.theCurrentRecord);
            // The field cursor is reset here, so nextField then starts at the first field of the
            // record after the one returned.
            this.theCurrentField = 0;
            this.theCurrentRecord++;
        } else {
            // Past the last record this returns null rather than throwing.
            record = null;
        }
        return record;
    }

    /**
     * {@inheritDoc}
     */
    public String nextField() {
        while (this.theCurrentRecord < this.theRecords.size()) {
            final Record record = this.theRecords.get(this.theCurrentRecord);

            if (this.theCurrentField < record.size()) {
                final String field = record.get(this.theCurrentField);
                this.theCurrentField++;
                // Reading a record's last field moves to the next record at once, so the cursors
                // never rest at the end of a record.
                if (this.theCurrentField >= record.size()) {
                    this.theCurrentRecord++;
                    this.theCurrentField = 0;
                }
                return field;
            }
            // Records with no fields are skipped.
            this.theCurrentRecord++;
            this.theCurrentField = 0;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMoreFields() {

        // Quick check: Do we have another field in the current record?
        if (this.theCurrentRecord < this.theRecords.size()) {
            if (this.theCurrentField < this.theRecords.get(this.theCurrentRecord).size()) {
                return true;
            }
        }

        // Now look for a later record with at least one field (i.e. ignore
        // empty records)
        for (int i = this.theCurrentRecord + 1; i < this.theRecords.size(); i++) {
            // Only records holding at least one field count.
            if (this.theRecords.get(i).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMoreRecords() {
        return (this.theCurrentRecord < this.theRecords.size());
    }
}
