/*
 * Stores a set of constants from one enum with at most 64 constants as a long bit mask, where bit
 * i means ordinal i, plus the enum's constant array for turning bits back into values. FROM builds
 * instances from an EnumSet, reading its internal bit field and array through Unsafe when those
 * fields are found and otherwise iterating the set. The set operations compute a new mask and
 * return this, the argument, the shared empty instance, or an instance from a one-slot cache of
 * the last one created. addAllTo merges the bits back into a mutable EnumSet in the same two ways.
 */
package com.dortaria.diffusion.collections;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * An immutable Set of Enums.
 * <p>
 * Makes 2 improvements over EnumSet:
 * <ol><li>guaranteed to be immutable</li>
 *     <li>can be converted to a 64-bit long for serialisation</li>
 * </ol>
 *
 * @param <E> the Enum type
 */
@Immutable
public final class ImmutableEnumSet<E extends Enum<E>> extends AbstractSet<E> {
    /**
     * Declared before FROM and ADD_ALL_TO because static fields initialise in textual order and
     * their set-up code logs on fallback.
     */
    private static final Logger LOG = I18nLogger.getLogger(ImmutableEnumSet.class);
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Function<EnumSet<?>, ImmutableEnumSet<?>> FROM = (Function) createFrom();
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final BiPredicate<ImmutableEnumSet<?>, EnumSet<?>> ADD_ALL_TO = (BiPredicate) createAddAllTo();
    /**
     * This enum has no constants. Its empty array is EMPTY's universe, and EnumSet.noneOf on it
     * yields the small EnumSet class that the offset lookups read.
     */
    private enum Dummy {}
    private static final ImmutableEnumSet<Dummy> EMPTY = new ImmutableEnumSet<Dummy>(new Dummy[0], 0);
    /**
     * This must follow EMPTY, or the cache would still be null when fromCacheOrCreate reads
     * c.elements. Concurrent writers may overwrite each other, which only costs a cache hit.
     */
    private static volatile ImmutableEnumSet<?> lastValueCache = EMPTY;

    /**
     * Reuses the most recently created instance if it has the same universe and elements.
     */
    @SuppressWarnings("rawtypes")
    private static <E extends Enum<E>> ImmutableEnumSet<E> fromCacheOrCreate(E[] universe, long elements) {
        ImmutableEnumSet c = lastValueCache;
        // A hit needs both the same mask and the identical universe array; a miss replaces the
        // slot.
        if (c.elements == elements && c.universe == universe) {
            @SuppressWarnings("unchecked")
            ImmutableEnumSet<E> asE = c;
            return asE;
        }
        ImmutableEnumSet<E> result = new ImmutableEnumSet<>(universe, elements);
        lastValueCache = result;
        return result;
    }

    /**
     * One instance is shared by every enum type. Its Dummy universe is never indexed because its
     * mask is 0.
     */
    @SuppressWarnings("unchecked")
    public static<E extends Enum<E>> ImmutableEnumSet<E> empty() {
        return (ImmutableEnumSet<E>) EMPTY;
    }

    public static<E extends Enum<E>> ImmutableEnumSet<E> allOf(Class<E> elementType) {
        return from(EnumSet.allOf(elementType));
    }

    public static<E extends Enum<E>> ImmutableEnumSet<E> of(E e1) {
        return from(EnumSet.of(e1));
    }

    public static<E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2) {
        return from(EnumSet.of(e1, e2));
    }

    public static<E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2, E e3) {
        return from(EnumSet.of(e1, e2, e3));
    }

    public static<E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2, E e3, E e4) {
        return from(EnumSet.of(e1, e2, e3, e4));
    }

    public static<E extends Enum<E>> ImmutableEnumSet<E> of(E e1, E e2, E e3, E e4, E e5) {
        return from(EnumSet.of(e1, e2, e3, e4, e5));
    }

    /**
     * Every factory builds a temporary EnumSet and goes through from, so all of them share the
     * cache.
     */
    @SafeVarargs
    public static<E extends Enum<E>> ImmutableEnumSet<E> of(E first, E... rest) {
        return from(EnumSet.of(first, rest));
    }

    @SuppressWarnings("unchecked")
    public static<E extends Enum<E>> ImmutableEnumSet<E> from(EnumSet<? extends E> es) {
        // Empty input returns EMPTY before either the Unsafe path or safeFrom runs.
        if (es.isEmpty()) {
            return empty();
        }
        return (ImmutableEnumSet<E>) FROM.apply((EnumSet<?>) es);
    }
    private static<E extends Enum<E>> Function<EnumSet<E>, ImmutableEnumSet<E>> createFrom() {
        try {
            return createUnsafeFrom();
        } catch (ReflectiveOperationException | SecurityException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeFrom;
        } catch (RuntimeException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeFrom;
        }
    }

    /**
     * Reads the bit vector and universe directly from a RegularEnumSet.
     */
    private static<E extends Enum<E>> Function<EnumSet<E>, ImmutableEnumSet<E>> createUnsafeFrom() throws ReflectiveOperationException, SecurityException {
        // The elements field is looked up on the small EnumSet class, and universe on EnumSet
        // itself, since getDeclaredField only finds fields declared by that exact class.
        final Class<?> clazz = EnumSet.noneOf(Dummy.class).getClass();
        final long elementsFieldOffset = fieldOffset(clazz, "elements");
        final long universeFieldOffset = fieldOffset(EnumSet.class, "universe");
        return (EnumSet<E> es) -> {
            // The captured offsets are valid only for the captured class, so any other EnumSet
            // class is rejected.
            if (!clazz.equals(es.getClass())) {
                throw new IllegalArgumentException(es.getClass() + " is not a RegularEnumSet");
            }
            // For example, a set holding ordinals 0 and 2 reads elements 5 (binary 101).
            long elements = UnsafeAccess.UNSAFE.getLong(es, elementsFieldOffset);
            @SuppressWarnings("unchecked") E[] universe = (E[]) UnsafeAccess.UNSAFE.getObject(es, universeFieldOffset);
            return fromCacheOrCreate(universe, elements);
        };
    }

    private static long fieldOffset(Class<?> clazz, String name) throws NoSuchFieldException {
        return UnsafeAccess.UNSAFE.objectFieldOffset(clazz.getDeclaredField(name));
    }

    /**
     * The mask is built by OR-ing one bit per element, so ordinals 1 and 3 give 10. The universe
     * is taken from the first element.
     */
    static<E extends Enum<E>> ImmutableEnumSet<E> safeFrom(Collection<? extends E> es) {
        E[] universe = null;
        long v = 0;
        for (E e: es) {
            if (universe == null) {
                universe = universeOf(e);
            }
            v |= mask(e);
        }
        return fromCacheOrCreate(universe, v);
    }

    @SuppressWarnings("unchecked")
    private static<E extends Enum<E>> E[] universeOf(E e) {
        E[] universe = (E[]) e.getDeclaringClass().getEnumConstants();
        // A long has 64 bits, so an enum with more constants would have ordinals with no bit.
        if (universe.length > Long.SIZE) {
            throw new IllegalArgumentException(e.getDeclaringClass() + " has too many elements");
        }
        return universe;
    }
    private static<E extends Enum<E>> BiPredicate<ImmutableEnumSet<E>, EnumSet<E>> createAddAllTo() {
        try {
            return createUnsafeAddAllTo();
        } catch (ReflectiveOperationException | SecurityException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeAddAllTo;
        } catch (RuntimeException e) {
            LOG.info("JDK_UNSUPPORTED_FEATURE", "Failed to find java.util.RegularEnumSet fields", e);
            return ImmutableEnumSet::safeAddAllTo;
        }
    }

    /**
     * Like the Unsafe path, this returns true only if mutable changed.
     */
    static<E extends Enum<E>> boolean safeAddAllTo(Collection<E> immutable, EnumSet<E> mutable) {
        return mutable.addAll(immutable);
    }

    /**
     * Merges the bit vector directly into a RegularEnumSet.
     */
    private static<E extends Enum<E>> BiPredicate<ImmutableEnumSet<E>, EnumSet<E>> createUnsafeAddAllTo() throws ReflectiveOperationException, SecurityException {
        final long elementsFieldOffset = fieldOffset(EnumSet.noneOf(Dummy.class).getClass(), "elements");
        return (ImmutableEnumSet<E> immutable, EnumSet<E> mutable) -> {
            long oldElements = UnsafeAccess.UNSAFE.getLong(mutable, elementsFieldOffset);
            // For example, old 0b011 merged with 0b110 gives 0b111, and the method returns true
            // because the value changed.
            long newElements = oldElements | immutable.elements;
            UnsafeAccess.UNSAFE.putLong(mutable, elementsFieldOffset, newElements);
            return oldElements != newElements;
        };
    }

    private final E[] universe;
    /**
     * Bit i is set when the constant with ordinal i is present.
     */
    private final long elements;

    private ImmutableEnumSet(E[] universe, long elements) {
        this.universe = universe;
        this.elements = elements;
    }

    public long asLong() {
        return elements;
    }

    public boolean addAllTo(EnumSet<E> mutable) {
        return ADD_ALL_TO.test(this, mutable);
    }

    @Override
    public int size() {
        // Each set bit is one element, so 0b1011 has size 3.
        return Long.bitCount(elements);
    }

    @Override
    public boolean isEmpty() {
        return elements == 0;
    }

    @Override
    public boolean contains(Object o) {
        if (o instanceof Enum) {
            Enum<?> e = (Enum<?>) o;
            long m = mask(e);
            // After the bit test, these checks confirm that the ordinal lies inside this universe
            // and that the constant there equals o. A constant of another enum with the same
            // ordinal is therefore not reported present.
            return (elements & m) != 0 && e.ordinal() < universe.length && universe[e.ordinal()].equals(o);
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        if (!(c instanceof ImmutableEnumSet<?>)) {
            return super.containsAll(c);
        }
        ImmutableEnumSet<?> es = (ImmutableEnumSet<?>)c;
        // This is true when every bit of es is also set here. For example, 0b0101 checked against
        // 0b0111 leaves 0, so the result is true.
        return (es.elements & ~elements) == 0;
    }

    private static long mask(Enum<?> e) {
        return 1L << e.ordinal();
    }

    @Override
    public Iterator<E> iterator() {
        return new EnumSetIterator<>(universe, elements);
    }

    private static final class EnumSetIterator<E extends Enum<E>> implements Iterator<E> {
        private long unseen;
        private final E[] enumConstants;
        EnumSetIterator(E[] enumConstants, long l) {
            this.enumConstants = enumConstants;
            this.unseen = l;
        }

        @Override
        public boolean hasNext() {
            return unseen != 0;
        }

        @Override
        public E next() {
            if (unseen == 0) {
                throw new NoSuchElementException();
            }
            // unseen & -unseen keeps only the lowest set bit. For example, 0b1100 gives 0b0100,
            // leaves 0b1000, and trailing-zero count 2 picks ordinal 2. Iteration therefore runs
            // in ascending ordinal order.
            long next = unseen & -unseen;
            unseen -= next;
            return enumConstants[Long.numberOfTrailingZeros(next)];
        }
    }

    public ImmutableEnumSet<E> with(E e) {
        // EMPTY carries the Dummy universe, so adding to it goes through of to pick up the
        // universe of e's own type.
        if (elements == 0) {
            return of(e);
        }
        long l = elements | mask(e);
        if (l == elements) {
            return this;
        }
        return fromCacheOrCreate(universe, l);
    }

    public ImmutableEnumSet<E> without(E e) {
        // For example, 0b0110 without ordinal 1 gives 0b0100. If the constant is already absent,
        // this is returned unchanged.
        long l = elements & ~mask(e);
        if (l == elements) {
            return this;
        }
        if (l == 0) {
            return empty();
        }
        return fromCacheOrCreate(universe, l);
    }

    public ImmutableEnumSet<E> withAll(ImmutableEnumSet<E> es) {
        long l = elements | es.elements;
        if (l == elements) {
            return this;
        }
        // When this is EMPTY the union equals es.elements and es is returned, so the Dummy
        // universe never reaches a non-empty result.
        if (l == es.elements) {
            return es;
        }
        return fromCacheOrCreate(universe, l);
    }
    public ImmutableEnumSet<E> intersection(ImmutableEnumSet<E> es) {
        long l = elements & es.elements;
        if (l == elements) {
            return this;
        }
        if (l == es.elements) {
            return es;
        }
        // A zero mask maps to the shared empty instance rather than a new one.
        if (l == 0) {
            return empty();
        }
        return fromCacheOrCreate(universe, l);
    }

    @Override
    public int hashCode() {
        // AbstractSet sums the elements' hash codes, so the hash matches other Sets holding the
        // same constants.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ImmutableEnumSet<?>)) {
            // Other Sets are compared by AbstractSet's size and containsAll check.
            return super.equals(o);
        }
        ImmutableEnumSet<?> other = (ImmutableEnumSet<?>) o;
        return other.elements == elements;
    }
}
