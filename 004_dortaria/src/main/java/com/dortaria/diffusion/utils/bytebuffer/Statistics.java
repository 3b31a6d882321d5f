package com.dortaria.diffusion.utils.bytebuffer;

/**
 * Accounting of the buffers allocated and freed by a pool.
 */
public interface Statistics {

    /**
     * @param other the statistics to add
     * @return new statistics, the sum of these and the other
     */
    Statistics add(Statistics other);

    /**
     * @return the number of buffers allocated and not yet freed
     */
    long delta();
}
