package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Utility methods to convert the common usage data model into a JSON string.
 */
public final class UsageCommonJsonObjectMapperUtils {

    /**
     * Built once at class load and shared. Only the common serialisers are registered, so
     * CollectedUsageSnapshot gets no custom format here.
     */
    private static final ObjectToJsonStringMapper MAPPER =
        new ObjectToJsonStringMapperImpl(createUsageCommonObjectMapperWithSerialisers());

    private UsageCommonJsonObjectMapperUtils() {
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

    private static ObjectMapper createUsageCommonObjectMapperWithSerialisers() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new CommonSimpleModuleBuilder().build());
        return objectMapper;
    }

}
