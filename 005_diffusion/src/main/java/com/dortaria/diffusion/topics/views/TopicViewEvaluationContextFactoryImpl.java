/*
 * Builds the evaluation contexts for add, update and removal-reevaluation passes, attaching an
 * old/new cursor pair only when cursors are asked for or inherited. Cursors are created over index
 * objects from the shared cache. A value that cannot be indexed gets a cursor over a CBOR null
 * instead; the failure is logged only when it is a new value. A parentless update context takes a
 * fresh update number, while a child context inherits its parent's number and, where it can, the
 * parent's cursors.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborIndex.Cursor;
import com.dortaria.diffusion.cbor.index.CborIndexCache;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContext.Cursors;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Factory for {@link TopicViewEvaluationContext} objects, building the
 * {@link CborIndex.Cursor} pairs using a {@link CborIndexCache} and reusing
 * the cursors of a parent context where possible.
 */
@ThreadSafe
public final class TopicViewEvaluationContextFactoryImpl
implements TopicViewEvaluationContextFactory {

    /**
     * The logging interface.
     */
    private static final Logger LOG =
        I18nLogger.getLogger(TopicViewEvaluationContextFactoryImpl.class);

    /**
     * This counter is shared by every factory instance and starts at zero, so the first top-level
     * update is numbered 1. Only parentless updates draw a new number, so all contexts derived
     * from one top-level update carry the same number.
     */
    static final AtomicLong UPDATE_NUMBER = new AtomicLong();

    private static final CborIndex NULL_INDEX;

    static {
        // The index over the constant CBOR null is built once and reused for every value that
        // fails to index. If building it throws, class initialisation fails rather than leaving
        // the field unset.
        try {
            NULL_INDEX = CborIndex.buildIndex(
                TopicViewUtils.CBOR_NULL);
        }
        catch (final IOException ex) {
            throw new AssertionError(ex);
        }
    }

    private final CborIndexCache theIndexCache;

    /**
     * Constructor.
     *
     * @param indexCache the {@link CborIndexCache} to use when locating
     * {@link CborIndex} objects for cursors
     */
    public TopicViewEvaluationContextFactoryImpl(
        CborIndexCache indexCache) {
        theIndexCache = indexCache;
    }

    @Override
    public TopicViewEvaluationContextAdd createForAdd(
        ReferenceSource source,
        IBytes newValue,
        boolean useCursors) {
        // An add has no old value, so the old cursor in the pair is always null.
        return new TopicViewEvaluationContextAdd(
            source,
            useCursors ? createCursors(source, null, newValue) : null);
    }

    @Override
    public TopicViewEvaluationContextAdd createForAddWithCursors(
        ReferenceSource source,
        Cursors cursors) {
        return new TopicViewEvaluationContextAdd(source, cursors);
    }

    @Override
    public TopicViewEvaluationContextUpdateRemove createForReevaluateRemovals(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors,
        ReferenceTopicRemover remover) {
        // The removal pass gets both cursors so that it can see the values before and after.
        return new TopicViewEvaluationContextUpdateRemove(
            source,
            useCursors ? createCursors(source, oldValue, newValue) : null,
            remover);
    }

    @Override
    public TopicViewEvaluationContextUpdate createForUpdate(
        ReferenceSource source,
        TopicViewEvaluationContextUpdate parentContext,
        IBytes oldValue,
        IBytes newValue,
        boolean useCursors) {
        // This is a top-level update, so it starts a new update number and builds cursors only if
        // useCursors is set.
        if (parentContext == null) {
            return new TopicViewEvaluationContextUpdate(
                source,
                useCursors
                    ? createCursors(source, oldValue, newValue)
                    : null,
                oldValue,
                UPDATE_NUMBER.incrementAndGet());
        }
        final Cursors cursors = parentContext.getCursors();
        // When the parent has cursors, they are inherited regardless of useCursors. Building new
        // cursors depends on useCursors only when the parent has none.
        if (cursors != null) {
            final Cursor parentOldCursor = cursors.getOldCursor();
            // Reuse the parent's cursors only if its old cursor is on the same old value
            if (parentOldCursor == null
                || !parentOldCursor
                    .readValueShared()
                    .equals(oldValue)) {
                // Only the old cursor is rebuilt; the parent's new cursor is kept. For example, if
                // the parent's old cursor reads A and this old value is B, a cursor over B is
                // paired with the parent's new cursor. A null oldValue gives a null old cursor.
                return new TopicViewEvaluationContextUpdate(
                    source,
                    new CursorsImpl(
                        cursorFor(oldValue, null),
                        cursors.getNewCursor()),
                    oldValue,
                    parentContext.getUpdateNumber());
            }
            return new TopicViewEvaluationContextUpdate(
                source,
                cursors,
                oldValue,
                parentContext.getUpdateNumber());
        }
        return new TopicViewEvaluationContextUpdate(
            source,
            useCursors
                ? createCursors(source, oldValue, newValue)
                : null,
            oldValue,
            parentContext.getUpdateNumber());
    }

    /**
     * The source is passed only for the new value, so an old value that fails to index is replaced
     * silently without a log entry or dump.
     */
    private Cursors createCursors(
        ReferenceSource source,
        IBytes oldValue,
        IBytes newValue) {
        return new CursorsImpl(
            cursorFor(oldValue, null),
            cursorFor(newValue, source));
    }

    private Cursor cursorFor(
        IBytes value,
        ReferenceSource source) {
        // A null value yields a null cursor, not a cursor over CBOR null.
        if (value != null) {
            try {
                return theIndexCache
                    .get(value)
                    .createCursor(value);
            }
            catch (IOException ex) {
                if (source != null) {
                    LOG.error("TOPIC_VIEW_INVALID_JSON", source, ex);
                    source.dumpTopicValue(value);
                }
                // The evaluation can go on with a JSON null value rather than failing on the
                // invalid one.
                return NULL_INDEX.createCursor(TopicViewUtils.CBOR_NULL);
            }
        }
        return null;
    }

    /**
     * Implementation of the {@link Cursors} interface.
     */
    @NotThreadSafe
    static final class CursorsImpl
    implements Cursors {

        /**
         * The old {@link Cursor}.
         */
        private final Cursor theOldCursor;

        /**
         * The new {@link Cursor}.
         */
        private final Cursor theNewCursor;

        /**
         * Constructor.
         *
         * @param oldCursor the old {@link Cursor}
         * @param newCursor the new {@link Cursor}
         */
        CursorsImpl(
            Cursor oldCursor,
            Cursor newCursor) {
            theOldCursor = oldCursor;
            theNewCursor = newCursor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor getOldCursor() {
            return theOldCursor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor getNewCursor() {
            return theNewCursor;
        }
    }
}
