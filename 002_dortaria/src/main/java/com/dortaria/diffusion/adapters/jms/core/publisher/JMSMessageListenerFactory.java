/*
 * Builds one JMS message listener per publishing config, typed to the value class of the
 * configured Diffusion topic type. Each branch pairs a converter, which turns the transformed
 * message text into a topic value, with the class the listener uses to open its update stream. The
 * session provider and update status register are shared by every listener this factory creates.
 * Each call builds its own transformer from the config's transformation type.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher;

import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.diffusion.adapters.jms.configuration.model.DiffusionTopicType;
import com.dortaria.diffusion.adapters.jms.configuration.model.PublishingConfig;
import com.dortaria.diffusion.adapters.jms.configuration.model.TransactedMode;
import com.dortaria.diffusion.adapters.jms.core.publisher.transformation.Transformer;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.utils.CharsetUtils;

import javax.jms.MessageListener;

import net.jcip.annotations.ThreadSafe;

/**
 * The factory for creating {@link MessageListener} instances.
 */
@ThreadSafe
public final class JMSMessageListenerFactory {
    /**
     * A single data types handle, shared by all the JSON and BINARY converters built below.
     */
    private static final DataTypes DIFFUSION_DATA_TYPES = Diffusion.dataTypes();

    private final DiffusionSessionProvider diffusionSessionProvider;
    private final DiffusionUpdateStatusRegister statusRegister;
    private final Transformer.Factory transformerFactory;

    /**
     * Constructor.
     */
    public JMSMessageListenerFactory(
        final DiffusionSessionProvider diffusionSessionProvider,
        final DiffusionUpdateStatusRegister statusRegister,
        final Transformer.Factory transformerFactory) {
        this.diffusionSessionProvider = diffusionSessionProvider;
        this.statusRegister = statusRegister;
        this.transformerFactory = transformerFactory;
    }

    /**
     * Creates and returns instance of {@link MessageListener} based on provided {@link PublishingConfig}
     * and {@link TransactedMode}.
     */
    public MessageListener createMessageListener(
        final PublishingConfig publishingConfig,
        final String jmsProviderName,
        final TransactedMode transactedMode) {

        // Built once per call, so every listener gets its own transformer instance from the
        // factory.
        final Transformer transformer = transformerFactory.build(publishingConfig.getTransformationType());
        final DiffusionTopicType topicType = publishingConfig.getDiffusionTopicType();
        // The converter for each case runs synchronously inside the listener's delivery. A parse
        // failure there is a RuntimeException, which the listener treats as a retryable update
        // error.
        switch (topicType) {
            // The text is parsed as a JSON string. Text that does not parse fails on that message
            // only.
            case JSON:
                return new JMSMessageListenerImpl<>(
                    publishingConfig,
                    transformer,
                    diffusionSessionProvider,
                    statusRegister,
                    jmsProviderName,
                    content -> DIFFUSION_DATA_TYPES.json().fromJsonString(content),
                    JSON.class,
                    transactedMode);
            // The text is encoded as UTF-8 bytes and read back as a Binary value, so the stored
            // bytes are the UTF-8 form of the transformed string.
            case BINARY:
                return new JMSMessageListenerImpl<>(
                    publishingConfig,
                    transformer,
                    diffusionSessionProvider,
                    statusRegister,
                    jmsProviderName,
                    content -> DIFFUSION_DATA_TYPES.binary().readValue(content.getBytes(CharsetUtils.UTF8)),
                    Binary.class,
                    transactedMode);
            // The identity converter; the transformed text is published unchanged.
            case STRING:
                return new JMSMessageListenerImpl<>(
                    publishingConfig,
                    transformer,
                    diffusionSessionProvider,
                    statusRegister,
                    jmsProviderName,
                    content -> content,
                    String.class,
                    transactedMode);
            // For example, "12.5" becomes 12.5, while "abc" throws NumberFormatException and that
            // message is reported as an AMBER error.
            case DOUBLE:
                return new JMSMessageListenerImpl<>(
                    publishingConfig,
                    transformer,
                    diffusionSessionProvider,
                    statusRegister,
                    jmsProviderName,
                    Double::valueOf,
                    Double.class,
                    transactedMode);
            // For example, "42" becomes 42L. "4.2" or a value outside the long range throws
            // NumberFormatException.
            case INT64:
                return new JMSMessageListenerImpl<>(
                    publishingConfig,
                    transformer,
                    diffusionSessionProvider,
                    statusRegister,
                    jmsProviderName,
                    Long::valueOf,
                    Long.class,
                    transactedMode);
            // Reached for any topic type value that has no case above; the exception goes to the
            // caller and no listener is created.
            default:
                throw new IllegalArgumentException(topicType + " Diffusion topic type not supported");
        }
    }
}
