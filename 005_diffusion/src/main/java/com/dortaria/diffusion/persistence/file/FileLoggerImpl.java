/*
 * Turns topic additions, value and delta updates and removals into persistence records and appends
 * them to one file store, either blocking or returning a completion stage. Each topic
 * specification gets an id from a shared table, and the first use of a specification appends a
 * specification record before the add record that refers to it. Nothing is written for
 * non-persistent topics, for FILE_RECOVERY operations, or once the logger is disabled. The first
 * append failure, or close, disables the logger, and later calls then write nothing.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.api.internal.topic.BasicTopic;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecifications;
import com.dortaria.diffusion.persistence.PersistenceTopicSpecificationsImpl;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.persistence.records.RemoveTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link FileLogger}.
 *
 */
@ThreadSafe
public final class FileLoggerImpl implements FileLogger {

    private static final Logger LOG = I18nLogger.getLogger(FileLoggerImpl.class);

    private final PersistenceFileStore theLogger;
    /**
     * Shared by the blocking and asynchronous add paths; both hold its lock while deciding whether
     * a specification record is needed and issuing it.
     */
    @GuardedBy("theTopicSpecifications")
    private final PersistenceTopicSpecifications theTopicSpecifications;
    /**
     * Store id read once from the file store and written into every record, for topic ids and
     * specification ids alike.
     */
    private final int theStoreId;

    /**
     * Volatile so that a failure or close seen on one thread stops appends on all others; nothing
     * sets it back to false after construction.
     */
    private volatile boolean thisIsDisabled;

    /**
     * Constructor.
     *
     * @param fileStore the file store to append records to
     */
    public FileLoggerImpl(PersistenceFileStore fileStore) {
        this.thisIsDisabled = false;
        this.theLogger = fileStore;
        this.theTopicSpecifications = new PersistenceTopicSpecificationsImpl();
        this.theStoreId = fileStore.getStoreId();
    }

    @Override
    public void addTopic(OperationType operationType, BasicTopic topic) {

        if (notPersists(operationType, topic)) {
            return;
        }

        final InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
        final TopicState state = topic.getTopicState();

        final int specificationId;
        synchronized (theTopicSpecifications) {
            // A negative id is treated as a specification not recorded before. Its record is
            // appended with the positive id while the lock is still held, so no other thread can
            // append an add record using that id first. For example, -4 gives a specification
            // record with id 4 and then an add record referring to 4.
            specificationId = theTopicSpecifications.put(topicSpecification);
            if (specificationId < 0) {
                append(topicSpecificationRecord(operationType, topicSpecification, state, specificationId));
                // If that append has just failed, the add record is skipped, since it would refer
                // to a specification that was never recorded.
                if (thisIsDisabled) {
                    return;
                }
            }
        }
        append(addTopicRecord(operationType, topic, state, specificationId));
    }

    @Override
    public void updateValue(OperationType operationType, BasicTopic topic, IBytes topicValue) {
        update(operationType, topic, UpdateTopicRecord.UpdateType.VALUE, topicValue);
    }

    @Override
    public void updateDelta(OperationType operationType, BasicTopic topic, IBytes topicDelta) {
        update(operationType, topic, UpdateTopicRecord.UpdateType.DELTA, topicDelta);
    }

    private void update(OperationType operationType, BasicTopic topic, UpdateTopicRecord.UpdateType updateType, IBytes topicValue) {
        // Same rule as updateAsync: no record is written for a topic whose specification retains
        // no value.
        if (notPersists(operationType, topic) || !topic.getTopicSpecification().retainsValue()) {
            return;
        }

        append(updateTopicRecord(operationType, topic, updateType, topicValue));
    }

    @Override
    public CompletionStage<?> addTopicAsync(OperationType operationType, BasicTopic topic) {
        if (notPersists(operationType, topic)) {
            return CompletableFuture.completedFuture(null);
        }

        final InternalTopicSpecification<?> topicSpecification = topic.getTopicSpecification();
        final TopicState state = topic.getTopicState();

        final int specificationId;
        synchronized (theTopicSpecifications) {
            specificationId = theTopicSpecifications.put(topicSpecification);
            if (specificationId < 0) {
                // Issued under the lock and before the add record, but its stage is not returned;
                // a failure in it still disables the logger through appendAsync.
                appendAsync(topicSpecificationRecord(operationType, topicSpecification, state, specificationId));
            }
        }
        return appendAsync(addTopicRecord(operationType, topic, state, specificationId));
    }

    @Override
    public CompletionStage<?> addTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics) {
        return mapTopicsAsync(operationType, topics, this::addTopicAsync);
    }

    @Override
    public CompletionStage<?> updateValueAsync(OperationType operationType, BasicTopic topic, IBytes updateValue) {
        return updateAsync(operationType, topic, UpdateTopicRecord.UpdateType.VALUE, updateValue);
    }

    @Override
    public CompletionStage<?> updateDeltaAsync(OperationType operationType, BasicTopic topic, IBytes updateDelta) {
        return updateAsync(operationType, topic, UpdateTopicRecord.UpdateType.DELTA, updateDelta);
    }

    private CompletionStage<?> updateAsync(
            OperationType operationType,
            BasicTopic topic,
            UpdateTopicRecord.UpdateType updateType,
            IBytes updateValue) {

        // The file keeps no value for a topic that retains none: its compaction refuses an update
        if (notPersists(operationType, topic) || !topic.getTopicSpecification().retainsValue()) {
            return CompletableFuture.completedFuture(null);
        }

        return appendAsync(updateTopicRecord(operationType, topic, updateType, updateValue));
    }

    @Override
    public void removeNonReplicatedTopics(OperationType operationType, Collection<? extends BasicTopic> topics) {
        final CompletionStage<?> result = removeTopicsAsync(operationType, topics);
        try {
            // Blocks until the stage of the last persisted topic completes; appendAsync has
            // already turned append failures into normal completion.
            result.toCompletableFuture().get();
        }
        catch (InterruptedException e) {
            // Interruption is rethrown as the unchecked DiffusionInterruptedException.
            throw new DiffusionInterruptedException(e);
        }
        catch (ExecutionException e) {
            LOG.trace("removeTopics failed", e);
        }
    }

    @Override
    public CompletionStage<?> removeTopicsAsync(OperationType operationType, Collection<? extends BasicTopic> topics) {
        return mapTopicsAsync(operationType, topics, this::removeTopicAsync);
    }

    private CompletionStage<?> mapTopicsAsync(
            OperationType operationType, Collection<? extends BasicTopic> topics,
            BiFunction<OperationType, BasicTopic, CompletionStage<?>> fn) {

        // Drops topics that are not persisted, starts the operation for each remaining topic in
        // stream order, and returns only the last stage; earlier stages are started but not part
        // of the result. An empty or fully filtered collection gives an already completed stage.
        return topics.stream()
            .filter(t -> !notPersists(operationType, t))
            .map(t -> (CompletionStage<?>) fn.apply(operationType, t))
            .reduce((f1, f2) -> f2)
            .orElse(CompletableFuture.completedFuture(null));
    }

    @Override
    public CompletionStage<?> removeTopicAsync(OperationType operationType, BasicTopic topic) {
        if (notPersists(operationType, topic)) {
            return CompletableFuture.completedFuture(null);
        }
        return doRemoveTopicAsync(operationType, topic);
    }

    private CompletionStage<?> doRemoveTopicAsync(OperationType operationType, BasicTopic topic) {

        // For a topic whose state needs a file mapping record, an add record is queued first so
        // that the removal has a mapping to refer to.
        if (topic.getTopicState().requiresFileMappingRecord()) {
            // There is no mapping for this topic, so add it now.

            addTopicAsync(operationType, topic); // don't wait on the result
        }
        return appendAsync(new RemoveTopicRecord(operationType, topic.getTopicState(), theStoreId, topic.getTopicId()));
    }

    @Override
    public void close() {
        // Only sets the flag; records already handed to the store are not cancelled.
        thisIsDisabled = true;
    }

    private TopicSpecificationRecord topicSpecificationRecord(
            OperationType operationType, InternalTopicSpecification<?> topicSpecification, TopicState state,
            int specificationId) {

        // The negative id of a new specification is negated to the positive value that the add
        // record refers to.
        return new TopicSpecificationRecord(operationType, state, theStoreId, -specificationId, topicSpecification);
    }

    private AddTopicRecord addTopicRecord(
            OperationType operationType, BasicTopic topic, TopicState state, int specificationId) {

        // Math.abs gives the same positive id whether the specification was new (negative) or
        // already known.
        return new AddTopicRecord(
                operationType,
                state,
                theStoreId, topic.getTopicId(),
                theStoreId, Math.abs(specificationId),
                topic.getPath());
    }

    private UpdateTopicRecord updateTopicRecord(
            OperationType operationType, BasicTopic topic, UpdateTopicRecord.UpdateType updateType, IBytes updateValue) {

        return new UpdateTopicRecord(operationType, topic.getTopicState(), theStoreId, topic.getTopicId(), updateType,
            updateValue);
    }

    /**
     * Blocking append; a PersistenceException is not rethrown but disables the logger.
     */
    private void append(PersistenceRecord record) {
        try {
            theLogger.append(record);
        }
        catch (PersistenceException ex) {
            handleFailure(ex);
        }
    }

    private CompletionStage<?> appendAsync(PersistenceRecord record) {
        // exceptionally turns a failed append into normal completion with null after disabling the
        // logger, so callers never see the failure.
        return theLogger.appendAsync(record)
            .exceptionally(thr -> {
                handleFailure(thr);
                return null;
            });
    }

    private void handleFailure(Throwable ex) {
        // if there is an exception, then disable the logger so that following
        // operations are not persisted
        if (!thisIsDisabled) {
            // Only the first failure is logged; failures that arrive after the flag is set are
            // silent.
            thisIsDisabled = true;
            LOG.error("PERSISTENCE_LOG_TO_FILE_FAILURE", ex);
        }
    }

    private boolean notPersists(OperationType operationType, BasicTopic topic) {
        // FILE_RECOVERY operations are never written, and neither are topics that are not
        // persistent.
        return thisIsDisabled || operationType == OperationType.FILE_RECOVERY || !topic.isPersistent();
    }

}
