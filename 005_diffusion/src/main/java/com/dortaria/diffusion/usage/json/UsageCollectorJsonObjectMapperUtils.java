package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Utility methods for collectors to convert the collected usage data
 * model into a JSON string.
 */
public final class UsageCollectorJsonObjectMapperUtils {

    /**
     * Built once at class load and shared. It adds the CollectedUsageSnapshot serialiser on top of
     * the common ones.
     */
    private static final ObjectToJsonStringMapper MAPPER =
        new ObjectToJsonStringMapperImpl(createUsageCollectorObjectMapperWithSerialisers());

    private UsageCollectorJsonObjectMapperUtils() {
        // Private constructor to hide public implicit one
    }

    /**
     * Return the relevant mapper to be used.
     *
     * @return ObjectToJsonStringMapper instance.
     */
    public static ObjectToJsonStringMapper getObjectToJsonStringMapper() {
        return MAPPER;
    }

    private static ObjectMapper createUsageCollectorObjectMapperWithSerialisers() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new CollectorSimpleModuleBuilder().build());
        return objectMapper;
    }

}
