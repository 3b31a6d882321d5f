package com.dortaria.diffusion.io.serialisation;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * An optional value: either some value or none.
 *
 * @param <T> the value type
 */
public interface Option<T> {

    /**
     * Pass the value, or its absence, to a visitor.
     *
     * @param visitor the visitor
     */
    void accept(Visitor<T> visitor);

    /**
     * Pass the value, or its absence, to a visitor that can fail.
     *
     * @param visitor the visitor
     * @throws IOException if the visitor throws it
     */
    void accept(IOVisitor<T> visitor) throws IOException;

    /**
     * Visitor of an option.
     *
     * @param <T> the value type
     */
    interface Visitor<T> {
        /**
         * Called when the option holds a value.
         *
         * @param value the value
         */
        void some(T value);

        /**
         * Called when the option holds no value.
         */
        void none();
    }

    /**
     * Visitor of an option that can throw {@link IOException}.
     *
     * @param <T> the value type
     */
    interface IOVisitor<T> {
        /**
         * Called when the option holds a value.
         *
         * @param value the value
         * @throws IOException on failure
         */
        void some(T value) throws IOException;

        /**
         * Called when the option holds no value.
         *
         * @throws IOException on failure
         */
        void none() throws IOException;
    }

    /**
     * An option holding a value.
     *
     * @param <T> the value type
     */
    @Immutable
    final class Some<T> implements Option<T> {
        private final T theValue;

        /**
         * Constructor.
         *
         * @param value the value
         */
        public Some(T value) {
            theValue = value;
        }

        @Override
        public void accept(Visitor<T> visitor) {
            visitor.some(theValue);
        }

        @Override
        public void accept(IOVisitor<T> visitor) throws IOException {
            visitor.some(theValue);
        }

        @Override
        public String toString() {
            return "Some(" + theValue + ")";
        }
    }

    /**
     * An option holding no value.
     *
     * @param <T> the value type
     */
    @Immutable
    final class None<T> implements Option<T> {

        @Override
        public void accept(Visitor<T> visitor) {
            visitor.none();
        }

        @Override
        public void accept(IOVisitor<T> visitor) throws IOException {
            visitor.none();
        }

        @Override
        public String toString() {
            return "None";
        }
    }
}
