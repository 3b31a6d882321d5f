package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

/**
 * Mediates sessions and recipients.
 * @param <S> session type.
 */
public interface V4ServiceContext<S> {
    /**
     * Gives the reply recipient and the session for the source of one incoming command.
     */
    ServiceAdapter.Recipient getRecipient(MessageSource source);

    S getSession(MessageSource source);
}
