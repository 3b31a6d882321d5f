package com.dortaria.diffusion.eventpublisher;

import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.management.ManagementService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The event publisher holding object.
 */
final class EventPublishersImpl {
    // The known event publishers
    private Map<String, EventPublisher> theEventPublishers;

    EventPublishersImpl() {
        theEventPublishers = new LinkedHashMap<String, EventPublisher>();
    }

    /**
     * Returns a list of the known event publishers.
     * 
     * @return the list of event publishers.
     */
    synchronized List<EventConnection> getEventPublishers() {
        // A copy is returned so callers can iterate it while publishers are added or removed under
        // the lock.
        return new ArrayList<EventConnection>(theEventPublishers.values());
    }

    /**
     * Returns the event publisher for the specific id. Returns null if there
     * is no event publisher for the given ID.
     */
    synchronized EventConnection getEventPublisher(String id) {
        return theEventPublishers.get(id);
    }

    /**
     * Adds event publisher to list that can be managed.
     * 
     * @param eventPublisher
     */
    synchronized void addEventPublisher(EventPublisher eventPublisher) {
        // The map is keyed by ID, so a publisher whose ID is already present replaces the earlier
        // entry; insertion order is otherwise kept.
        theEventPublishers.put(eventPublisher.getId(), eventPublisher);
        // Registration follows the map update, so a managed publisher is always listed.
        ManagementService.registerAnnotated(eventPublisher, EventPublisherMBean.class);
    }

    /**
     * Removes event publisher from list that can be managed.
     * 
     * @param eventPublisher
     */
    synchronized void removeEventPublisher(EventPublisher eventPublisher) {
        theEventPublishers.remove(eventPublisher.getId());
        ManagementService.unregister(eventPublisher);
    }
}
