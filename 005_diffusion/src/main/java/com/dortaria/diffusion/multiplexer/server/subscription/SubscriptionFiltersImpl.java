/*
 * Builds the filter chains once and exposes them, along with the topic type filter on its own.
 * Both chains share the same filter instances and list them in the same order; the selected chain
 * only adds the selection filter between the topic type check and the authorisation check.
 */
package com.dortaria.diffusion.multiplexer.server.subscription;

import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.utils.chain.ChainBuilder;

import net.jcip.annotations.Immutable;

import org.apache.tapestry5.internal.plastic.PlasticClassPool;

@Immutable
public final class SubscriptionFiltersImpl implements SubscriptionFilters {
    private final SubscriptionFilter subscriptionFilter;
    private final SubscriptionFilter selectedSubscriptionFilter;
    private final SubscriptionFilter topicTypeFilter;

    public SubscriptionFiltersImpl(
        PlasticClassPool pcp,
        Authorisation authorisation,
        SerialisationContext serialisers) {

        final AlreadySubscribedSubscriptionFilter alreadySubscribedFilter = new AlreadySubscribedSubscriptionFilter();
        final ApplySelectionsSubscriptionFilter applySelectionsSubscriptionFilter = new ApplySelectionsSubscriptionFilter();
        final AuthorisationSubscriptionFilter authorisationFilter = new AuthorisationSubscriptionFilter(authorisation);
        // Kept in a field as well as chained so callers can run the topic type check alone; its
        // record compatibility mode is read from the system property here.
        topicTypeFilter = new SessionCapabilitySubscriptionFilter(serialisers);
        subscriptionFilter = ChainBuilder
            .create(SubscriptionFilter.class, pcp)
            .chain(
                alreadySubscribedFilter,
                topicTypeFilter,
                authorisationFilter);
        // Same as the standard chain except that selections are applied after the topic type check
        // and before authorisation.
        selectedSubscriptionFilter = ChainBuilder
            .create(SubscriptionFilter.class, pcp)
            .chain(
                alreadySubscribedFilter,
                topicTypeFilter,
                applySelectionsSubscriptionFilter,
                authorisationFilter);
    }

    @Override
    public SubscriptionFilter getSubscriptionFilter() {
        return subscriptionFilter;
    }

    @Override
    public SubscriptionFilter getSelectedSubscriptionFilter() {
        return selectedSubscriptionFilter;
    }

    @Override
    public SubscriptionFilter getTopicTypeFilter() {
        return topicTypeFilter;
    }
}
