package com.dortaria.diffusion.util.concurrent.threads;

import java.util.Objects;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

/**
 * A ThreadLocal implementation that is much faster than {@link java.lang.ThreadLocal}, so long as the
 * threads in use are FastThreadLocalThreads.
 *
 * If called on a Thread that is not a FastThreadLocalThread, it will defer to the slower standard ThreadLocal.
 */
@ThreadSafe
public final class FastThreadLocal<T> extends ThreadLocal<T>  {

    /**
     * Slots are global across all instances and are never reused, so slot numbers grow with every
     * instance created.
     */
    private static int nextSlot;

    private static synchronized int allocateSlot() { return nextSlot++; }

    private final Supplier<? extends T> supplier;

    private final int slot = allocateSlot();

    public FastThreadLocal() {
        this(() -> null);
    }

    public static <T> FastThreadLocal<T> withInitial(Supplier<? extends T> supplier) {
        Objects.requireNonNull(supplier);
        // Null initial values are rejected because a null slot means "absent", as remove() shows.
        return new FastThreadLocal<>(() -> checkNotNull( supplier.get() ));
    }

    private FastThreadLocal(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected T initialValue() {
        return supplier.get();
    }

    /*
     * @see java.lang.ThreadLocal#get()
     */
    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            FastThreadLocalThread t = (FastThreadLocalThread)thread;
            T v = (T) t.computeIfAbsent( slot, supplier );
            return v;
        }
        return super.get();
    }

    /*
     * @see java.lang.ThreadLocal#set(java.lang.Object)
     */
    @Override
    public void set(T value) {
        // Null is refused because a null slot on a FastThreadLocalThread would read as unset.
        checkNotNull(value);
        Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            FastThreadLocalThread t = (FastThreadLocalThread)thread;
            t.set(slot, value);
        }
        else {
            super.set(value);
        }
    }

    /**
     * Fast mechanism for setting and getting thread local values.
     *
     * @param value to set
     * @return previous value
     */
    @SuppressWarnings("unchecked")
    public T getAndSet(T value) {
        checkNotNull(value);
        Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            FastThreadLocalThread t = (FastThreadLocalThread)thread;
            T v = (T) t.getAndSet(slot, value);
            // A null slot means unset, so the initial value is reported as the previous value. It
            // is not stored.
            return v == null ? supplier.get() : v;
        }

        // On ordinary threads the get and the set are separate calls, but both act only on this
        // thread's value.
        T previous = super.get();
        super.set(value);
        return previous;
    }

    private static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value, "Null values not supported");
    }

    @Override
    public void remove() {
        Thread thread = Thread.currentThread();
        if (thread instanceof FastThreadLocalThread) {
            FastThreadLocalThread t = (FastThreadLocalThread) thread;
            t.set(slot, null);
        }
        else {
            super.remove();
        }
    }
}
