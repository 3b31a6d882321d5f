package com.dortaria.adapters.common.util;

import com.dortaria.adapters.common.gateway.services.GatewayErrorReason;
import com.dortaria.adapters.common.gateway.services.GatewayServiceException;

import net.jcip.annotations.ThreadSafe;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Validation against a JSON schema.
 */
@ThreadSafe
public final class SchemaValidator {

    private SchemaValidator() {
        // Utility
    }

    /**
     * Validate configuration against configuration schema.
     *
     * @param configuration the configuration (expected JSON)
     * @param schemaString the json schema which configuration needs to be validated against.
     */
    public static void validate(final String configuration, final String schemaString) {
        // An empty configuration gets its own error reason before any parsing.
        if (StringUtil.isEmpty(configuration)) {
            throw new GatewayServiceException(GatewayErrorReason.EMPTY_CONFIGURATION);
        }
        try {
            // The schema is parsed and loaded again on every call; nothing is cached.
            final JSONObject rawSchema = new JSONObject(new JSONTokener(schemaString));
            final Schema schema = SchemaLoader.load(rawSchema);
            // The configuration must parse as a JSON object; parse errors propagate as org.json
            // exceptions, not gateway errors.
            schema.validate(new JSONObject(configuration));
        }
        catch (ValidationException ex) {
            // getAllMessages gathers every violation, not only the first, and is appended straight
            // after the period with no separator.
            throw new GatewayServiceException("Validation against configuration schema failed." +
                ex.getAllMessages(), ex);
        }
    }
}
