/*
 * Tests the branch mapping table services end to end through a real file store. A table is put
 * into one services instance and an invalid table is refused; the store is then stopped. A second
 * services instance, with a new tree and a new store over the same home directory, restores the
 * table when started. The restored tree is checked for branch membership, for the reverse lookup
 * from topic path to session path, and for the session filter of each mapping. Both stores share
 * the thread pools built at the start, and the test disposes of those pools at the end.
 */
package com.dortaria.diffusion.sessiontrees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.persistence.file.BranchMappingTableFileStoreImpl;
import com.dortaria.diffusion.persistence.file.FileRecordFactoriesImpl;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Branch mapping tables put into the branch mapping tree by the table services, and restored
 * from the file store into a new tree after a restart.
 * <p>
 * The target topic of a session path is not asked for here: that takes a {@code ClientSession},
 * of which the program has no implementation.
 */
class BranchMappingTreeImplTest {

    @TempDir
    Path home;

    /**
     * Each call builds a new store over the same temporary home, which is how the second services
     * instance reads what the first one persisted.
     */
    private BranchMappingTableFileStoreImpl store(ServerThreadPoolManager threadPools, ServerConfigImpl serverConfig)
        throws Exception {
        // Only the home and etc directories are real paths; the licence, ext and keystore paths
        // are null and the properties are empty.
        final BootstrapConfig bootstrap = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        return new BranchMappingTableFileStoreImpl(
            new FileRecordFactoriesImpl(serverConfig, new ThreadSafeBufferPool(1, 1, 16, 0, "test"),
                new DirectoriesImpl(bootstrap, serverConfig), threadPools, null),
            threadPools,
            new BranchMappingTablePersistenceSerialiser(
                new PicoSerialisationContextBuilder().add(BranchMappingTableSerialiser.class).build()));
    }

    private static BranchMappingTableServicesImpl services(BranchMappingTableFileStore store, BranchMappingTree tree) {
        // The two-argument listener does nothing, so the tree and the store are the only things a
        // put changes.
        return new BranchMappingTableServicesImpl(store, tree, new SessionIndexImpl(), (branch, mappings) -> { }, null);
    }

    @Test
    void mapsSessionPathsToTopicsForMatchingSessionsAfterARestart() throws Exception {
        final ServerConfigImpl serverConfig = new ServerConfigImpl();
        // A single inbound pool of size one is declared and named as the inbound pool before the
        // pool managers are built from this config.
        serverConfig.getThreads().addPool("Inbound").setSize(1);
        serverConfig.getThreads().setInboundPool("Inbound");
        final BackgroundThreadPoolImpl background = new BackgroundThreadPoolImpl(serverConfig.getThreads());
        final ExecutionPoolManager executionPools = new ExecutionPoolManager(serverConfig.getThreads(), background);
        final ServerThreadPoolManager threadPools =
            new ServerThreadPoolManager(serverConfig.getThreads(), executionPools, background);
        try {
            // Mappings are tried in order: sessions with Department 'sales' map to topics/sales,
            // and any other session falls through to the all mapping and topics/other.
            final SessionTrees.BranchMappingTable table = new BranchMappingTableBuilder()
                .addBranchMapping("Department is 'sales'", "topics/sales")
                .addBranchMapping("all", "topics/other")
                .create("sessions/prices");
            final BranchMappingTableFileStoreImpl store = store(threadPools, serverConfig);
            final BranchMappingTableServicesImpl first =
                services(store, new BranchMappingTreeImpl(new TopicTreeImpl()));
            // On the restarted instance, start is what loads the persisted table into the new
            // tree.
            first.start();
            first.replaceLocal(table);
            // The filter "Department is" has no value, so validation refuses it; the restart shows
            // that only sessions/prices was stored.
            assertThrows(SessionTrees.InvalidBranchMappingException.class, () -> first.replaceLocal(
                new BranchMappingTableBuilder().addBranchMapping("Department is", "topics/x").create("sessions/x")));
            // The first store is stopped before a second store opens the same files.
            store.stop();

            final BranchMappingTree tree = new BranchMappingTreeImpl(new TopicTreeImpl());
            final BranchMappingTableServicesImpl restarted = services(store(threadPools, serverConfig), tree);
            restarted.start();
            assertEquals(List.of("sessions/prices"), restarted.getSessionTreeBranches());
            assertEquals(table, restarted.getBranchMappingTable("sessions/prices"));
            // Membership covers paths below the branch, not a sibling path under sessions.
            assertTrue(tree.belongsToSourceBranch("sessions/prices/eur"));
            assertFalse(tree.belongsToSourceBranch("sessions/other"));
            // topics/sales/eur lies under the first mapping's target, so it maps back to
            // sessions/prices/eur; topics/eur lies under no target and gives an empty set.
            assertEquals(Set.of("sessions/prices/eur"), tree.sessionPathsFor("topics/sales/eur"));
            assertEquals(Set.of(), tree.sessionPathsFor("topics/eur"));

            final List<InternalBranchMapping> mappings = tree.get("sessions/prices").getBranchMappings();
            // The restored mappings keep their order and filters: the first matches only
            // Department 'sales', and the second, all, matches a session from any department.
            assertTrue(mappings.get(0).test(SessionIndex.createSessionProperties(null, Map.of("Department", "sales"))));
            assertFalse(mappings.get(0).test(SessionIndex.createSessionProperties(null, Map.of("Department", "hr"))));
            assertTrue(mappings.get(1).test(SessionIndex.createSessionProperties(null, Map.of("Department", "hr"))));
        }
        finally {
            // Disposed in reverse order of creation, since the server pool manager was built over
            // the execution pools and the background pool.
            threadPools.dispose();
            executionPools.dispose();
            background.dispose();
        }
    }
}
