package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * A 'ping' command, whose serialised reply is a {@link PingResponse}.
 *
 * @see PingService
 */
@Immutable
public final class PingRequest extends AbstractSingletonValue {

    /**
     * The ping request.
     */
    public static final PingRequest PING_REQUEST = new PingRequest();
}
