package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;

/**
 * Public interface for message services.
 */
public interface MessageServices {

    /**
     * Duplicates a locked message.
     *
     * @param src The message to duplicate
     *
     * @return The duplicated message
     *
     * @throws MessageException If an error occurs.
     */
    Message duplicateLockedMessage(Message src) throws MessageException;
}
