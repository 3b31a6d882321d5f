/*
 * Two tests of topic metric collectors. The first puts a plain PicoContainer around the topic
 * tree, selector parser, metric registry, management service, a file store over the temporary
 * home, the collector index and the matcher. It wraps that container in ServiceImplementations and
 * drives the put, list and remove handlers directly with a null session context. The second builds
 * the matcher by hand over stubbed management and store components, puts a collector limited to
 * one group, and feeds three topics through the shared index to see which measured entities reach
 * the registry.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import static com.dortaria.diffusion.Stubs.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.TopicInfo;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.command.receiver.Service;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.management.ManagementServiceImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.file.TopicMetricCollectorFileStoreImpl;
import com.dortaria.diffusion.persistence.serialisers.TopicMetricCollectorPersistenceSerialiser;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.statistics.DiffusionMetricRegistryImpl;
import com.dortaria.diffusion.statistics.MeasuredEntityName;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;

/**
 * Topic metric collectors built with the client's builder are put, listed and removed
 * through the services the server offers its sessions, over the collector services the start
 * registers.
 */
class MetricCollectorServicesTest {

    /**
     * A fresh directory for each test; DirectoriesImpl resolves the file store's directories from
     * the bootstrap config that returns it.
     */
    @TempDir
    Path home;

    /**
     * The suppression covers the casts of the handlers fetched by ID below.
     */
    @Test
    @SuppressWarnings("unchecked")
    void putsListsAndRemovesTopicMetricCollectorsThroughTheOfferedServices() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        serverConfig.getThreads().addPool("Inbound").setSize(1);
        serverConfig.getThreads().setInboundPool("Inbound");
        final BackgroundThreadPoolImpl background = new BackgroundThreadPoolImpl(serverConfig.getThreads());
        final ExecutionPoolManager executionPools = new ExecutionPoolManager(serverConfig.getThreads(), background);
        // Background pool first, then execution pools over it, then the manager over both; they
        // are disposed in reverse order in finally.
        final ServerThreadPoolManager threadPools =
            new ServerThreadPoolManager(serverConfig.getThreads(), executionPools, background);
        try {
            final BootstrapConfig bootstrap = new BootstrapConfig() {
                public Path getDiffusionHome() { return home; }
                public Path getEtcDirectory() { return home.resolve("etc"); }
                public Path getLicenseFile() { return null; }
                public Path getExtDirectory() { return null; }
                public Path getPublicKeystore() { return null; }
                public Properties getProperties() { return new Properties(); }
            };
            // Every component but the matcher is added as an instance; the container builds the
            // matcher from the others through its constructor. The file store's serialisation
            // context knows both collector serialiser classes.
            final MutablePicoContainer server = new DefaultPicoContainer()
                .addComponent(new TopicTreeImpl())
                .addComponent(new ServerTopicSelectorParserImpl(new SimpleCache<>()))
                .addComponent(new DiffusionMetricRegistryImpl())
                .addComponent(new ManagementServiceImpl(serverConfig.getManagement(), null, null, serverConfig, null, null))
                .addComponent(new TopicMetricCollectorFileStoreImpl(
                    new FileRecordFactoriesImpl(serverConfig, new ThreadSafeBufferPool(1, 1, 16, 0, "test"),
                        new DirectoriesImpl(bootstrap, serverConfig), threadPools, null),
                    threadPools,
                    new TopicMetricCollectorPersistenceSerialiser(new PicoSerialisationContextBuilder()
                        .add(TopicMetricCollectorSerialiser.class)
                        .add(Protocol16TopicMetricCollectorSerialiser.class)
                        .build())))
                .addComponent(new TopicMetricCollectorIndexImpl(new TopicMetricsImpl()))
                .addComponent(TopicMetricCollectorMatcherImpl.class);
            // The container itself is never started, so the matcher's start is called by hand
            // before any service uses it.
            server.getComponent(TopicMetricCollectorMatcherImpl.class).start();
            final ServiceImplementations services = new ServiceImplementations(server);
            // Started before any get below, which looks the handlers up by service ID.
            services.start();

            // Groups by topic type and by the first path part, under the name "prices" with the
            // selector "?prices//".
            final Metrics.TopicMetricCollector collector = new TopicMetricCollectorBuilder(new TopicSelectorsImpl())
                .groupByTopicType(true)
                .groupByPathPrefixParts(1)
                .create("prices", "?prices//");
            // The trailing "[" makes the selector fail to parse, so the builder refuses it when
            // creating, before any service sees it.
            assertThrows(IllegalArgumentException.class,
                () -> new TopicMetricCollectorBuilder(new TopicSelectorsImpl()).create("bad", "?prices//["));

            // Each handler is typed by its request and response: a collector in, a list out, or a
            // collector name in.
            final Service<Metrics.TopicMetricCollector, Void, Object> put = (Service<Metrics.TopicMetricCollector, Void, Object>)
                services.get(CommonServices.PUT_TOPIC_METRIC_COLLECTOR.getID());
            final Service<Void, TopicMetricCollectorList, Object> list = (Service<Void, TopicMetricCollectorList, Object>)
                services.get(CommonServices.LIST_TOPIC_METRIC_COLLECTORS.getID());
            final Service<String, Void, Object> remove = (Service<String, Void, Object>)
                services.get(CommonServices.REMOVE_TOPIC_METRIC_COLLECTOR.getID());

            // A null session context; get blocks until the put completes and rethrows any failure
            // as an ExecutionException, failing the test.
            put.onRequest(null, collector).toCompletableFuture().get();
            // The listed collectors must equal the one put, and nothing else.
            assertEquals(List.of(collector), list.onRequest(null, null).toCompletableFuture().get().getCollectors());
            // Removal takes the collector's name, not the collector.
            remove.onRequest(null, "prices").toCompletableFuture().get();
            assertEquals(List.of(), list.onRequest(null, null).toCompletableFuture().get().getCollectors());
            // Stopped after the last check while the thread pools are still live.
            services.stop();
        }
        finally {
            threadPools.dispose();
            executionPools.dispose();
            background.dispose();
        }
    }

    @Test
    void topicsBeyondACollectorsMaximumGroupsShareItsOverflowGroup() {
        // The matcher registers the group metrics here, and the assertion reads them back.
        final DiffusionMetricRegistryImpl registry = new DiffusionMetricRegistryImpl();
        // The same index is given to the matcher and used by the loop, so the topics are matched
        // against the collector put here.
        final TopicMetricCollectorIndexImpl index = new TopicMetricCollectorIndexImpl(new TopicMetricsImpl());
        // Built directly and never started. The management and file store stubs have no answers,
        // and put gets a null first argument. The collector allows one group and groups by the
        // first two path parts.
        new TopicMetricCollectorMatcherImpl(new TopicTreeImpl(), new ServerTopicSelectorParserImpl(new SimpleCache<>()),
            registry, stub(ManagementService.class, Map.of()), stub(TopicMetricCollectorFileStore.class, Map.of()), index)
            .put(null, new TopicMetricCollectorBuilder(new TopicSelectorsImpl())
                .groupByTopicType(true)
                .groupByPathPrefixParts(2)
                .maximumGroups(1)
                .create("prices", "?prices//"));
        // With two prefix parts, "prices/a" gives the group key "prices/a" plus STRING and takes
        // the only group; "prices/b" and "prices/c" would each need a second group.
        for (String path : List.of("prices/a", "prices/b", "prices/c")) {
            // The stubbed topic answers only its path and its type.
            index.metricsFor(stub(TopicInfo.class, Map.of("getPath", path, "getTopicType", TopicType.STRING)));
        }
        // The first topic's group, then one overflow group for the others, "..." for each group-by key
        assertEquals(Set.of(List.of("prices", "prices/a", "STRING"), List.of("prices", "...", "...")),
            registry.getRegisteredMetrics().keySet().stream().map(MeasuredEntityName::getDimensionValues)
                .collect(Collectors.toSet()));
    }
}
