/*
 * Reads persistence records from an ordered list of files as one continuous sequence, with at most
 * one file reader open at a time. hasNext reads one record ahead into a buffer field, closing an
 * exhausted reader and moving on to the next file. next hands out that buffered record and clears
 * the buffer. close, which reset also uses, rewinds to the first file and drops any open reader
 * and buffered record, so the same files can be read again from the start.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;

import java.io.IOException;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * Iterator over persistence file contents.
 */
@NotThreadSafe
public final class PersistenceFilesIterator implements PersistenceRecordsIterator {

    // Immutable state
    private final List<PersistenceFile> theFiles;
    /**
     * Called once per file, and only when the previous reader has been closed.
     */
    private final FileRecordReaderFactory<PersistenceRecord> theReaderFactory;

    // The current file being read from
    private int theCurrentFileIndex;
    private FileRecordReader<PersistenceRecord> theCurrentFileReader;

    // The read-ahead next record
    private PersistenceRecord theNextRecord;

    /**
     * Constructor.
     *
     * @param files
     *            in order to read
     * @param readerFactory
     *            for creating file readers
     */
    public PersistenceFilesIterator(
            List<PersistenceFile> files,
            FileRecordReaderFactory<PersistenceRecord> readerFactory) {
        theFiles = files;
        theReaderFactory = readerFactory;
        theCurrentFileIndex = 0;
        theCurrentFileReader = null;
        theNextRecord = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() throws IOException {
        if (theNextRecord == null) {
            if (theCurrentFileReader == null) {
                // Once every file is consumed, or at once for an empty list, there is nothing left
                // to read.
                if (theCurrentFileIndex >= theFiles.size()) {
                    return false;
                }
                theCurrentFileReader = theReaderFactory.createFileReader(theFiles.get(theCurrentFileIndex));
            }
            theNextRecord = theCurrentFileReader.readNext();
            // A null from readNext means this file is exhausted, not that the whole sequence is.
            if (theNextRecord == null) {
                // Try next file
                theCurrentFileReader.close();
                theCurrentFileReader = null;
                theCurrentFileIndex++;
                // Recursion skips empty files: if the first two of three files hold no records,
                // one call recurses twice before reading from the third.
                return hasNext();
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PersistenceRecord next() throws IOException {
        if (hasNext()) {
            final PersistenceRecord record = theNextRecord;
            // A true result from hasNext means the buffer holds a record, so a null here would
            // only be defensive.
            if (record != null) {
                theNextRecord = null;
                return record;
            }
        }
        // Exhaustion is reported as an IOException, so callers should check hasNext first.
        throw new IOException("No more records");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws IOException {
        close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Reset state
        theCurrentFileIndex = 0;
        // Clearing the buffer matters: a record read ahead but not yet taken would otherwise be
        // returned after a rewind.
        theNextRecord = null;

        // Close any open reader
        if (theCurrentFileReader != null) {
            theCurrentFileReader.close();
            theCurrentFileReader = null;
        }
    }

}
