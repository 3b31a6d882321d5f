/*
 * Writes one usage file as newline-terminated UTF-8 lines: a header, the record lines, then a
 * footer on close. Only the record lines update the CRC32, the line count and the byte total,
 * which lets the footer and the validator check the body. The stream is opened with CREATE_NEW and
 * SYNC, so the constructor fails if the file already exists, and each write reaches the storage
 * device before it returns.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

@ThreadSafe
final class UsageFileWriterImpl implements UsageFileWriter {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageFileWriterImpl.class);

    /**
     * Separator bytes are never checksummed or counted, and the validator's readLine accepts any
     * of the standard separators.
     */
    private static final byte[] NL = System.lineSeparator().getBytes(StandardCharsets.UTF_8);

    private final String theFileName;
    private final Path thePath;
    private final int theSwitchSize;

    @GuardedBy("this")
    private final OutputStream theOutputStream;
    @GuardedBy("this")
    private final CRC32 theChecksum;

    /* The number of lines written */
    @GuardedBy("this")
    private int theCount = 0;

    /* The data written in current active file. */
    @GuardedBy("this")
    private int theWrittenSize = 0;

    UsageFileWriterImpl(Path dirPath, String fileName, int switchSize) throws IOException {
        theFileName = fileName;
        thePath = dirPath.resolve(fileName);

        theOutputStream = Files.newOutputStream(
            thePath,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.SYNC);

        theChecksum = new CRC32();
        theSwitchSize = switchSize;
    }

    @Override
    public String getFileName() {
        return theFileName;
    }

    @Override
    public Path getPath() {
        return thePath;
    }

    @Override
    public synchronized int getCount() {
        return theCount;
    }

    @Override
    public synchronized long getChecksum() {
        return theChecksum.getValue();
    }

    @Override
    public synchronized void writeHeader(String headerLine) throws IOException {
        theOutputStream.write(headerLine.getBytes(StandardCharsets.UTF_8));
        theOutputStream.write(NL);
    }

    @Override
    public synchronized boolean write(String line) throws IOException {
        final byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        theChecksum.update(bytes);
        theOutputStream.write(bytes);
        theOutputStream.write(NL);
        // Only record bytes count towards the switch size, not the header or the newlines. With
        // SWITCH_SIZE 10485760, the write that takes the total past that value returns true, so
        // that record still lands in this file before the owner switches.
        theWrittenSize += bytes.length;
        theCount++;
        return theWrittenSize > theSwitchSize;
    }

    /**
     * Not synchronized, and callable without close. Failures to close or remove the file are
     * logged only at debug level, so the caller never gets an exception.
     */
    @Override
    public void delete() {
        try {
            theOutputStream.close();
        } catch (IOException ex) {
            LOG.debug("Unable to close output stream " + theFileName, ex);
        }
        try {
            Files.delete(thePath);
        } catch (IOException ex) {
            LOG.debug("Unable to delete active file " + theFileName, ex);
        }
    }

    @Override
    public synchronized void close(String footerLine) throws IOException {
        theOutputStream.write(footerLine.getBytes(StandardCharsets.UTF_8));
        theOutputStream.write(NL);
        theOutputStream.close();
    }

    @Override
    public String toString() {
        return theFileName;
    }
}
