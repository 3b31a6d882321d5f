package com.dortaria.diffusion.client.internal.streams;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link RequestStreamRegistry}.
 */
@ThreadSafe
public final class RequestStreamRegistryImpl implements RequestStreamRegistry {

    private final Map<String, RequestStreamParameters<?, ?>> streams = new ConcurrentHashMap<>();

    @Override
    public RequestStreamParameters<?, ?> set(String path, RequestStreamParameters<?, ?> parameters) {
        return streams.put(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(parameters, "parameters is null"));
    }

    @Override
    public RequestStreamParameters<?, ?> remove(String path) {
        return streams.remove(Objects.requireNonNull(path, "path is null"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, R> RequestStreamParameters<T, R> getStreamToNotify(String path) {
        // The types were fixed when the stream was set; the caller reads the request as the
        // stream's request type and writes the response with its data type.
        return (RequestStreamParameters<T, R>) streams.get(path);
    }
}
