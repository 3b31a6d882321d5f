/*
 * Builds one collector per entry in the configured collector list, handing every collector the
 * same listener, provider thread, session factory and snapshot cache, so all of them deliver from
 * and record against one shared cache. The order of the returned list follows the configuration
 * order, and each collector's position in it is the id it is given; UsageProviderCollectorLink
 * selects and rotates collectors by that same list position.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.usage.config.UsageCollectorDetail;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link UsageProviderCollectorsFactory}.
 *
 */
final class UsageProviderCollectorsFactoryImpl
    implements UsageProviderCollectorsFactory {

    private final UsageProviderLinkConfiguration theUsageProviderLinkConfiguration;
    private final SessionFactory theSessionFactory;
    private final UsageProviderSnapshotCache theCache;

    /**
     * Constructor.
     *
     * @param usageProviderLinkConfiguration {@link UsageProviderLinkConfiguration}
     * @param sessionFactory {@link SessionFactory}
     * @param cache {@link UsageProviderSnapshotCache}
     */
    UsageProviderCollectorsFactoryImpl(
        UsageProviderLinkConfiguration usageProviderLinkConfiguration,
        SessionFactory sessionFactory,
        UsageProviderSnapshotCache cache) {
        theUsageProviderLinkConfiguration = usageProviderLinkConfiguration;
        theSessionFactory = sessionFactory;
        theCache = cache;
    }

    @Override
    public List<UsageProviderCollector> createCollectors(
        UsageProviderCollectorListener listener,
        UsageProviderThread providerThread) {

        final List<UsageCollectorDetail> collectorDetails =
            theUsageProviderLinkConfiguration.getCollectors();

        final int numberOfCollectors = collectorDetails.size();

        final List<UsageProviderCollector> collectors =
            new ArrayList<>(numberOfCollectors);

        // each collector is identified by its index in the list
        for (int i = 0; i < numberOfCollectors; i++) {
            // The loop index is passed as the collector's id, which keeps the id equal to the
            // collector's position in the returned list, for example the third configured
            // collector is id 2 and sits at index 2.
            final UsageProviderCollectorImpl collector =
                new UsageProviderCollectorImpl(i,
                                               collectorDetails.get(i),
                                               theSessionFactory,
                                               providerThread,
                                               listener,
                                               theCache);
            // Each collector is initialised before it is added, so the returned list holds only
            // initialised collectors.
            collector.initialise();
            collectors.add(collector);
        }
        // The list is a plain ArrayList; with no configured collectors it is empty.
        return collectors;
    }

}
