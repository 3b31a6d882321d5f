/*
 * Caches one message at a time: getOrCreate returns the stored message while the key equals the
 * last key seen, and otherwise calls the factory and replaces both the key and the message.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.message.ServiceMessage;

import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link OneWayServiceLocator.MessageCache} that stores a single message which is invalidated when the key changes.
 */
@NotThreadSafe
public final class SingletonMessageCache<K> implements OneWayServiceLocator.MessageCache<K> {
    private K cachedKey;
    private ServiceMessage cachedMessage;

    @Override
    public ServiceMessage getOrCreate(K key, Supplier<ServiceMessage> factory) {
        // The first call always builds, because the stored key starts as null and equals against
        // it is false.
        if (!key.equals(cachedKey)) {
            cachedKey = key;
            cachedMessage = factory.get();
        }
        return cachedMessage;
    }
}
