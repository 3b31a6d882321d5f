/*
 * Keeps the gateway clients held by GatewayServicesImpl in step with the cluster's serialised
 * copies, matched by each client's string key. Incoming objects are deserialised and put into the
 * delegate, and outgoing ones are serialised from a snapshot of the delegate's clients. A full
 * recovery holds the delegate's own lock, so its changes are not interleaved with registrations or
 * saves.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.serialisers.GatewayClientPersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Serialised object cluster services for gateway clients. The clients are
 * held in memory by {@link GatewayServicesImpl}, so the local objects are
 * serialised from it rather than read from a file store.
 */
@ThreadSafe
public final class ReplicationGatewayServicesImpl implements SerialisedObjectClusterServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationGatewayServicesImpl.class);

    private final GatewayServicesImpl theDelegate;
    private final GatewayClientPersistenceSerialiser theSerialiser;
    private final MultiplexerManager theMultiplexerManager;

    /**
     * Constructor.
     *
     * @param delegate           the gateway services holding the clients
     * @param serialiser         {@link GatewayClientPersistenceSerialiser}
     * @param multiplexerManager {@link MultiplexerManager}
     */
    public ReplicationGatewayServicesImpl(
        GatewayServicesImpl delegate,
        GatewayClientPersistenceSerialiser serialiser,
        MultiplexerManager multiplexerManager) {
        theDelegate = delegate;
        theSerialiser = serialiser;
        theMultiplexerManager = multiplexerManager;
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) throws SerialisedObjectException {
        theDelegate.replaceLocal(theSerialiser.deserialise(serialisedObject));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> objects) {
        // The delegate's synchronized methods lock this same object and the lock is reentrant. The
        // calls below therefore run under this one hold, and the set of names cannot go stale
        // during the loop.
        synchronized (theDelegate) {
            final Set<String> localNames = theDelegate.getClientObjects().stream()
                .map(client -> client.getKey().toStringKey())
                .collect(Collectors.toSet());
            // Example: with local clients a and b and cluster objects a and c, a is replaced, c is
            // added, and only b is left in localNames to be removed.
            for (SerialisedObject serialised : objects) {
                try {
                    final GatewayClient client = theSerialiser.deserialise(serialised);
                    theDelegate.replaceLocal(client);
                    localNames.remove(client.getKey().toStringKey());
                    // Each restored object is also broadcast to the multiplexer states.
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(serialised));
                }
                catch (SerialisedObjectException ex) {
                    // A failed object is skipped, but its name stays in localNames, so a local
                    // client of that name is removed below.
                    LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", serialised.getKey(), ex); //NON-NLS
                }
            }
            // Clients absent from the cluster are removed locally only
            localNames.forEach(theDelegate::removeLocal);
        }
    }

    @Override
    public void removeFromCluster(String name) {
        // Matches on the string key; a name with no client changes nothing.
        theDelegate.removeLocal(name);
    }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        // Serialises a copy of the clients taken under the delegate's lock.
        return theDelegate.getClientObjects().stream()
            .map(theSerialiser::serialise)
            .collect(Collectors.toList());
    }

    @Override
    public List<SerialisedKey.Type> getTypes() {
        return Collections.singletonList(SerialisedKey.Type.GATEWAY_CLIENT);
    }
}
