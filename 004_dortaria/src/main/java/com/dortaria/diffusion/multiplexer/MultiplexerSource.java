package com.dortaria.diffusion.multiplexer;

/**
 * A source of multiplexers, handing them out in turn to spread clients over
 * them.
 *
 * @param <M> the type of multiplexer
 */
public interface MultiplexerSource<M extends Multiplexer> {

    /**
     * @return the multiplexer for the next client
     */
    M nextMultiplexer();
}
