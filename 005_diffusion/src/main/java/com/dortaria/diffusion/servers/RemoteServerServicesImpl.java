package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServerExistsException;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryAcceptor;
import com.dortaria.diffusion.client.features.control.RemoteServers.SecondaryInitiator;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.replication.ReplaceableReplicableServices;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Contains the services for remote servers.
 * <P>
 * Manages remote servers.
 * Thread-safe implementation.
 *
 */
@ThreadSafe
public class RemoteServerServicesImpl implements RemoteServerServices, ReplaceableReplicableServices<RemoteServerDefinition> { //CS:OFF: RedundantModifier

    /** Default values for possible options of secondary initiators */
    static final Map<ConnectionOption, String> DEFAULT_SECONDARY_INITIATOR_OPTIONS;

    /** Default values for possible options of secondary acceptors */
    static final Map<ConnectionOption, String> DEFAULT_SECONDARY_ACCEPTOR_OPTIONS;

    /**
     * Maximum timeout (as milliseconds). This is an arbitrary large amount which is small enough to fit into an
     * <code>int</code>.
     */
    static final long MAXIMUM_TIMEOUT;

    /** Validators for each option. */
    private static final Map<ConnectionOption, ConnectionOptionValidator> OPTION_VALIDATORS;

    /**
     * Version of {@link CheckRemoteServerResult} returned when remote server doesn't exist.
     */
    static final CheckRemoteServerResult CHECK_MISSING = new CheckRemoteServerResultImpl(ConnectionState.MISSING, "");

    static {
        // Defaults are strings because options are held as strings. Each default lies within its
        // validator's range, e.g. 1048576 against a minimum of 1024.
        @SuppressWarnings("PMD.CollectionInitShouldAssignCapacity")
        final var options = new HashMap<ConnectionOption, String>(8);
        options.put(ConnectionOption.CONNECTION_TIMEOUT, Integer.toString(2000));
        options.put(ConnectionOption.INPUT_BUFFER_SIZE, "1048576");
        options.put(ConnectionOption.MAXIMUM_QUEUE_SIZE, "10000");
        options.put(ConnectionOption.OUTPUT_BUFFER_SIZE, "1048576");
        options.put(ConnectionOption.RECONNECTION_TIMEOUT, Integer.toString(60000));
        options.put(ConnectionOption.RECOVERY_BUFFER_SIZE, "10000");
        options.put(ConnectionOption.RETRY_DELAY, "1000");
        options.put(ConnectionOption.WRITE_TIMEOUT, Integer.toString(2000));
        DEFAULT_SECONDARY_INITIATOR_OPTIONS = Collections.unmodifiableMap(options);

        // Acceptor defaults are the initiator defaults without reconnection timeout, recovery
        // buffer size and retry delay, which leaves five options.
        final var acceptorOptions = new HashMap<>(DEFAULT_SECONDARY_INITIATOR_OPTIONS);
        acceptorOptions.remove(ConnectionOption.RECONNECTION_TIMEOUT);
        acceptorOptions.remove(ConnectionOption.RECOVERY_BUFFER_SIZE);
        acceptorOptions.remove(ConnectionOption.RETRY_DELAY);
        DEFAULT_SECONDARY_ACCEPTOR_OPTIONS = Collections.unmodifiableMap(acceptorOptions);

        // One hour, which is 3,600,000 ms. This is far below Integer.MAX_VALUE (2,147,483,647), so
        // any timeout that passes validation against it still fits an int.
        MAXIMUM_TIMEOUT = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

        @SuppressWarnings("PMD.CollectionInitShouldAssignCapacity")
        final var validators = new HashMap<ConnectionOption, ConnectionOptionValidator>(8);
        validators.put(
            ConnectionOption.CONNECTION_TIMEOUT,
            new ConnectionOptionValidator(ConnectionOption.CONNECTION_TIMEOUT, 1, MAXIMUM_TIMEOUT));
        // 1L << 10 is 1024, the same minimum as the output buffer size.
        validators.put(
            ConnectionOption.INPUT_BUFFER_SIZE,
            new ConnectionOptionValidator(ConnectionOption.INPUT_BUFFER_SIZE, 1L << 10, Integer.MAX_VALUE));
        validators.put(
            ConnectionOption.MAXIMUM_QUEUE_SIZE,
            new ConnectionOptionValidator(ConnectionOption.MAXIMUM_QUEUE_SIZE, 100, Integer.MAX_VALUE));
        validators.put(
            ConnectionOption.OUTPUT_BUFFER_SIZE,
            new ConnectionOptionValidator(ConnectionOption.OUTPUT_BUFFER_SIZE, 1024, Integer.MAX_VALUE));
        // These three options allow zero, unlike the two timeouts, whose minimum is 1.
        validators.put(
            ConnectionOption.RECONNECTION_TIMEOUT,
            new ConnectionOptionValidator(ConnectionOption.RECONNECTION_TIMEOUT, 0, Integer.MAX_VALUE));
        validators.put(
            ConnectionOption.RECOVERY_BUFFER_SIZE,
            new ConnectionOptionValidator(ConnectionOption.RECOVERY_BUFFER_SIZE, 0, Integer.MAX_VALUE));
        validators.put(
            ConnectionOption.RETRY_DELAY,
            new ConnectionOptionValidator(ConnectionOption.RETRY_DELAY, 0, Integer.MAX_VALUE));
        validators.put(
            ConnectionOption.WRITE_TIMEOUT,
            new ConnectionOptionValidator(ConnectionOption.WRITE_TIMEOUT, 1, MAXIMUM_TIMEOUT));
        OPTION_VALIDATORS = validators;
    }

    /**
     * Locking timeout in milliseconds.
     */
    protected static final long LOCK_TIMEOUT = 5_000L;

    /** Map of known remote servers indexed by name. */
    @GuardedBy("theServersLock")
    private final Map<String, RemoteServerDefinition> theRemoteServers = new ConcurrentHashMap<>();

    /** Lock to prevent race conditions when updating servers. */
    private final ReentrantLock theServersLock = new ReentrantLock(true);

    /** Manager to handle remote servers. */
    private final RemoteServerManager theRemoteServerManager;

    /** File store for remote servers. */
    private final RemoteServerFileStore theFileStore;

    /** Lock timeout. */
    private final long theLockTimeout;

    /** Has this started?. */
    private final AtomicBoolean thisIsStarted = new AtomicBoolean(false);

    /**
     * Constructor.
     *
     * @param remoteServerManager a manager for remote server connections
     * @param fileStore a file store for remote server definitions.
     */
    public RemoteServerServicesImpl(RemoteServerManager remoteServerManager, RemoteServerFileStore fileStore) {
        // Uses LOCK_TIMEOUT of 5,000 ms.
        this(remoteServerManager, fileStore, LOCK_TIMEOUT);
    }

    /**
     * Constructor.
     *
     * @param remoteServerManager a manager for remote server connections
     * @param fileStore a file store for remote server definitions.
     * @param lockTimeout a timeout to wait for locking to prevent hanging when locks are not released
     */
    /* package */ RemoteServerServicesImpl(
        RemoteServerManager remoteServerManager,
        RemoteServerFileStore fileStore,
        long lockTimeout) {
        theRemoteServerManager = remoteServerManager;
        theFileStore = fileStore;
        theLockTimeout = lockTimeout;
    }

    @Override
    public final void start() {
        // Only the first start after construction or after stop restores from the file store;
        // further calls do nothing.
        if (thisIsStarted.compareAndSet(false, true)) {
            final var remoteServers = new ArrayList<RemoteServerDefinition>();

            lock();
            try {
                // Restored definitions go into the map under the lock. They are also collected so
                // the manager can be loaded once the lock is released.
                theFileStore.restore(remoteServer -> {
                    theRemoteServers.put(remoteServer.getName(), remoteServer);
                    remoteServers.add(remoteServer);
                });
            }
            finally {
                unlock();
            }

            // Called outside the lock, with the whole restored list at once.
            theRemoteServerManager.loadRemoteServers(remoteServers);
        }
    }

    @Override
    public final void stop() {
        // Only a started instance shuts the manager down, so stop before start, or a second stop,
        // does nothing. A later start restores from the file store again.
        if (thisIsStarted.compareAndSet(true, false)) {
            theRemoteServerManager.shutDown();
        }
    }

    @Override
    public CompletableFuture<CreateRemoteServerResult> createRemoteServer(
        SessionDescription session,
        RemoteServerDefinition remoteServer) {
        // Waits at most the lock timeout. On timeout or interrupt the future fails with
        // CancellationException, so the caller is never blocked indefinitely.
        if (tryLock()) {
            try {
                final RemoteServerDefinition newServer;
                try {
                    // Validation comes before storing. A definition with errors or a duplicate
                    // name therefore never reaches the map, the file store or the manager.
                    newServer = validateRemoteServer(remoteServer);
                    putNewServer(newServer);
                    return
                        CompletableFuture.completedFuture(CreateRemoteServerResult.success(newServer));
                }
                catch (RemoteServerExistsException ex) {
                    // A duplicate name fails the future exceptionally. Validation errors instead
                    // complete it normally with an error result.
                    final var cf = new CompletableFuture<CreateRemoteServerResult>();
                    cf.completeExceptionally(ex);
                    return cf;
                }
                catch (ErrorReportsException ex) {
                    return
                        CompletableFuture.completedFuture(
                            CreateRemoteServerResult.errors(ex.getReports()));
                }
            }
            finally {
                unlock();
            }
        }
        else {
            final var cf = new CompletableFuture<CreateRemoteServerResult>();
            cf.completeExceptionally(new CancellationException("Request timed out or interrupted"));
            return cf;
        }
    }

    /**
     * Validates definition of a remote server.
     *
     * @param remoteServer the definition of the remote server
     * @return the validated remote server
     * @throws RemoteServerExistsException if the named remote source exists
     * @throws ErrorReportsException if there are validation errors in the definition
     */
    @GuardedBy("caller")
    protected final RemoteServerDefinition validateRemoteServer(RemoteServerDefinition remoteServer)
        throws RemoteServerExistsException, ErrorReportsException {
        final var name = remoteServer.getName();
        // Checked first, so a duplicate name is reported even when the definition also has
        // validation errors.
        if (theRemoteServers.containsKey(name)) {
            throw new RemoteServerExistsException("Remote server named '" + name + "' already exists");
        }

        switch (remoteServer.getType()) {
        case PRIMARY_INITIATOR:
            // A primary initiator is returned as given. Only secondaries have their options merged
            // with defaults.
            return validatePrimaryInitiator(remoteServer);

        case SECONDARY_ACCEPTOR:
            return remoteServer.withOptions(validateSecondaryAcceptor(remoteServer));

        case SECONDARY_INITIATOR:
            return remoteServer.withOptions(validateSecondaryInitiator(remoteServer));

        default:
            // Thrown with no reports, so the caller gets an error result with an empty report
            // list.
            throw new ErrorReportsException("Unknown type", Collections.emptyList());
        }
    }

    /**
     * Validates definition of a primary initiator.
     *
     * @param primaryInitiator the definition of the primary initiator
     * @return the validated primary initiator
     * @throws ErrorReportsException if there are errors in the definition
     */
    private static RemoteServerDefinition validatePrimaryInitiator(RemoteServerDefinition primaryInitiator)
        throws ErrorReportsException {
        final var errors = new ArrayList<ErrorReport>();

        // Each invalid URL adds its own report. An empty URL list adds none.
        for (final var url : primaryInitiator.getUrls()) {
            try {
                DiffusionURI.parse(url);
            }
            catch (IllegalArgumentException ex) {
                errors.add(new ErrorReportImpl("Url " + url + " is invalid"));
            }
        }

        // The int retry delay is turned into a string to reuse the RETRY_DELAY range of 0 to
        // Integer.MAX_VALUE. The normalised string that comes back is discarded.
        OPTION_VALIDATORS
            .get(ConnectionOption.RETRY_DELAY)
            .validate(Integer.toString(primaryInitiator.getRetryDelay()), errors);

        // All errors are collected before throwing, so one exception reports every problem in the
        // definition.
        if (!errors.isEmpty()) {
            throw new ErrorReportsException("Validation Errors", errors);
        }

        return primaryInitiator;
    }

    /**
     * Validates definition of a secondary initiator.
     *
     * @param secondaryInitiator the definition of the secondary initiator
     * @return the validated connection options, including defaults
     * @throws ErrorReportsException if there are errors in the definition
     */
    private static Map<ConnectionOption, String> validateSecondaryInitiator(SecondaryInitiator secondaryInitiator)
        throws ErrorReportsException {
        final var errors = new ArrayList<ErrorReport>();

        final var url = secondaryInitiator.getUrl();
        try {
            DiffusionURI.parse(url);
        }
        catch (IllegalArgumentException ex) {
            errors.add(new ErrorReportImpl("Url " + url + " is invalid"));
        }

        // Starts from a fresh copy of the defaults. Supplied options override it without touching
        // the shared map, and unsupplied options keep their defaults.
        final var options = new HashMap<>(DEFAULT_SECONDARY_INITIATOR_OPTIONS);

        // Each supplied value is stored in its validated form, and every failure is added to the
        // same error list.
        secondaryInitiator
            .getConnectionOptions()
            .forEach((k, v) -> options.put(k, OPTION_VALIDATORS.get(k).validate(v, errors)));

        if (!errors.isEmpty()) {
            throw new ErrorReportsException("Validation Errors", errors);
        }

        return options;
    }

    /**
     * Validates definition of a secondary acceptor.
     *
     * @param secondaryAcceptor the definition of the secondary acceptor
     * @return the validated connection options, including defaults
     * @throws ErrorReportsException if there are errors in the definition
     */
    private static Map<ConnectionOption, String> validateSecondaryAcceptor(SecondaryAcceptor secondaryAcceptor)
        throws ErrorReportsException {
        final var errors = new ArrayList<ErrorReport>();

        final var options = new HashMap<>(DEFAULT_SECONDARY_ACCEPTOR_OPTIONS);

        secondaryAcceptor
            .getConnectionOptions()
            .forEach((k, v) -> options.put(k, OPTION_VALIDATORS.get(k).validate(v, errors)));

        if (!errors.isEmpty()) {
            throw new ErrorReportsException("Validation Errors", errors);
        }

        return options;
    }

    /**
     * Creates a new remote server.
     *
     * @param server new remote source definition
     */
    @GuardedBy("caller")
    protected final void putNewServer(RemoteServerDefinition server) {
        // The order is map, then file store, then manager. The caller must hold the lock so that
        // the name check in validateRemoteServer and this insert act as one step.
        theRemoteServers.put(server.getName(), server);
        theFileStore.add(server);
        theRemoteServerManager.newRemoteServer(server);
    }

    @Override
    public CompletableFuture<Void> removeRemoteServer(SessionDescription session, String name) {
        if (tryLock()) {
            try {
                // An unknown name is not an error; the future still completes normally.
                remove(name);
                return CompletableFuture.completedFuture(null);
            }
            finally {
                unlock();
            }
        }
        final var cf = new CompletableFuture<Void>();
        cf.completeExceptionally(new CancellationException("Request timed out or interrupted"));
        return cf;
    }

    /**
     * Use when already holding the lock.
     *
     * @param name Name of remote server to remove
     */
    private void remove(String name) {
        // The file store and manager are called only when the map held the name, so a second
        // removal has no further effect.
        if (theRemoteServers.remove(name) != null) {
            theFileStore.remove(name);
            theRemoteServerManager.removeRemoteServer(name);
        }
    }

    @Override
    public void removeLocal(String name) {
        // Blocks without a timeout, unlike the request paths, which use tryLock.
        lock();
        try {
            remove(name);
        }
        finally {
            unlock();
        }
    }

    /**
     * Test if a remote source exists.
     *
     * @param name remote server name
     * @return <code>true</code> if the named remote server exists, <code>false</code> otherwise.
     */
    @GuardedBy("caller")
    protected final boolean hasRemoteServer(String name) {
        return theRemoteServers.containsKey(name);
    }

    @Override
    public final void replaceLocal(RemoteServerDefinition server) {
        lock();
        try {
            // The whole replacement runs inside compute, so the store and manager changes happen
            // while the map entry for the name is being updated.
            theRemoteServers.compute(server.getName(), (k, v) -> {
                if (v != null) {
                    // An equal definition leaves the file store and manager untouched. The map
                    // entry is still set to the supplied instance, because compute always returns
                    // server.
                    if (!v.equals(server)) {
                        // The old definition leaves the store and manager before the new one is
                        // added, the same order as a remove followed by a create.
                        theFileStore.remove(k);
                        theRemoteServerManager.removeRemoteServer(k);

                        theFileStore.add(server);
                        theRemoteServerManager.newRemoteServer(server);
                    }
                }
                else {
                    theFileStore.add(server);
                    theRemoteServerManager.newRemoteServer(server);
                }
                return server;
            });
        }
        finally {
            unlock();
        }
    }

    /**
     * Get a list of known remote server names.
     *
     * @return list of names
     */
    protected final List<String> getRemoteServerNames() {
        // A copy of the keys, read without the lock.
        return new ArrayList<>(theRemoteServers.keySet());
    }

    @Override
    public final List<RemoteServer> getRemoteServers() {
        // Read without the lock. ConcurrentHashMap iteration is weakly consistent, so a concurrent
        // create or remove may or may not be seen.
        final var servers = new ArrayList<RemoteServer>(theRemoteServers.size());
        theRemoteServers.values().forEach(server -> servers.add(RemoteServerImpl.create(server)));
        return servers;
    }

    /**
     * Get the store for persisting remote servers.
     *
     * @return the store
     */
    protected final RemoteServerFileStore getFileStore() {
        return theFileStore;
    }

    @Override
    public final CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String remoteServerName) {
        // The lock covers only the existence check and the hand-off to the manager. The returned
        // future may complete after the lock is released.
        if (tryLock()) {
            try {
                if (hasRemoteServer(remoteServerName)) {
                    return theRemoteServerManager.checkRemoteServer(remoteServerName);
                }
                else {
                    return CompletableFuture.completedFuture(CHECK_MISSING);
                }
            }
            finally {
                unlock();
            }
        }
        else {
            // Unlike the other request paths, a lock timeout here completes normally with a FAILED
            // state instead of failing the future.
            return
                CompletableFuture.completedFuture(
                    new CheckRemoteServerResultImpl(
                        ConnectionState.FAILED,
                        "Timed out waiting for lock or request interrupted"));
        }
    }

    @Override
    public CompletableFuture<Void> registerSecondaryAcceptor(
        InternalClient internalClient,
        String serverName,
        String requestId) {

        if (tryLock()) {
            try {
                final var remoteServer = theRemoteServers.get(serverName);
                // Only a primary initiator accepts registrations. A missing server and a server of
                // another type get the same CancellationException.
                if (remoteServer != null && remoteServer.getType() == RemoteServer.Type.PRIMARY_INITIATOR) {
                    return
                        theRemoteServerManager.registerSecondaryAcceptor(
                            internalClient,
                            serverName,
                            requestId);
                }
                final var cf = new CompletableFuture<Void>();
                cf.completeExceptionally(
                    new CancellationException("Primary initiator '" + serverName + "' does not exist"));
                return cf;
            }
            finally {
                unlock();
            }
        }
        else {
            final var cf = new CompletableFuture<Void>();
            cf.completeExceptionally(new CancellationException("Request timed out or interrupted"));
            return cf;
        }
    }

    /**
     * Lock the servers lock.
     */
    protected final void lock() {
        theServersLock.lock();
    }

    /**
     * Try to lock the servers lock.
     *
     * @return True if lock was successful.
     */
    protected final boolean tryLock() {
        try {
            // The lock is fair, so waiting threads acquire it in arrival order. An interrupt while
            // waiting gives false, the same as a timeout.
            return theServersLock.tryLock(theLockTimeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex) {
            return false;
        }
    }

    /**
     * Unlock the servers lock.
     */
    protected final void unlock() {
        theServersLock.unlock();
    }

    /**
     * Immutable connection option validator.
     *
     */
    private static final class ConnectionOptionValidator {

        /**
         * Option.
         */
        private final ConnectionOption option;

        /**
         * Minimum value.
         */
        private final long min;

        /**
         * Maximum value.
         */
        private final long max;

        /**
         * Constructor.
         *
         * @param option option being validated
         * @param min minimum value
         * @param max maximum value
         */
        private ConnectionOptionValidator(ConnectionOption option, long min, long max) {
            this.option = option;
            this.min = min;
            this.max = max;
        }

        /**
         * Validate value.
         *
         * @param value value to validate
         * @param errors a list to which errors will be added
         * @return the supplied value, possibly corrected
         */
        private String validate(String value, List<ErrorReport> errors) {
            final long longValue;

            try {
                longValue = Long.parseLong(value);
            }
            catch (NumberFormatException ex) {
                errors.add(new ErrorReportImpl(option + " value '" + value + "' is not numeric"));
                // On any error the original string is returned. The caller then throws because
                // errors is non-empty, so this value is never stored.
                return value;
            }

            // Both bounds are inclusive.
            if (longValue < min) {
                errors.add(new ErrorReportImpl(
                    option + " value '" + value + "' is less than minimum of " + min));
                return value;
            }

            if (longValue > max) {
                errors.add(new ErrorReportImpl(
                    option + " value '" + value + "' is greater than maximum of " + max));
                return value;
            }

            // Returns the parsed number rendered again, which drops a leading '+' and leading
            // zeros, e.g. "+0100" becomes "100".
            return Long.toString(longValue);
        }
    }
}
