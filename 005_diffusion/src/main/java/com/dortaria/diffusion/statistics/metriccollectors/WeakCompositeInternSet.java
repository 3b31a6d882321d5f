package com.dortaria.diffusion.statistics.metriccollectors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BinaryOperator;

import net.jcip.annotations.ThreadSafe;

/**
 * Generalization of a WeakInternSet of composites, where a pair of instances
 * represented as E elements can be coerced into the same composite instance.
 * The composite instances will not prevent the original instances to be
 * garbage-collected.
 *
 * <p>This ensures that only a single composite instance exists for a given
 * pair of constituent objects while that composite is reachable.
 *
 */
@ThreadSafe
final class WeakCompositeInternSet<E> {
    private final BinaryOperator<E> composer;

    /**
     * Both map levels hold their keys weakly, so entries vanish once e1 or e2 is collected.
     * Composites are held through WeakReference because, if a composite refers to its
     * constituents, a strong map value would keep its own keys reachable.
     */
    private final Map<E, Map<E, WeakReference<E>>> cache =
        new WeakHashMap<>();

    /**
     * Create a WeakCompositeInternSet with the given composer.
     *
     * @param combiner composing function; for a given pair of element
     *        instances, the composing function will be called only as many
     *        times as needed to provide a result as long as the result is
     *        still reachable.
     * @return new WeakCompositeInternSet
     */
    static <E> WeakCompositeInternSet<E> create(BinaryOperator<E> combiner) {
        return new WeakCompositeInternSet<>(combiner);
    }

    private WeakCompositeInternSet(BinaryOperator<E> composer) {
        this.composer = composer;
    }

    /**
     * Obtain the composite instance for the given pair of elements.
     *
     * @param e1 first element
     * @param e2 second element
     * @return composite instance; guaranteed to be the same instance to be
     *         returned for the given pair of e1 and e2 and to be not-null.
     */
    synchronized E internComposite(E e1, E e2) {
        // Pairs are ordered: (a, b) and (b, a) are separate entries and may yield separate
        // composites. The composer runs while this object's monitor is held.
        final Map<E, WeakReference<E>> m =
            cache.computeIfAbsent(e1, k -> new WeakHashMap<>());
        final WeakReference<E> r =
            m.computeIfAbsent(e2, k -> new WeakReference<>(composer.apply(e1, e2)));
        // A freshly composed value is held only weakly until it is returned, so it may already be
        // cleared here. This branch then composes again and replaces the stale reference.
        E r1 = r.get();
        if (r1 == null) {
            // the previous composite has been garbage-collected
            E r2 = composer.apply(e1, e2);
            m.put(e2, new WeakReference<>(r2));
            return r2;
        }
        else {
            return r1;
        }
    }
}
