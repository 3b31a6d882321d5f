package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

import net.jcip.annotations.Immutable;

/**
 * Exception thrown when the multiplexer thread is blocked for too long.
 *
 */
@Immutable
public final class MultiplexerBlockedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = -4653229398207110719L;

    /**
     * Package-private, so only this package creates it. The cause carries the underlying failure.
     */
    MultiplexerBlockedException(Throwable cause) {
        super("Multiplexer blocked", cause);
    }
}
