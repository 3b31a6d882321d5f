package com.dortaria.diffusion.adapters.jms.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.gateway.services.GatewayServiceException;
import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.adapters.common.util.SchemaValidator;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;

import java.io.File;
import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter configuration provider class that returns {@link JMSRootConfig} for an adapter.
 *
 */
@ThreadSafe
public final class AdapterConfigProvider {
    private static final Logger LOG = LoggerFactory.getLogger(AdapterConfigProvider.class);
    private static final String SCHEMA_FILE_PATH = "configSchema.json";

    private final ObjectMapper objectMapper;
    private final SchemaReader schemaReader;

    /**
     * Constructor.
     *
     * @param objectMapper {@link ObjectMapper} instance for the provider to use.
     * @param schemaReader {@link SchemaReader} used to read the configuration schema.
     */
    public AdapterConfigProvider(ObjectMapper objectMapper, SchemaReader schemaReader) {
        this.objectMapper = objectMapper;
        this.schemaReader = schemaReader;
    }

    /**
     * Get {@link JMSRootConfig} for the adapter specified.
     *
     * @param configFile Fully qualified file location of json config file
     * @return {@link JMSRootConfig} for the adapter specified.
     * @throws InvalidConfigException is thrown if there is issue finding the configuration file and/or unable to
     *         create a {@link JMSRootConfig} instance, and/or validation failure.
     */
    public JMSRootConfig getAndValidate(String configFile) throws InvalidConfigException {
        // A null configFile is not an error. It returns a default JMSRootConfig that is never
        // checked against the schema.
        JMSRootConfig jmsRootConfig = new JMSRootConfig();
        if (configFile != null) {
            LOG.info("Loading configuration from file {}", configFile);
            // Any read or mapping failure here stops the call before validation, so the schema is
            // only applied to a config that deserialized.
            jmsRootConfig = loadConfiguration(new File(configFile));
            // The schema checks the model written back out to JSON, not the file's original text.
            validateSchema(jmsRootConfig);
        }
        return jmsRootConfig;
    }

    /**
     * Load configuration from a configuration file.
     *
     * @param file configuration file to read
     * @return {@link JMSRootConfig} for the adapter.
     */
    private JMSRootConfig loadConfiguration(File file) throws InvalidConfigException {
        try {
            return objectMapper.readValue(file, JMSRootConfig.class);
        }
        catch (IOException ex) {
            // A missing or unreadable file and malformed JSON all surface as
            // InvalidConfigException, with the cause kept.
            throw new InvalidConfigException("Cannot load configuration from file: " + file.toString() + ". ", ex);
        }
    }

    private void validateSchema(JMSRootConfig jmsRootConfig) throws InvalidConfigException {
        try {
            // The schema file is read again on every call. A failure to write the config or to
            // read the schema is reported as a validation failure.
            SchemaValidator.validate(
                    objectMapper.writeValueAsString(jmsRootConfig),
                    this.schemaReader.readSchemaFile(objectMapper, SCHEMA_FILE_PATH)
            );
        }
        catch (JsonProcessingException | GatewayServiceException ex) {
            throw new InvalidConfigException("Configuration validation failed.", ex);
        }
    }
}
