package com.dortaria.diffusion.command.commands.ping;

import net.jcip.annotations.Immutable;

/**
 * The reply to a {@link PingRequest}.
 *
 * @see PingService
 */
@Immutable
public final class PingResponse extends AbstractSingletonValue {
}
