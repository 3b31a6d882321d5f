/*
 * Checks that a usage file has the layout UsageFileWriterImpl writes: a JSON header with the
 * expected FILE_VERSION, record lines, and a JSON footer whose count and CRC32 match those record
 * lines. validate returns false for a file with no lines or with only a header. It throws
 * IOException when the header or footer fails to parse or does not match, and recovery uses these
 * two outcomes to either delete the file or archive it as invalid.
 */
package com.dortaria.diffusion.usage.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

/**
 * Validates a file looks like a usage file.
 */
final class UsageFileValidator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UsageFileValidator() {

    }

    /**
     * Validate the usage file.
     *
     * @param path the file path
     * @return <code>true</code> if valid, <code>false</code> otherwise
     * @throws IOException if the file is invalid
     */
    static boolean validate(Path path) throws IOException {
        final CRC32 checksum = new CRC32();
        int count = 0;
        String prev = null;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            if (line == null) {
                return false;
            }
            // A header that fails to parse or has another version throws, so the caller treats the
            // file as corrupt rather than empty.
            validateHeader(line);

            line = reader.readLine();
            while (line != null) {
                // A line is checksummed only once the next line has been read, so the last line,
                // the footer, stays in prev and is never counted. Example: header, A, B, footer
                // gives count 2 and a CRC over A then B, without newlines, as the writer computes
                // it.
                if (prev != null) {
                    checksum.update(prev.getBytes(StandardCharsets.UTF_8));
                    count++;
                }
                prev = line;
                line = reader.readLine();
            }
        }

        if (prev == null) {
            return false;
        }

        validateFooter(prev, count, checksum);

        return true;
    }

    private static void validateHeader(String line) throws IOException {
        final UsageHeaderUsageRecord header;
        try {
            header = MAPPER.readValue(line, UsageHeaderUsageRecord.class);
        } catch (JsonProcessingException ex) {
            // The parse cause is dropped, so the caller's handler gets only this message.
            throw new IOException("File header invalid");
        }
        final UsageHeader data = header.getData();
        final int version = data.getVersion();
        if (version != UsageFiles.FILE_VERSION) {
            throw new IOException("File version invalid " + version);
        }
    }

    private static void validateFooter(
        String line, int count, CRC32 checksum) throws IOException {
        final UsageFooterUsageRecord footer;
        try {
            footer = MAPPER.readValue(line, UsageFooterUsageRecord.class);
            final UsageFooter data = footer.getData();
            if (data.getCount() != count || data.getChecksum() != checksum.getValue()) {
                throw new IOException("Invalid footer");
            }
        } catch (JsonProcessingException ex) {
            throw new IOException("Invalid footer");
        }
    }
}
