package com.dortaria.diffusion.persistence.file;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * A file of a persistence store. Its name holds its sequence number, the id
 * of its store and its state, as {@code P_<sequence>_<store id>_<state>}
 * with ten-digit numbers, for example {@code P_0000000003_0000000001_U}.
 */
public interface PersistenceFile {

    /**
     * Orders files by sequence, oldest first, then by store id.
     */
    Comparator<PersistenceFile> COMPARATOR =
        Comparator.comparingInt(PersistenceFile::getSequence).thenComparingInt(PersistenceFile::getStoreId);

    /**
     * The state of a persistence file.
     */
    enum State {
        /**
         * The file being written to.
         */
        ACTIVE("A"),
        /**
         * A complete file that has not been compacted.
         */
        UNCOMPACTED("U"),
        /**
         * A file that holds the compacted records of the files before it.
         */
        COMPACTED("C");

        private final String theSuffix;

        State(String suffix) {
            theSuffix = suffix;
        }

        /**
         * @return the suffix of the names of files in this state
         */
        public String getSuffix() {
            return theSuffix;
        }

        /**
         * @param suffix a file name suffix
         * @return the state with the suffix, or null if there is none
         */
        public static State fromSuffix(String suffix) {
            for (State state : values()) {
                if (state.theSuffix.equals(suffix)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * @param sequence the sequence number of the file
     * @param storeId the id of the store
     * @param state the state of the file
     * @return the name of the file
     */
    static String filePath(int sequence, int storeId, State state) {
        return String.format("P_%010d_%010d_%s", sequence, storeId, state.getSuffix());
    }

    /**
     * @param filePath the path of an existing file
     * @return the persistence file
     * @throws IllegalArgumentException if the path is not that of a
     *         persistence file
     */
    static PersistenceFile create(Path filePath) throws IllegalArgumentException {
        return new PersistenceFileImpl(filePath);
    }

    /**
     * @param parentPath the directory of the file
     * @param sequence the sequence number of the file
     * @param storeId the id of the store
     * @param state the state of the file
     * @return the persistence file
     */
    static PersistenceFile create(Path parentPath, int sequence, int storeId, State state) {
        return new PersistenceFileImpl(parentPath, sequence, storeId, state);
    }

    /**
     * @return the path of the file
     */
    Path getPath();

    /**
     * @return the name of the file
     */
    String getFileName();

    /**
     * @return the sequence number of the file
     */
    int getSequence();

    /**
     * @return the id of the store
     */
    int getStoreId();

    /**
     * @return the state of the file
     */
    State getState();

    /**
     * @param newRoot another directory
     * @return the file of the same name in the other directory
     */
    PersistenceFile changeRoot(Path newRoot);
}
