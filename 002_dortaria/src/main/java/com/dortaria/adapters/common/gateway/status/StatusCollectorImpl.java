package com.dortaria.adapters.common.gateway.status;

import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Base class for status collection implementations.
 */
@ThreadSafe
public class StatusCollectorImpl implements StatusCollector {
    /**
     * Holds at most one item per identifier; the concurrent map lets registration and reads from
     * different threads proceed without extra locking.
     */
    private final Map<String, Gateway.StatusItem> identifierToStatusItemMap = new ConcurrentHashMap<>();

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        // Returns a snapshot copy, so callers may keep or modify the list without touching the
        // register; order follows the map, not registration time.
        return new ArrayList<>(identifierToStatusItemMap.values());
    }

    /**
     * Adds a status item to this service status register.
     *
     * @param identifier  the identifier that the status relates to
     * @param level       the {@link Gateway.StatusItem.Level} of status
     * @param title       the title or label of status
     * @param description a description of the status
     */
    protected final void register(
        final String identifier,
        final Gateway.StatusItem.Level level,
        final String title,
        final String description) {
        // Replaces any existing item for the identifier and stamps it with the current time.
        identifierToStatusItemMap.put(
            identifier,
            DiffusionGateway.newStatusItem(
                level,
                Instant.now(),
                title,
                description));
    }

    /**
     * @param identifier the identifier to fetch a status for
     * @return the {@link Gateway.StatusItem} for the given identifier
     */
    public final Gateway.StatusItem getStatusItem(final String identifier) {
        // Returns null when nothing is registered for the identifier.
        return identifierToStatusItemMap.get(identifier);
    }

    /**
     * Remove a status item from the collator.
     *
     * @param identifier the identifier of the status item to remove
     */
    public final void remove(final String identifier) {
        identifierToStatusItemMap.remove(identifier);
    }
}
