/*
 * Rebuilds topics by replaying a stream of persistence records against the topic services.
 * Specification records are collected so that later add records can look them up. Each add, update
 * and removal is chained onto a per-topic future, so operations on one topic run in record order
 * while different topics proceed concurrently. A removal is also registered by path, so a later
 * add at the same path waits for it. After the visit, restore blocks until every remaining chain
 * and every removal has finished, and it turns any failure into a PersistenceException.
 */
package com.dortaria.diffusion.persistence.restore;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceRecordsIterator;
import com.dortaria.diffusion.persistence.PersistenceRestorer;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationKey;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Restores topics by replaying persistence records against the topic
 * services, with the operation type given: each added topic is added with
 * its value, each update is applied to it and each removal removes it.
 * <p>
 * The operations on one topic are chained so they apply in record order;
 * operations on different topics may overlap. The restore returns once all
 * have completed.
 */
@NotThreadSafe
public final class PersistenceRestorerImpl implements PersistenceRestorer {

    private final OperationType theOperationType;

    /**
     * Constructor.
     *
     * @param operationType the operation type of the restored changes
     */
    public PersistenceRestorerImpl(OperationType operationType) {
        theOperationType = operationType;
    }

    @Override
    public void restore(TopicServices topicServices, PersistenceRecordsIterator records) throws PersistenceException {
        // Filled by specification records. An add whose specification key was not seen earlier in
        // the records fails the restore, so specifications must come before the adds that use
        // them.
        final Map<TopicSpecificationKey, InternalTopicSpecification<?>> specifications = new HashMap<>();
        // Holds, per topic key, the last future in that topic's chain. The future yields the
        // topic, or null once the topic has been left out, and a null makes later records for that
        // topic no-ops.
        final Map<TopicKey, CompletableFuture<UniversalTopic>> topics = new HashMap<>();
        // Removal futures are kept apart because a removal drops its key from topics, so the final
        // wait would otherwise miss them.
        final List<CompletableFuture<?>> removals = new ArrayList<>();
        // Paths are remembered by key because remove records carry only the key, while pending
        // removals are tracked by path.
        final Map<TopicKey, String> paths = new HashMap<>();
        // Holds the pending removal per path until an add at that path takes it. For example, with
        // add K1 at a, remove K1, then add K2 at a, the second add is chained after the removal of
        // K1, so the two topics never exist at once.
        final Map<String, CompletableFuture<?>> removing = new HashMap<>();

        records.visit(new PersistenceRecordsIterator.PersistenceRecordVisitor() {
            @Override
            public void topicSpecification(TopicSpecificationRecord record, int recordNumber) {
                specifications.put(record.getKey(), record.getSpecification());
            }

            @Override
            public void addTopic(AddTopicRecord record, int recordNumber) throws PersistenceException {
                add(record, null);
            }

            @Override
            public void addAndSetTopic(AddAndSetTopicRecord record, int recordNumber) throws PersistenceException {
                add(record, record.getValue());
            }

            private void add(AddTopicRecord record, IBytes value) throws PersistenceException {
                final InternalTopicSpecification<?> specification = specifications.get(record.getSpecificationKey());
                if (specification == null) {
                    throw new PersistenceException(record + " refers to unknown specification");
                }
                paths.put(record.getKey(), record.getPath());
                // Taking the entry out means only the next add at this path waits on that removal.
                final CompletableFuture<?> removal = removing.remove(record.getPath());
                final CompletableFuture<?> previous = removal == null ? CompletableFuture.completedFuture(null) : removal;
                // thenCompose wraps the add's failure in a CompletionException, hence the check on
                // its cause. A refused add resolves to null rather than failing.
                topics.put(
                    record.getKey(),
                    previous
                        .thenCompose(ignored -> topicServices
                            .addTopicAsync(record.getPath(), theOperationType, specification, Unconstrained.get(), value)
                            .thenApply(result -> result.getFirst()))
                        .toCompletableFuture()
                        // A replicated topic is refused when its partition has completed file recovery: the
                        // cluster's copy stands, so the topic and its later records are left out.
                        .exceptionallyCompose(ex -> ex.getCause() instanceof IncompatibleTopicException ?
                            CompletableFuture.completedFuture(null) : CompletableFuture.failedFuture(ex)));
            }

            @Override
            public void updateTopic(UpdateTopicRecord record, int recordNumber) throws PersistenceException {
                // Fails when the key was never added, or was removed with no later add, since
                // removeTopic drops the key.
                final CompletableFuture<UniversalTopic> topic = topics.get(record.getKey());
                if (topic == null) {
                    throw new PersistenceException(record + " refers to unknown topic");
                }
                final boolean isValue = record.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE;
                // A null topic is passed on unchanged by returning the same future. Otherwise the
                // update runs and the chain resumes with the topic so the next record can use it.
                topics.put(
                    record.getKey(),
                    topic.thenCompose(t -> t == null ? topic :
                        (isValue ?
                            t.updateAsync(theOperationType, record.getData()) :
                            t.applyDeltaAsync(theOperationType, record.getData()))
                        .thenApply(ignored -> t)
                        // A replicated topic restored from file and removed since its add has given way to the
                        // cluster's copy of its recovered partition, so its later records are left out.
                        .exceptionallyCompose(ex -> theOperationType == OperationType.FILE_RECOVERY &&
                            t.isReplicated() && t.isRemoved() ?
                            CompletableFuture.completedFuture(null) : CompletableFuture.failedFuture(ex))));
            }

            @Override
            public void removeTopic(RemoveTopicRecord record, int recordNumber) {
                // Unlike updates, an unknown key is ignored here. A topic left out earlier yields
                // false without calling the topic services.
                final CompletableFuture<UniversalTopic> topic = topics.remove(record.getKey());
                if (topic != null) {
                    final CompletableFuture<?> removal = topic.thenCompose(t -> t == null ?
                        CompletableFuture.completedFuture(false) : topicServices.removeTopicAsync(t, theOperationType));
                    removals.add(removal);
                    // Keyed by the path the add recorded, so a later add of any key at that path
                    // waits for this removal.
                    removing.put(paths.get(record.getKey()), removal);
                }
            }
        });

        // Each chain's last future depends on every earlier step in it, so waiting on these plus
        // the removals covers every operation the visit started.
        final List<CompletableFuture<?>> all = new ArrayList<>(topics.values());
        all.addAll(removals);
        try {
            CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).get();
        }
        catch (ExecutionException ex) {
            // Unwraps the ExecutionException so the PersistenceException carries the failing
            // operation's own cause.
            throw new PersistenceException("Failed to restore topics", ex.getCause());
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag, which was cleared when get threw, before reporting the
            // failure.
            Thread.currentThread().interrupt();
            throw new PersistenceException("Interrupted restoring topics", ex);
        }
    }
}
