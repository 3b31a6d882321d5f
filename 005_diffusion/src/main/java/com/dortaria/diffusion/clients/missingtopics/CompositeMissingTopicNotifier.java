package com.dortaria.diffusion.clients.missingtopics;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * A {@link MissingTopicNotifier} that notifies several others.
 */
@Immutable
public final class CompositeMissingTopicNotifier implements MissingTopicNotifier {

    private final List<MissingTopicNotifier> theNotifiers;

    private CompositeMissingTopicNotifier(List<MissingTopicNotifier> notifiers) {
        theNotifiers = notifiers;
    }

    /**
     * Compose notifiers.
     *
     * @param first a notifier, may be null
     * @param others further notifiers
     * @return a notifier that notifies the first, if not null, and each of the
     *         others; the only one if there is just one
     */
    public static MissingTopicNotifier compose(MissingTopicNotifier first, List<MissingTopicNotifier> others) {
        final List<MissingTopicNotifier> notifiers = new ArrayList<>(others.size() + 1);
        if (first != null) {
            notifiers.add(first);
        }
        for (MissingTopicNotifier other : others) {
            if (other != null) {
                notifiers.add(other);
            }
        }
        return notifiers.size() == 1 ? notifiers.get(0) : new CompositeMissingTopicNotifier(notifiers);
    }

    /**
     * The future completes when the notifications of all the notifiers have
     * completed.
     */
    @Override
    public CompletableFuture<Void> notify(
        InternalTopicSelector selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverIds) {

        final CompletableFuture<?>[] futures = new CompletableFuture<?>[theNotifiers.size()];
        for (int i = 0; i < futures.length; i++) {
            futures[i] = theNotifiers.get(i).notify(selector, sessionProperties, serverNames, serverIds);
        }
        return CompletableFuture.allOf(futures);
    }
}
