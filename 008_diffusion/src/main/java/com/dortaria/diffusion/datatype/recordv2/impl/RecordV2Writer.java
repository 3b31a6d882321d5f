package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Writer that can convert a {@link com.dortaria.diffusion.datatype.recordv2.RecordV2} to a byte array.
 */
@ThreadSafe
public final class RecordV2Writer {

    /**
     * Writes the record to a byte array.
     *
     * @param records the record to write
     */
    public byte[] toByteArray(List<List<String>> records) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            write(records, baos);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return baos.toByteArray();
    }

    /**
     * Writes the record to a stream.
     *
     * @param records the records to write
     * @param out the stream to write to
     * @throws IOException if the records can not be written to the stream
     */
    public void write(List<List<String>> records, OutputStream out) throws IOException {
        // An empty list writes no bytes at all, so no records and an empty stream are the same
        // output.
        if (records.isEmpty()) {
            return;
        }
        // A single record with no fields is written as the lone byte 0x04. Without it, that case
        // would also produce zero bytes and could not be told apart from no records.
        if (records.size() == 1 && records.get(0).isEmpty()) {
            out.write(0x04);
        }
        else {
            writeRecords(records, out);
        }
    }

    private void writeRecords(List<List<String>> records, OutputStream out) throws IOException {
        boolean recordDelimiter = false;
        for (List<String> record : records) {
            // 0x01 goes between records, never before the first or after the last. For example,
            // [[a],[b]] gives 'a' 0x01 'b'.
            if (recordDelimiter) {
                out.write(0x01);
            }
            else {
                recordDelimiter = true;
            }
            // A record holding one empty string is written as 0x05. Otherwise it would write no
            // bytes, the same as a record with no fields.
            if (record.size() == 1 && "".equals(record.get(0))) {
                out.write(0x05);
            }
            else {
                boolean fieldDelimiter = false;
                for (String field : record) {
                    // 0x02 goes only between fields. A null field writes no bytes, so it is
                    // written the same as "".
                    if (fieldDelimiter) {
                        out.write(0x02);
                    }
                    else {
                        fieldDelimiter = true;
                    }
                    if (field != null) {
                        out.write(CharsetUtils.stringToBytesUTF8(field));
                    }
                }
            }
        }
    }
}
