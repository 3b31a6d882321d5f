/*
 * Implements message services by handing each duplication request straight to MessageUtils,
 * holding no state of its own.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;

/**
 * Implementation of message services.
 */
public final class MessageServicesImpl implements MessageServices {

    @Override
    public Message duplicateLockedMessage(Message src) throws MessageException {
        return MessageUtils.duplicateLockedMessage(src);
    }
}
