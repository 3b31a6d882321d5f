package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.IOException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Base for all {@link TopicViewEvaluationContext} implementations.
 *
 */
@ThreadSafe
/* package */ abstract class AbstractTopicViewEvaluationContext implements TopicViewEvaluationContext {

    private final ReferenceSource theSource;
    private final Cursors theCursors;
    /**
     * Created on first use by getInsertionCache under the instance lock; read only through that
     * method.
     */
    private InsertionCache theInsertionCache = null;
    /**
     * Must be set before getForeignScalar is called, since that method indexes this array
     * directly.
     */
    @GuardedBy("this")
    private CborScalar[] theForeignScalars = null;

    /**
     * Constructor.
     *
     * @param source
     *            the topic data source
     * @param cursors
     *            the CBOR cursors
     */
    /* package */
    AbstractTopicViewEvaluationContext(ReferenceSource source, Cursors cursors) {
        this.theSource = source;
        this.theCursors = cursors;
    }

    @Override
    public final ReferenceSource getSource() {
        return theSource;
    }

    @Override
    public final Cursors getCursors() {
        return theCursors;
    }

    @Override
    public void update(ChainNode nextNode, TopicViewContext viewContext, PathStack path,
        IBytes oldValue, IBytes newValue, IBytes delta) {

        // Short-cut if there is no further node in the chain
        if (nextNode != ChainNode.TERMINATOR) {
            // The delta is not forwarded. The next node receives null and works from the full old
            // and new values.
            nextNode.update(this, viewContext, path, oldValue, newValue, null);
        }
    }

    /**
     * Add and remove events are discarded by this base class. A subclass that needs them must
     * override these methods.
     */
    @Override
    public void add(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes newValue) {
        // Ignore
    }

    @Override
    public void remove(ChainNode nextNode, TopicViewContext viewContext, PathStack path, IBytes oldValue) {
        // Ignore
    }

    /**
     * Building the CBOR index over newValue may throw IOException. The old cursor is kept, so only
     * the new side moves.
     */
    @Override
    public final TopicViewEvaluationContext withNewValue(IBytes newValue) throws IOException {
        // Short-cut in the case where no cursor is required
        if (theCursors != null) {
            // Attempt to create a CBOR index and cursor at the newValue
            return newInstance(theSource, new TopicViewEvaluationContextFactoryImpl.CursorsImpl(
                theCursors.getOldCursor(), CborIndex.buildIndex(newValue).createCursor(newValue)));
        }
        return this;
    }

    @Override
    public final TopicViewEvaluationContext withNewCursor(CborIndex.Cursor newCursor) {
        // Short-cut in the case where no cursor is required
        if (theCursors != null) {
            return newInstance(theSource, new TopicViewEvaluationContextFactoryImpl.CursorsImpl(
                theCursors.getOldCursor(), newCursor));
        }
        return this;
    }

    @Override
    public final TopicViewEvaluationContext withNewCursors(CborIndex.Cursor oldCursor, CborIndex.Cursor newCursor) {
        // Short-cut in the case where no cursors are required
        if (theCursors != null) {
            // Without cursors the supplied cursors are ignored and this context is returned
            // unchanged.
            return newInstance(theSource, new TopicViewEvaluationContextFactoryImpl.CursorsImpl(oldCursor, newCursor));
        }
        return this;
    }

    @Override
    public final CborScalar readNewScalarValue(IBytes value, JSONPointer pointer, TopicViewContext c) {
        // A context without cursors reads through the time series path instead of a CBOR cursor.
        if (theCursors == null) {
            // If no cursor is available then we must be reading the wrapped time series
            return c.readTimeSeriesScalar(value, pointer);
        }
        else if (TopicViewUtils.isNullJSONValue(value)) {
            // A JSON null value gives a null scalar without using the new cursor.
            return null;
        }
        else {
            return c.readJSONScalar(theCursors.getNewCursor(), pointer);
        }
    }

    @Override
    public synchronized final void setForeignScalars(CborScalar[] scalars) {
        theForeignScalars = scalars;
    }

    @Override
    public synchronized final CborScalar getForeignScalar(int index) {
        // The index must lie within the array most recently passed to setForeignScalars.
        return theForeignScalars[index];
    }

    @Override
    public final IBytes getInsertionValueFromSource(JSONPointer pointer) {
        return getInsertionCache().getInsertionValueFromSource(theSource, pointer);
    }

    @Override
    public final IBytes getInsertionValue(String insertionPath, JSONPointer pointer, TopicViewContext c) {
        return getInsertionCache().getInsertionValue(insertionPath, pointer, c);
    }

    /**
     * @return the insertion cache, created on first use.
     */
    private synchronized InsertionCache getInsertionCache() {
        // Synchronized, so concurrent callers always share a single cache instance.
        if (theInsertionCache == null) {
            theInsertionCache = new InsertionCache();
        }
        return theInsertionCache;
    }

    /**
     * @param source the new source
     * @param cursors the new cursors
     * @return an instance of the new subclass with the given settings.
     */
    protected abstract TopicViewEvaluationContext newInstance(ReferenceSource source, TopicViewEvaluationContext.Cursors cursors);
}
