package com.dortaria.diffusion.adapters.jms.core.publisher.transformation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.adapters.jms.configuration.model.MessageTransformationType;
import com.dortaria.diffusion.adapters.jms.core.publisher.APIAdapterException;

import javax.jms.TextMessage;

/**
 * Discrete interface for JMS message transformation
 * to a Diffusion client update.
 *
 */
public interface Transformer {

    /**
     * @param message JMS message to transform diffusion update
     */
    String transformToDiffusion(TextMessage message) throws APIAdapterException;

    /**
     * Creates the transformer chosen by a topic's configured transformation type. Every JSON
     * transformer it builds shares the one ObjectMapper.
     */
    final class Factory {
        private final ObjectMapper objectMapper;

        /**
         *
         * @param objectMapper object mapper instance
         */
        public Factory(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        /**
         *
         * @param messageTransformationType to build out for a configured
         * subscriber topic
         *
         * @return transformer to use
         */
        public Transformer build(MessageTransformationType messageTransformationType) {
            // No configured type means the basic transformer.
            if (null == messageTransformationType) {
                return new BasicTransformer();
            } else {
                switch (messageTransformationType) {
                    case BASIC:
                        return new BasicTransformer();
                    case JSON:
                        return new JSONTransformer(objectMapper);
                   default:
                        // Reached only if a new enum constant is added without a case here.
                        throw new AssertionError("Unexpected value: "
                            + messageTransformationType);
                }
            }
        }

    }

}
