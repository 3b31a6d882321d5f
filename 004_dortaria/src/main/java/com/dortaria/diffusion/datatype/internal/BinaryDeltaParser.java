package com.dortaria.diffusion.datatype.internal;

/**
 * Reads a binary delta one element at a time: a match, a range of the old value to copy, or an
 * insert, bytes to add.
 */
public interface BinaryDeltaParser {

    /**
     * The parser of a delta that changes nothing: it has no elements.
     */
    BinaryDeltaParser NO_CHANGE_PARSER = new BinaryDeltaParser() {
        @Override
        public boolean next(MatchConsumer onMatch, InsertConsumer onInsert) {
            return false;
        }

        @Override
        public Object mark() {
            return null;
        }

        @Override
        public void reset(Object mark) {
            // There is no position to return to.
        }
    };

    /**
     * Pass the next element to the consumer of its kind.
     *
     * @param onMatch the consumer of a match
     * @param onInsert the consumer of an insert
     * @return false if there was no element left
     */
    boolean next(MatchConsumer onMatch, InsertConsumer onInsert);

    /**
     * @return the position of the parser, to return to with {@link #reset(Object)}
     */
    Object mark();

    /**
     * Return to a position given by {@link #mark()}.
     *
     * @param mark the position
     */
    void reset(Object mark);

    /**
     * Consumer of a match.
     */
    @FunctionalInterface
    interface MatchConsumer {
        /**
         * @param start the index of the first byte of the old value to copy
         * @param length the number of bytes to copy
         */
        void accept(int start, int length);
    }

    /**
     * Consumer of an insert.
     */
    @FunctionalInterface
    interface InsertConsumer {
        /**
         * @param bytes the array holding the bytes to add
         * @param offset the index of the first byte to add
         * @param length the number of bytes to add
         */
        void accept(byte[] bytes, int offset, int length);
    }
}
