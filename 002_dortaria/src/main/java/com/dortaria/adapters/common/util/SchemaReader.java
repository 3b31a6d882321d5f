package com.dortaria.adapters.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;

import net.jcip.annotations.Immutable;

/**
 * Reads the schema file
 */
@Immutable
public final class SchemaReader {

    /**
     * Reads the schema file and pretty prints it.
     *
     * @param objectMapper the object mapper used to read the file
     * @param fileName the classpath resource name of the schema file
     * @return the schema contents as pretty printed JSON
     */
    public String readSchemaFile(final ObjectMapper objectMapper, final String fileName) {

        // The class loader resolves fileName from the classpath root, so it takes no leading
        // slash.
        final URL url = getClass().getClassLoader().getResource(fileName);

        if (url == null) {
            throw new IllegalStateException("Failed to find URL for " + fileName + " in resource classpath");
        }

        try {
            final JsonNode jsonNode = objectMapper.readTree(url);
            // Makes sure callers never receive a null schema string.
            if (jsonNode == null) {
                throw new IllegalStateException("Null JSON node found in " + url);
            }
            return jsonNode.toPrettyString();
        }
        catch (IOException ex) {
            // I/O and parse errors are rethrown unchecked, carrying the file name.
            throw new IllegalStateException("Failed to read schema file: " + fileName, ex);
        }
    }
}
