package com.dortaria.diffusion.collections;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * An {@link InternSet} that holds its canonical instances weakly, so that
 * they can be garbage-collected once no longer used elsewhere.
 *
 * @param <E> the type of the values
 */
@ThreadSafe
public final class WeakInternSet<E> implements InternSet<E> {

    /**
     * The canonical instance is held through a WeakReference because a
     * strong map value would keep its own key reachable.
     */
    private final Map<E, WeakReference<E>> theInstances = new WeakHashMap<>();

    @Override
    public synchronized E intern(E e) {
        final WeakReference<E> reference = theInstances.get(e);
        if (reference != null) {
            final E existing = reference.get();
            if (existing != null) {
                return existing;
            }
        }
        theInstances.put(e, new WeakReference<>(e));
        return e;
    }
}
