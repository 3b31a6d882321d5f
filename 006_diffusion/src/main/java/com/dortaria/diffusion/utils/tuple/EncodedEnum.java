package com.dortaria.diffusion.utils.tuple;

import java.util.HashMap;
import java.util.Map;

/**
 * Common behavior for wrappers around {@code enum} values.
 *
 * <P/>
 * This is useful in two scenarios:
 * <UL>
 * <LI>when the actual value (e.g. integer) wrapped by the enum is opaque to the
 * enum.</LI>
 * <LI>when a single enum is needed to wrap multiple kinds of values (e.g. to
 * map both integers and chars)</LI>
 * </UL>
 * </P>
 *
 * The following example uses only numeric enum types for simplicity, however
 * enum values would normally be of different types.
 *
 * <PRE>
 * <CODE>interface Command extends EncodedEnum&lt;Integer&gt; {}
 *
 * enum FirstCommand implements Command {
 *     ONE(0), TWO(1), THREE(15);
 *
 *     FirstCommand(int v) {
 *         this.v = v;
 *     }
 *
 *     public Integer getValue() {
 *         return v;
 *     }
 *
 *     private final int v;
 * }
 * 
 * enum SecondCommand implements Command {
 *     FOUR(100), FIVE(1), SIX(0);
 *
 *     private SecondCommand(int v) {
 *         this.v = v;
 *     }
 *
 *     public Integer getValue() {
 *         return v;
 *     }
 *
 *     private final int v;
 * }
 * </CODE>
 * </PRE>
 *
 * <P/>
 * The interface may be returned with the compiler sorting out which subtype of
 * enum is actually needed. This example demonstrates that
 * <CODE>Converter</CODE> provides an efficient way to bidirectionally map
 * between the encoded value and the enum.
 *
 *
 * <PRE>
 * <CODE>Converter&lt;Integer, Command&gt; fromInt = Converter.forClass(FirstCommand.class);
 * </CODE>
 * </PRE>
 *
 *
 * @param <T> the enclosed value type (e.g. <CODE>Integer</CODE>).
 */
public interface EncodedEnum<T> {

    /**
     * @return the mapped value the enum represents.
     */
    T getValue();

    /**
     * A helper that creates a bidirectional mapping between an encoded enum
     * class and its specific enum values.
     *
     * @param <T> the type of the value wrapped by the enum.
     * @param <E> the enum type that extends {@link EncodedEnum}. Ideally this
     *        type should be some specific subtype of {@code T} but that is not
     *        possible so frustratingly {@code E} must be an interface type.
     */
    final class Converter<T, E extends EncodedEnum<T>> {

        /**
         * Creates a two way mapping between enum values. Note: the enum class
         * passed is not stored.
         *
         * @param <T> returned type enclosed in enum.
         * @param <E> enum type.
         * @param aClass enum class.
         * @return the converter with the two way mapping
         */
        public static <T, E extends EncodedEnum<T>> Converter<T, E>
            forClass(Class<E> aClass) {
            // Each call builds a new converter by scanning every constant. Callers that convert
            // often should keep one.
            return new Converter<T, E>(aClass);
        }

        private Converter(Class<E> aClass) {
            final E[] flags = aClass.getEnumConstants();
            for (final E flag : flags) {
                // Duplicate encoded values are rejected here, so each value maps to exactly one
                // constant. For example, two constants both returning 1 make construction throw,
                // naming both constants.
                final E existing = toEnum.put(flag.getValue(), flag);
                if (existing != null) {
                    throw new IllegalStateException(aClass
                        + " has same value for " + existing + " and " + flag);
                }
            }
        }

        /**
         * Returns the enum that represents the passed value.
         *
         * @param f the encoded enum value to resolve
         * @return the enum that wraps the value.
         * @throws IllegalArgumentException if the value does not represent any
         *         enum.
         */
        public E get(T f) {
            // The map only ever holds enum constants as values, so null can only mean the value is
            // unmapped.
            final E result = toEnum.get(f);
            if (result == null) {
                throw new IllegalArgumentException("No constant for " + f);
            }
            return result;
        }

        /**
         * True if the encoded enum value is mapped.
         *
         * @param f encoded enum value to check
         * @return true if it is already mapped
         */
        public boolean contains(T f) {
            // Lets callers test a value without catching the exception thrown by get().
            return toEnum.containsKey(f);
        }

        /**
         * Only written in the constructor; after that the converter only reads it.
         */
        private final Map<T, E> toEnum = new HashMap<T, E>();
    }
}
