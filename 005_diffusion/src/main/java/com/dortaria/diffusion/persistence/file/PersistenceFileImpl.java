/*
 * Immutable value for one persistence file, holding its path together with the sequence, store id
 * and state encoded in its name. One constructor builds the path from those fields under a parent
 * directory; the other parses them back from an existing path and rejects names that do not fit
 * the layout. Identity is the full path, so the same name under two directories gives two unequal
 * values.
 */
package com.dortaria.diffusion.persistence.file;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;

import net.jcip.annotations.Immutable;

/**
 * {@link PersistenceFile} implementation.
 *
 */
@Immutable
final class PersistenceFileImpl implements PersistenceFile {

    private final Path thePath;
    private final State theState;
    private final int theSequence;
    private final int theStoreId;

    /**
     * Constructor.
     *
     * @param parentPath
     * @param sequence
     * @param storeId
     * @param state
     */
    /* package */ PersistenceFileImpl(Path parentPath,
        int sequence,
        int storeId,
        State state) {
        thePath = parentPath.resolve(PersistenceFile.filePath(sequence, storeId, state));
        theState = state;
        theSequence = sequence;
        theStoreId = storeId;
    }

    /**
     * Constructor.
     *
     * @param filePath
     * @throws IllegalArgumentException
     *             if the filePath is not a valid persistence file.
     */
    /* package */ PersistenceFileImpl(Path filePath) throws IllegalArgumentException {
        thePath = filePath;
        final Path fileNamePath = filePath.getFileName();
        if (fileNamePath == null) {
            throw new IllegalArgumentException("Supplied path has no file");
        }
        final String fileName = fileNamePath.toString();
        // The expected layout is 25 characters: P, a 10-digit sequence from index 2, a 10-digit
        // store id from index 13 and a one-character state suffix at index 24.
        if (fileName.length() != 25 || fileName.charAt(0) != 'P') {
            throw new IllegalArgumentException("Invalid persistence file name " + fileName);
        }
        try {
            // A 10-digit field above 2147483647, such as 9999999999, overflows parseInt and is
            // reported as an invalid name.
            theSequence = Integer.parseInt(fileName.substring(2, 12));
            theStoreId = Integer.parseInt(fileName.substring(13, 23));
            theState = State.fromSuffix(fileName.substring(24));
        }
        catch (NumberFormatException | IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("Invalid persistence file name " + fileName);
        }
        // An unrecognised suffix gives a null state; sequence 0 is rejected too, so valid
        // sequences start at 1.
        if (theState == null || theSequence < 1) {
            throw new IllegalArgumentException("Invalid persistence file name " + fileName);
        }
    }

    @Override
    public Path getPath() {
        return thePath;
    }

    @Override
    @SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
    public String getFileName() {
        return thePath.getFileName().toString();
    }

    @Override
    public int getSequence() {
        return theSequence;
    }

    @Override
    public int getStoreId() {
        return theStoreId;
    }

    @Override
    public State getState() {
        return theState;
    }

    @Override
    public PersistenceFile changeRoot(Path newRoot) {
        // Same file name under newRoot, as used when moving files into the recovery directory.
        return new PersistenceFileImpl(newRoot, theSequence, theStoreId, theState);
    }

    @Override
    public int hashCode() {
        return thePath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PersistenceFileImpl other = (PersistenceFileImpl) obj;
        return thePath.equals(other.thePath);
    }

    @Override
    public String toString() {
        return thePath.toString();
    }

}
