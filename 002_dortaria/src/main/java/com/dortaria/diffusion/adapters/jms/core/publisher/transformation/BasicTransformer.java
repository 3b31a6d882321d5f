package com.dortaria.diffusion.adapters.jms.core.publisher.transformation;

import com.dortaria.diffusion.adapters.jms.core.publisher.APIAdapterException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import net.jcip.annotations.Immutable;

/**
 * Stub implementation of a JMS to string transformation that simply extracts
 * the text value of the supplied message.
 *
 */
@Immutable
public final class BasicTransformer implements Transformer {

    @Override
    public String transformToDiffusion(TextMessage message) throws APIAdapterException {
        try {
            return message.getText();
        }
        catch (JMSException ex) {
            throw new APIAdapterException(ex);
        }
    }
}
