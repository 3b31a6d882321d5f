package com.dortaria.diffusion.comms.connection.request;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ConnectionRequest}.
 *
 */
@Immutable
public class ConnectionRequestSerialiser extends AbstractConnectionRequestSerialiser<ConnectionRequest> {
}
