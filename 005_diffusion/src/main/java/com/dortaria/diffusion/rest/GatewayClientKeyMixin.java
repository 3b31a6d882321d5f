package com.dortaria.diffusion.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * A mixin to add a Jackson annotation that omits the journable context
 * from the client key.
 *
 */
public abstract class GatewayClientKeyMixin {
    /**
     * Ignoring this getter keeps the journable context out of a serialised client key.
     */
    @JsonIgnore
    public abstract Map<String, Object> getJournableContext();
}
