/*
 * Holds one client's session properties as an immutable name-to-value map and answers lookups on
 * it. The constructor copies the given map, keeps only the names ServerPropertyUtils accepts, logs
 * a warning for each rejected name, and wraps the copy as unmodifiable. getProperties builds a new
 * map from the requested keys: "*F" selects every fixed property, "*U" every non-fixed one, and
 * any other key selects that single property. getAllPropertiesExcluding starts from a full copy
 * and removes entries using the same keys.
 */
package com.dortaria.diffusion.clients.properties;

import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * {@link SessionProperties} workhorse implementation.
 *
 */
@Immutable
final class SessionPropertiesImpl implements SessionProperties {

    private static final Logger LOG = I18nLogger.getLogger(SessionPropertiesImpl.class);

    /**
     * Map containing the session attributes.
     */
    private final Map<String, String> properties;

    /**
     * The {@link Client} associated with the session properties.
     */
    private final Client session;

    /**
     * Creates a new instance. Invalid property names are logged and dropped.
     *
     * @param session the {@link Client} associated with the session properties
     * @param properties the set of properties to associate with the client. Must not contain any
     * null values.
     */
    SessionPropertiesImpl(Client session, Map<String, String> properties) {
        // The map is sized to the input, but rejected names mean the stored map can end up
        // smaller.
        Map<String, String> validatedProperties = new HashMap<>(properties.size());

        properties.entrySet().forEach(entry -> {
            String key = entry.getKey();
            if (ServerPropertyUtils.isValidSessionProperty(key)) {
                validatedProperties.put(key, entry.getValue());
            }
            else {
                // The first argument is a message key for the i18n logger, and the rejected name
                // is its parameter.
                LOG.warn("SESSION_PROPERTY_NOT_ALLOWED", key);
            }
        });

        this.session = session;
        // The caller's map is not kept, so later changes to it do not affect this instance. The
        // wrapper lets getAllProperties return the field directly without exposing it to mutation.
        this.properties = Collections.unmodifiableMap(validatedProperties);
    }

    @Override
    public Map<String, String> getProperties(Collection<String> propertyOrTypeKeys) {
        Map<String, String> result = new HashMap<>();
        for (String key: propertyOrTypeKeys) {
            // Results accumulate across keys. For example, ["*F", "x"] returns every fixed
            // property plus x if it is present, and a key selected twice just rewrites the same
            // value.
            switch(key) {
                // all fixed properties
                case "*F":
                properties.forEach((k,v) -> {
                    if (PropertyUtils.isFixedSessionProperty(k)) {
                        result.put(k, v);
                    }
                });
                break;
                // all user properties
                case "*U":
                properties.forEach((k,v) -> {
                    if (!PropertyUtils.isFixedSessionProperty(k)) {
                        result.put(k, v);
                    }
                });
                break;
            default:
                // A plain name that is absent is skipped, so the result never holds a null value.
                String value = getProperty(key);
                if (value != null) {
                    result.put(key, value);
                }
                break;
            }
        }
        return result;
    }

    @Override
    public Map<String, String> getAllProperties() {
        return properties;
    }

    @Override
    public Client getClient() {
        return session;
    }

    @Override
    public String getProperty(String property) {
        return properties.get(property);
    }

    @Override
    public String toString() {
        // Only the property map is printed; the associated client is left out.
        return properties.toString();
    }

    @Override
    public Map<String, String> getAllPropertiesExcluding(Collection<String> propertyOrTypeKeys) {
        // Removals work on this copy, so the stored unmodifiable map is never touched.
        Map<String, String> result = new HashMap<>(properties);
        for (String key: propertyOrTypeKeys) {
            switch(key) {
                // all fixed properties
                case "*F":
                properties.forEach((k,v) -> {
                    if (PropertyUtils.isFixedSessionProperty(k)) {
                        // The two-argument remove deletes only when k still maps to v. Since
                        // result was copied from properties, this acts as removal by key.
                        result.remove(k,v);
                    }
                });
                break;
                // all user properties
                case "*U":
                properties.forEach((k,v) -> {
                    if (!PropertyUtils.isFixedSessionProperty(k)) {
                        result.remove(k,v);
                    }
                });
                break;
            default:
                // Names not present are ignored. For example, if p is fixed and q is not,
                // excluding ["*U", "z"] from {p=1, q=2} leaves {p=1}.
                String value = getProperty(key);
                if (value != null) {
                    result.remove(key,value);
                }
                break;
            }
        }
        return result;
    }
}
