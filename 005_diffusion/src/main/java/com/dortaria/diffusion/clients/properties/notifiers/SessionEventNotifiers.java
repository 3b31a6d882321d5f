package com.dortaria.diffusion.clients.properties.notifiers;

/**
 * The interface used to adding and removing listeners for session events.
 *
 */
public interface SessionEventNotifiers extends SessionEventNotifier {

    /**
     * Add the given notifier to be informed of events
     * @param notifier the notifier to add
     */
    void addNotifier(SessionEventNotifier notifier);

    /**
     * Remove the given notifier.
     * @param notifier the notifier to remove
     */
    void removeNotifier(SessionEventNotifier notifier);
}
