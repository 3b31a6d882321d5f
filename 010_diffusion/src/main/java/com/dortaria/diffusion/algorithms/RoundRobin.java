package com.dortaria.diffusion.algorithms;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A round robin algorithm. Requires a list of elements which will be queried in
 * round-robin fashion.
 *
 */
public class RoundRobin<T> {
    private static final Logger LOG = LoggerFactory.getLogger(RoundRobin.class);
    private AtomicInteger index;
    private final List<T> elements;
    private final Runnable onError;

    /**
     * Constructor.
     *
     * @param elements The elements to cycle through
     * @param onError onError to notify when no elements exist
     */
    public RoundRobin(final List<T> elements, Runnable onError) {
        this.elements = elements;
        this.onError = onError;
        this.index = new AtomicInteger();
    }

    /**
     * Provide the next round-robin element.
     *
     * @return The next element
     */
    public T next() {
        List<T> list = elements;
        // If the list shrinks between size() and get(), the index can fall past its end. The loop
        // then reads the size again and retries rather than failing the caller.
        while (true) {
            final int n = list.size();
            // An empty list runs onError first and then throws, so the caller sees both the
            // callback and the exception.
            if (n == 0) {
                onError.run();
                throw new IllegalStateException("Unable to round robin, " +
                    "list of possible candidates is emtpy");
            }
            try {
                // Mask the sign bit so the index stays valid after the counter wraps
                return list.get((index.incrementAndGet() & Integer.MAX_VALUE) % n);
            }
            catch (IndexOutOfBoundsException ignore) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("IndexOutOfBound exception, can be ignored");
                }
            }
        }
    }
}
