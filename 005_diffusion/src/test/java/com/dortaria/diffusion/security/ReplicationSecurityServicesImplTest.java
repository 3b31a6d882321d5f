/*
 * Tests that a security store update made through ReplicationSecurityServicesImpl on one member
 * can be rebuilt on another from what was logged. Each member has its own security and system
 * authentication stores under the temporary home. The services get proxies: thread pools that hand
 * back one background executor for every method, partition owners and multiplexer that answer
 * null, and a logger that appends each logged object to a list. A partition 0 router runs each
 * command locally. The owner's logged objects are then fed to a second member's
 * recoverFromCluster.
 */
package com.dortaria.diffusion.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectContainer;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStoreImpl;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.types.ErrorReportList;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Security store updates on the partition 0 owner, and the recovery of partition 0 by another
 * member from what the owner logged.
 */
class ReplicationSecurityServicesImplTest {

    @TempDir
    Path home;

    /**
     * The single-thread scheduler returned for every pool the services ask for; stopped after each
     * test.
     */
    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();

    @AfterEach
    void stop() {
        background.shutdownNow();
    }

    /**
     * An update made on the owner is found by a member that recovers partition 0 from the owner's
     * log, as the partition log holds it (one object per key, full stores recovered first).
     */
    @Test
    void aMemberRecoveringPartition0FromTheLogHasTheUpdate() throws Exception {
        // The owner's log: each object its logger receives, in order.
        final List<SerialisedObject> logged = new ArrayList<>();
        final ReplicationSecurityServicesImpl owner = services("owner", logged);
        // A null session and a script that isolates the path iso/a; get waits for the future from
        // the router.
        assertEquals(ErrorReportList.SUCCESS, owner.update(null, Model.ModelType.SECURITY,
            new SecurityCommandScript("isolate path \"iso/a\"")).get());

        // A second member with its own, separate persistence directory, so iso/a can reach it only
        // through recovery.
        final SecurityStoreImpl recovered = new SecurityStoreImpl(bootstrap("other"), directories("other"));
        recovered.start();
        // Recovers from the security stores found among the owner's logged objects only.
        services(recovered, "other", new ArrayList<>())
            .recoverFromCluster(new SerialisedObjectContainer(logged).getSecurityStores());

        // The recovered store's isolated paths must be exactly the updated one.
        assertEquals(Set.of("iso/a"), recovered.getModel().getIsolatedPaths());
    }

    /**
     * Starts a fresh security store for the member before building its services.
     */
    private ReplicationSecurityServicesImpl services(String member, List<SerialisedObject> logged) throws Exception {
        final SecurityStoreImpl security = new SecurityStoreImpl(bootstrap(member), directories(member));
        security.start();
        return services(security, member, logged);
    }

    private ReplicationSecurityServicesImpl services(
        SecurityStoreImpl security, String member, List<SerialisedObject> logged) throws Exception {
        // Each member creates and starts its own principals store from its own configuration.
        final SystemAuthenticationStoreImpl principals = new SystemAuthenticationStoreImpl(
            bootstrap(member), directories(member), new PasswordSchemesImpl(new SystemAuthenticationHandlerConfigImpl()));
        principals.start();
        // Every logger method adds its first argument, cast to SerialisedObject, to logged.
        final SerialisedObjectReplicationLogger logger = proxy(SerialisedObjectReplicationLogger.class,
            args -> logged.add((SerialisedObject) args[0]));
        return new ReplicationSecurityServicesImpl(security, principals,
            proxy(ServerThreadPools.class, args -> background), proxy(PartitionOwners.class, args -> null),
            new Partition0ServiceRouter() {
                // Treats this member as the partition 0 owner: the command runs here at once, and
                // an exception it throws is returned as a failed future instead of escaping.
                @Override
                public <T, R> CompletableFuture<R> callOrRoute(SessionDescription session,
                    ServiceDefinition<T, R> service, T command, Partition0Callable<R> toExecute) {
                    try {
                        return toExecute.call();
                    }
                    catch (Exception e) {
                        return CompletableFuture.failedFuture(e);
                    }
                }
            },
            proxy(MultiplexerManager.class, args -> null), logger);
    }

    /**
     * Answers a proxied call from its arguments alone.
     */
    private interface Call {
        Object apply(Object[] args);
    }

    /**
     * Every method of the proxy gets the same answer from call, whatever its name; a method
     * without parameters passes null arguments.
     */
    private static <T> T proxy(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> call.apply(args)));
    }

    private Directories directories(String member) {
        final Path persistence = home.resolve(member);
        // Every Directories method returns the member's persistence directory, created on first
        // use; createDirectories leaves an existing one alone, and its checked exception is
        // rethrown unchecked because Call cannot throw.
        return proxy(Directories.class, args -> {
            try {
                return Files.createDirectories(persistence);
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private BootstrapConfig bootstrap(String member) {
        // A per-member etc directory, such as owner-etc; it is only named here, not created.
        final Path etc = home.resolve(member + "-etc");
        return new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return etc; }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
    }
}
