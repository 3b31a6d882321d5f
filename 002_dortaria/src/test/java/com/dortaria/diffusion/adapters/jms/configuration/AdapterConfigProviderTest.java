package com.dortaria.diffusion.adapters.jms.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.adapters.common.config.InvalidConfigException;
import com.dortaria.adapters.common.util.SchemaReader;
import com.dortaria.diffusion.adapters.jms.configuration.model.JMSRootConfig;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapter's configuration file is read into its model and checked against the shipped
 * schema; a file the schema refuses, or that cannot be read, stops the adapter.
 */
class AdapterConfigProviderTest {

    @TempDir
    Path folder;

    @Test
    void readsAConfigurationAndRefusesOneTheSchemaRejects() throws Exception {
        // Set up as the adapter service sets up its mapper: null fields are left out.
        final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        final AdapterConfigProvider provider = new AdapterConfigProvider(objectMapper, new SchemaReader());

        final Path good = Files.writeString(folder.resolve("good.json"),
            "{\"id\": \"jms-adapter-7\", \"providers\": [{\"name\": \"broker\","
            + " \"jndiProperties\": {\"java.naming.factory.initial\": \"org.example.Factory\"},"
            + " \"connectionConfig\": {\"connectionFactoryName\": \"ConnectionFactory\"}}]}");
        final JMSRootConfig config = provider.getAndValidate(good.toString());
        assertEquals("jms-adapter-7", config.getId());

        final Path emptyId = Files.writeString(folder.resolve("empty-id.json"), "{\"id\": \"\"}");
        assertThrows(InvalidConfigException.class, () -> provider.getAndValidate(emptyId.toString()));
        assertThrows(InvalidConfigException.class,
            () -> provider.getAndValidate(folder.resolve("missing.json").toString()));
    }
}
