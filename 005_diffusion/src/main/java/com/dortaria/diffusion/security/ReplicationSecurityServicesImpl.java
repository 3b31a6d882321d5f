/*
 * Keeps the security and system authentication stores consistent across a cluster. Edits made
 * through doUpdate and compaction are applied where partition 0 is owned, and there the result is
 * written to the replication log and broadcast as a SerialisedObject. Incoming objects reach
 * replaceFromCluster, which either applies an update script or replaces the whole model.
 * recoverFromCluster rebuilds both stores from the cluster's objects, or falls back to the local
 * models. Each object is zlib-compressed UTF-8 text keyed by the model type's name, with key type
 * SECURITY_STORE for a whole model and SECURITY_STORE_UPDATE for a script.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.api.internal.topic.NotPartitionOwnerException;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;
import com.dortaria.diffusion.server.security.persistence.store.UpdateStoreException;
import com.dortaria.diffusion.server.security.persistence.store.security.UpdatableSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UpdatableSystemAuthenticationStore;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.CharsetUtils;
import org.jctools.queues.MessagePassingQueue;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;
import java.util.zip.InflaterInputStream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

@Immutable
public final class ReplicationSecurityServicesImpl
    extends SecurityServicesImpl
    implements ReplicationSecurityServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationSecurityServicesImpl.class);

    private final PartitionOwners thePartitionOwners;
    private final Partition0ServiceRouter thePartition0ServiceRouter;
    private final MultiplexerManager theMultiplexerManager;
    private final SerialisedObjectReplicationLogger theReplicationLogger;

    public ReplicationSecurityServicesImpl(
        UpdatableSecurityStore securityStore,
        UpdatableSystemAuthenticationStore systemAuthenticationStore,
        ServerThreadPools serverThreadPools,
        PartitionOwners partitionOwners,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger) {
        super(securityStore, systemAuthenticationStore, serverThreadPools);
        thePartitionOwners = partitionOwners;
        thePartition0ServiceRouter = partition0ServiceRouter;
        theMultiplexerManager = multiplexerManager;
        theReplicationLogger = replicationLogger;
    }

    /**
     * Runs on the partition 0 owner, or is routed there. A failed update returns its errors, and
     * nothing is logged or broadcast. On success, the script returned by store.update, not the
     * submitted one, is compressed and broadcast, and the whole updated store is logged: the log
     * keeps one object per key and recovery reads only full stores.
     */
    @Override
    protected <M extends Model> CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription session,
        UpdatableStore<M> store,
        SecurityCommandScript commandScript) {

        // The model type picks the service the update is routed under: SECURITY goes to
        // UPDATE_SECURITY, and any other type goes to UPDATE_SYSTEM_AUTHENTICATION.
        Model.ModelType type = store.getModelType();
        return thePartition0ServiceRouter
            .callOrRoute(
                session,
                type == Model.ModelType.SECURITY
                    ? CommonServices.UPDATE_SECURITY
                    : CommonServices.UPDATE_SYSTEM_AUTHENTICATION,
                commandScript,
                () -> {
                    String script;
                    try {
                        script = store.update(commandScript.getScript());
                    } catch (UpdateStoreException ex) {
                        return CompletableFuture.completedFuture(new ErrorReportList(ex.getErrors()));
                    }
                    // serialiseModel reads the store after store.update has applied the script, so
                    // the logged model already includes this change. If logging throws, the
                    // broadcast below is skipped.
                    SerialisedObject update = serialiseUpdate(type, script);
                    theReplicationLogger.logSerialisedObject(serialiseModel(type));
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(update));
                    return CompletableFuture.completedFuture(ErrorReportList.SUCCESS);
                });
    }

    @Override
    protected void compact(Model.ModelType type) {
        // A server that does not own partition 0 skips compaction here entirely.
        if (!thePartitionOwners.forPartition(0, (partitionGeneration, owned) -> owned)) {
            return;
        }
        UpdatableStore<?> store = getStore(type);
        // store.compact is given a function that pairs each Appendable with the compressing writer
        // in a TeeAppendable; newStore is built from what reaches that writer.
        SerialisedObject newStore = compress(
            type, writer -> store.compact(a -> new TeeAppendable(a, writer)));
        // Ownership is checked again after compaction because it can change while compacting. Only
        // a current owner logs and broadcasts the new store.
        thePartitionOwners.forPartition(0, (partitionGeneration, owned) -> {
            if (owned) {
                try {
                    theReplicationLogger.logSerialisedObject(newStore);
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(newStore));
                } catch (NotPartitionOwnerException e) {
                    // Assume no longer partition owner, so compaction broadcast/log is not needed.
                    LOG.debug("Failed to log serialised object", e);
                }
            }
            // The callback's result is not used here; null satisfies its return type.
            return null;
        });
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) {
        // The key name gives the model type, and the key type decides below whether the object is
        // a script or a whole model.
        replaceFromCluster(serialisedType(serialisedObject), serialisedObject);
    }

    private <T extends Model> Void replaceFromCluster(
        Model.ModelType modelType,
        SerialisedObject serialisedObject) {

        UpdatableStore<T> store = getStore(modelType);
        try {
            // An update script is applied to the current model; anything else is parsed as a
            // complete model and replaces it.
            if (serialisedObject.getType() == SerialisedKey.Type.SECURITY_STORE_UPDATE) {
                store.update(deserialiseUpdate(serialisedObject));
            } else {
                try (Reader reader = newDeserialisationReader(serialisedObject)) {
                    store.replace(store.parseModel(reader));
                }
            }
        } catch (DataFormatException | IOException | UpdateStoreException ex) {
            // Errors are logged with the object's key and not rethrown, so one bad object does not
            // stop the caller.
            logError(serialisedObject.getKey(), ex);
        }
        return null;
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> serialisedStores)
        throws NotPartitionOwnerException {
        // Objects are grouped by the model type named in their key. A type with no objects gets an
        // empty list and so falls back to its local store.
        Map<Model.ModelType, List<SerialisedObject>> partitioned = serialisedStores
            .stream()
            .collect(Collectors.groupingBy(ReplicationSecurityServicesImpl::serialisedType));

        // System authentication is recovered before security, so a NotPartitionOwnerException from
        // the first call leaves security unrecovered.
        recoverFromCluster(
            Model.ModelType.SYSTEM_AUTHENTICATION,
            partitioned.getOrDefault(Model.ModelType.SYSTEM_AUTHENTICATION, Collections.emptyList()));

        recoverFromCluster(
            Model.ModelType.SECURITY,
            partitioned.getOrDefault(Model.ModelType.SECURITY, Collections.emptyList()));
    }

    private <T extends Model> void recoverFromCluster(
        Model.ModelType modelType,
        List<SerialisedObject> objects) throws NotPartitionOwnerException {

        int size = objects.size();
        if (size == 0) { // no cluster store, so use local memory store
            restoreFromMemory(modelType);
            return;
        }
        UpdatableStore<T> store = getStore(modelType);
        T parsed;
        // All objects for one type are decompressed and read back to back as a single text, so
        // several objects yield one parsed model.
        try (Reader in = compositeDeserialisationReader(objects)) {
            parsed = store.parseModel(in);
        } catch (IOException | UpdateStoreException ex) {
            // A parse failure is logged under the first object, and the local model is logged and
            // broadcast instead; the store is left unchanged.
            logError(objects.get(0), ex);
            restoreFromMemory(modelType);
            return;
        }
        store.replace(parsed);

        SerialisedObject serialised;
        // A single object already holds this model as received, so it is rebroadcast as it is;
        // several objects are folded into one freshly serialised object. Unlike restoreFromMemory,
        // nothing is written to the replication log here.
        if (size == 1) {
            // No need to serialise if exactly one store.
            serialised = objects.get(0);
            assert serialised.getType() == SerialisedKey.Type.SECURITY_STORE : serialised;
        } else {
            serialised = serialise(parsed);
        }
        theMultiplexerManager.broadcast(s -> s.serialisedObject(serialised));
    }

    @Override
    public void removeFromCluster(String name) { /*nothing to do*/ }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        // Both models as whole-store objects, security first.
        return Arrays.asList(
            serialiseModel(Model.ModelType.SECURITY),
            serialiseModel(Model.ModelType.SYSTEM_AUTHENTICATION));
    }

    @Override
    public List<SerialisedKey.Type> getTypes() {
        // The key types this service accepts: whole stores and update scripts.
        return Arrays.asList(SerialisedKey.Type.SECURITY_STORE, SerialisedKey.Type.SECURITY_STORE_UPDATE);
    }

    /**
     * Publishes the local model, logged first and then broadcast, so a NotPartitionOwnerException
     * from the log prevents the broadcast and reaches the caller.
     */
    private void restoreFromMemory(Model.ModelType type) throws NotPartitionOwnerException {
        SerialisedObject serialised = serialiseModel(type);
        theReplicationLogger.logSerialisedObject(serialised);
        theMultiplexerManager.broadcast(state -> state.serialisedObject(serialised));
    }

    private SerialisedObject serialiseModel(Model.ModelType type) {
        return serialise(getStore(type).getModel());
    }

    private static <T extends Model> SerialisedObject serialise(T model) {
        return compress(model.getType(), model::serialiseToAppendable);
    }

    private static SerialisedObject compress(
        Model.ModelType type,
        MessagePassingQueue.Consumer<Appendable> operation) {
        IBytesOutputStream out = ZlibCompression.forThread().resetIBytesOutputStream(-1);
        // Closing the writer flushes its buffered characters into out before toIBytes reads it.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(out, CharsetUtils.UTF8))) {
            operation.accept(writer);
        } catch (IOException e) {
            // should be impossible to get here
            throw new AssertionError(e);
        }

        // The key's name is the model type text that serialisedType later turns back into a
        // ModelType. Whole models built here use key type SECURITY_STORE.
        return new SerialisedObject(
            new SerialisedKey(SerialisedKey.Type.SECURITY_STORE, type.toString()),
            "",
            out.toIBytes());
    }

    private static Reader newDeserialisationReader(SerialisedObject serialised) {
        return new InputStreamReader(
            new InflaterInputStream(
                serialised
                    .getSerialisedForm()
                    .asInputStream()),
            CharsetUtils.UTF8);
    }

    private static Reader compositeDeserialisationReader(List<SerialisedObject> objects) {
        Iterator<SerialisedObject> iterator = objects.iterator();
        // Readers open lazily, one object at a time: the first when the composite is built, the
        // next when the current one reports end of stream.
        return new Reader() {
            private Reader current = advance();

            private Reader advance() {
                if (iterator.hasNext()) {
                    return newDeserialisationReader(iterator.next());
                } else {
                    return null;
                }
            }

            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                // A read never spans two objects, so near a boundary it can return fewer
                // characters than asked. -1 comes only after the last object is exhausted, or at
                // once for an empty list.
                while (current != null) {
                    int result = current.read(cbuf, off, len);
                    if (result != -1) {
                        return result;
                    }
                    current.close();
                    current = advance();
                }
                return -1;
            }

            // A partly read current reader is closed here.
            @Override
            public void close() throws IOException {
                // exhausted readers are closed by read; close any remaining one
                if (current != null) {
                    current.close();
                    current = null;
                }
            }
        };
    }

    private static SerialisedObject serialiseUpdate(Model.ModelType modelType, String script) {
        // An update is the script's UTF-8 bytes compressed in one call, under key type
        // SECURITY_STORE_UPDATE with the model type as its name.
        byte[] utf8 = CharsetUtils.stringToBytesUTF8(script);
        IBytesOutputStream compressed = ZlibCompression.forThread().compress(-1, utf8, 0, utf8.length);

        return new SerialisedObject(
            new SerialisedKey(SerialisedKey.Type.SECURITY_STORE_UPDATE, modelType.toString()),
            "",
            compressed.toIBytes());
    }

    private static String deserialiseUpdate(SerialisedObject serialised)
        throws DataFormatException {
        byte[] bytes = serialised.getSerialisedForm().toByteArrayInternal();
        // Reverses serialiseUpdate: the whole payload is decompressed at once and decoded from
        // UTF-8.
        return ZlibCompression.forThread().decompress(bytes, 0, bytes.length).fromUTF8();
    }

    private static void logError(Object key, Exception ex) {
        LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", key, ex);
    }

    private static Model.ModelType serialisedType(SerialisedObject serialised) {
        // Turns the key name written by compress or serialiseUpdate back into its model type.
        return Model.ModelType.valueOf(serialised.getKey().getName());
    }
}
