/*
 * Loads a properties file into a String-to-String map, first trying the name as a filesystem path
 * and otherwise as a classpath resource. Any IOException, including an absent resource, is logged
 * and turns into an immutable empty map instead of being thrown.
 */
package com.dortaria.diffusion.usage.properties;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Reads a properties file and converts to a map.
 *
 */
public class PropertiesFileToMapMapperImpl implements PropertiesFileToMapMapper {

    private static final Logger LOG = I18nLogger.getLogger(PropertiesFileToMapMapperImpl.class);

    @Override
    public Map<String, String> apply(String propertiesFilename) {
        final Path path = Paths.get(propertiesFilename);
        // The existence check decides the source once: a name with no file at that path is never
        // read from disk, even if the file appears later.
        final boolean exists = Files.exists(path);
        try {
            if (exists) {
                try (InputStream inputStream = Files.newInputStream(path)) {
                    final Properties properties = new Properties();
                    properties.load(inputStream);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Properties file: '{}' found and loaded from filesystem: {} entries", propertiesFilename, properties.size());
                    }
                    return getPropertiesAsMap(properties);
                }
            } else {
                // Class.getResourceAsStream resolves a name without a leading slash relative to
                // this class's package, so "usage.properties" is sought beside this class.
                try (InputStream inputStream = PropertiesFileToMapMapperImpl.class.getResourceAsStream(propertiesFilename)) {
                    // The lookup returns null rather than throwing, so this makes a missing
                    // resource take the same catch path as a read failure.
                    if (inputStream == null) {
                        throw new IOException("Cannot load: " + propertiesFilename);
                    }
                    final Properties properties = new Properties();
                    properties.load(inputStream);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Properties file: '{}' found and loaded from classpath: {} entries", propertiesFilename, properties.size());
                    }
                    return getPropertiesAsMap(properties);
                }
            }
        } catch (IOException e) {
            // This message is logged for read and parse errors too, not only missing files.
            LOG.error("Properties file: '{}' not found", propertiesFilename);
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> getPropertiesAsMap(Properties properties) {
        final Map<String, String> map = new HashMap<>();
        // stringPropertyNames skips any entry whose key or value is not a String.
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}
