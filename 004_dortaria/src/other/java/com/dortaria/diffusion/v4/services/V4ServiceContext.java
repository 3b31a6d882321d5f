package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Sender;

/**
 * Converts between the source and the recipient and protocol version
 *
 */
public interface V4ServiceContext<E> {
    /**
     * @return the recipient corresponding to the given source
     */
    Sender getRecipient(E source);
    /**
     * @return the protocol version
     */
    ProtocolVersion getProtocolVersion(E source);
}
