package com.dortaria.diffusion.utils.tuple;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable pair of values, either of which may be null.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
@Immutable
public final class Pair<F, S> {

    private final F theFirst;
    private final S theSecond;

    private Pair(F first, S second) {
        theFirst = first;
        theSecond = second;
    }

    /**
     * Create a pair.
     *
     * @param first the first value
     * @param second the second value
     * @return the pair
     */
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    /**
     * @return the first value
     */
    public F getFirst() {
        return theFirst;
    }

    /**
     * @return the second value
     */
    public S getSecond() {
        return theSecond;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(theFirst) * 31 + Objects.hashCode(theSecond);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(theFirst, other.theFirst) &&
            Objects.equals(theSecond, other.theSecond);
    }

    @Override
    public String toString() {
        return "(" + theFirst + ", " + theSecond + ")";
    }
}
