package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Class used to convert objects into JSON strings.
 */
@ThreadSafe
public final class ObjectToJsonStringMapperImpl implements ObjectToJsonStringMapper {

    @GuardedBy("itself")
    private final ObjectMapper objectMapper;

    /**
     * Class used to convert objects into JSON strings.
     *
     * @param objectMapper  the object mapper, with any needed modules registered, used for the conversion.
     */
    public ObjectToJsonStringMapperImpl(ObjectMapper objectMapper) {
        // Modules must already be registered on the mapper. This class registers none.
        this.objectMapper = Objects.requireNonNull(objectMapper);
    }

    @Override
    public String apply(Object objectToMap) {
        try {
            return objectMapper.writeValueAsString(objectToMap);
        }
        catch(JsonProcessingException e) {
            // Jackson's checked exception is wrapped unchecked because Function.apply cannot throw
            // it.
            throw new RuntimeException("Exception handling conversion of object to JSON string", e);
        }
    }
}
