package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.file.logging.SerialisedObjectFileStore;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.PersistenceSerialiser;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.replication.AbstractReplicationServices;
import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Class that implements the common parts of the metric collector replication
 * services.
 * 
 * @param <T> The type of collector.
 * @param <U> The type of collector matcher accepted by the constructor.
 * @param <V> The parsed selector type.
 * @param <W> The second type of the parse result.
 * @param <E> The result type of put.
 */
public abstract class AbstractCollectorReplicationServices<T extends Metrics.MetricCollector, U extends MetricCollectorMatcher<T, V, W, E>, V, W, E>
    extends AbstractReplicationServices<U, T>
    implements MetricCollectorServices<T, E> {
  /**
   * The put and remove definitions are only passed to the router as the identity of each
   * operation.
   */
  private final ServiceDefinition<T, E> putServiceDefinition;
  private final ServiceDefinition<String, Void> removeServiceDefinition;
  private final SerialisedKey.Type keyType;
  private final E putSuccess;
  
  /**
   * Constructor.
   * @param delegate Actual implementation.
   * @param fileStore Persistence store.
   * @param serializer Object serialiser.
   * @param partitionServiceRouter Partition 0 service router.
   * @param multiplexerManager Multiplexer manager.
   * @param replicationLogger Replication logger.
   * @param putServiceDefinition Service definition for put.
   * @param removeServiceDefinition Service definition for remove.
   * @param keyType Serialised key type.
   * @param putSuccess The return value from put on success.
   */
  public AbstractCollectorReplicationServices(U delegate,
      SerialisedObjectFileStore<T> fileStore,
      PersistenceSerialiser<T> serializer,
      Partition0ServiceRouter partitionServiceRouter,
      MultiplexerManager multiplexerManager,
      SerialisedObjectReplicationLogger replicationLogger,
      ServiceDefinition<T, E> putServiceDefinition,
      ServiceDefinition<String, Void> removeServiceDefinition,
      SerialisedKey.Type keyType,
      E putSuccess) {
    // This service registers exactly one serialised key type with the replication base, the same
    // one used to build removal keys.
    super(delegate,
        fileStore,
        serializer,
        partitionServiceRouter,
        multiplexerManager,
        replicationLogger,
        Collections.singletonList(keyType));
    this.putServiceDefinition = putServiceDefinition;
    this.removeServiceDefinition = removeServiceDefinition;
    this.keyType = keyType;
    this.putSuccess = putSuccess;
  }
  
  @Override
  public final CompletableFuture<E> put(
      SessionDescription session,
      T collector) {
    // The lambda holds the local work and runs only when the router serves the call here rather
    // than routing it to another member.
    return getPartition0ServiceRouter().callOrRoute(
        session,
        putServiceDefinition,
        collector,
        () -> {
          ParseResult<V, W> parseResult = getDelegate().parse(collector);
          
          V selector;
          // An invalid collector is reported through handleParseError and is never logged, stored
          // locally or broadcast.
          try {
            selector = parseResult.getResult();
          }
          catch (InvalidCollectorException ex) {
            return handleParseError(parseResult);
          }
          
          // Serialise and log to disk first, then update the in memory map,
          // then broadcast to replicas.
          SerialisedObject serialised = getSerializer().serialise(collector);
          // If logging throws, the local map and the replicas are left untouched, so neither gains
          // an entry that is not on disk.
          getReplicationLogger().logSerialisedObject(serialised);
          getDelegate().putLocal(collector, selector);
          // Replicas receive the same serialised object that was logged, not a fresh
          // serialisation.
          getMultiplexerManager().broadcast(s -> {
            s.serialisedObject(serialised);
          });
          // Every successful put completes with the same putSuccess value given to the
          // constructor.
          return CompletableFuture.completedFuture(putSuccess);
        }
    );
  }
  
  /**
   * Decides the put result for a collector that failed to parse; nothing has been stored when this
   * is called.
   */
  protected abstract CompletableFuture<E> handleParseError(
      ParseResult<V, W> parseResult);

  @Override
  public final CompletableFuture<Void> remove(
      SessionDescription session,
      String collectorName) {
    return getPartition0ServiceRouter().callOrRoute(
        session,
        removeServiceDefinition,
        collectorName,
        () -> {
          // Removal is by name alone and does not check that the collector exists; the steps run
          // in the same order as put.
          SerialisedKey key = new SerialisedKey(
              keyType,
              collectorName);
          getReplicationLogger().removeSerialisedObject(key);
          getDelegate().removeLocal(collectorName);
          getMultiplexerManager().broadcast(s -> s.removeSerialisedObject(key));
          return CompletableFuture.completedFuture(null);
        }
    );
  }
  
  @Override
  public final List<T> getCollectors() {
    return getDelegate().getCollectors();
  }
  
  @Override
  public final void recoverFromCluster(List<SerialisedObject> clusterCollectors) {
    // A copy is taken so matched collectors can be struck off without changing the list held by
    // the delegate.
    List<T> storeCollectors = new ArrayList<>(getCollectors());
    clusterCollectors.forEach(serialised -> {
      try {
        T clusterCollector = getSerializer().deserialise(serialised);
        // A local collector equal to the cluster one is kept as it is; any other cluster collector
        // is put locally.
        if (!storeCollectors.remove(clusterCollector)) {
          getDelegate().putLocal(
              clusterCollector,
              getDelegate().parse(clusterCollector).getResult());
          storeCollectors.removeIf(c -> c.getName().equals(clusterCollector.getName()));
        }
        // Every cluster collector that deserialises and parses is broadcast, including ones
        // already held locally.
        getMultiplexerManager().broadcast(s -> {
          s.serialisedObject(serialised);
        });
      } catch (SerialisedObjectException | InvalidCollectorException ex) {
        // A failing entry is logged by its key and skipped, and the remaining entries are still
        // processed.
        logError(serialised.getKey(), ex);
      }
    });
    // Whatever is left had no equal in the cluster list and is removed locally by name.
    storeCollectors.forEach(
        c -> getDelegate().removeLocal(c.getName()));
  }
  
  @Override
  public final void replaceFromCluster(SerialisedObject serialised)
      throws SerialisedObjectException, InvalidCollectorException {
    // Applies the change locally only, with no disk log and no broadcast; a parse failure is
    // thrown to the caller.
    T collector = getSerializer().deserialise(serialised);
    getDelegate().putLocal(
        collector,
        getDelegate().parse(collector).getResult());
  }
}
