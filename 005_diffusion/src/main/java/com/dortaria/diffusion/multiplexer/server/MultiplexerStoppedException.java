package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

import net.jcip.annotations.Immutable;

/**
 * Thrown when an operation waited on the multiplexer and the multiplexer
 * stopped before completing it.
 */
@Immutable
public final class MultiplexerStoppedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    MultiplexerStoppedException(Throwable cause) {
        super("Multiplexer stopped", cause);
    }
}
