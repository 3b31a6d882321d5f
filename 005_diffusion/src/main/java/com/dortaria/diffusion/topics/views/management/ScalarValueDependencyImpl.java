/*
 * Adds the mutable state a checked dependency needs: the source topic's retained value last seen
 * and the scalar read from it. Both fields are read and written under the instance lock, so modify
 * replaces them together in one step, and toString reads them under the same lock.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

import net.jcip.annotations.ThreadSafe;

/**
 * The dependency implementation for {@link ScalarDependencies}.
 *
 * @see ScalarDependencies
 */
@ThreadSafe
final class ScalarValueDependencyImpl
    extends ScalarDependencyImpl
    implements ScalarValueDependency {
    private IBytes thePreviousValue;
    private CborScalar theScalarValue;

    ScalarValueDependencyImpl(
        ReferenceSource dependentTopic,
        TopicViewContext viewContext,
        IBytes previousValue,
        JSONPointer scalarKey,
        CborScalar scalarValue) {
        super(dependentTopic, viewContext, scalarKey);
        thePreviousValue = previousValue;
        theScalarValue = scalarValue;
    }

    @Override
    public synchronized IBytes getPreviousValue() {
        return thePreviousValue;
    }

    @Override
    public synchronized CborScalar getScalarValue() {
        return theScalarValue;
    }

    @Override
    public synchronized void modify(IBytes newValue, CborScalar newScalar) {
        // Stores the value object itself, since ScalarDependenciesImpl compares it by reference on
        // the next check.
        thePreviousValue = newValue;
        theScalarValue = newScalar;
    }

    @Override
    public ScalarPathDependency asPathDependency() {
        // Drops the previous value and scalar, which have no meaning once the source topic is
        // gone; asValueDependency later restores them as null.
        return
            new ScalarPathDependencyImpl(
                getDependentTopic(),
                getViewContext(),
                getPointer());
    }

    @Override
    public synchronized String toString() {
        return super.toString() +
            ", ScalarValue=" + theScalarValue +
            ", Previous Value=" + thePreviousValue;
    }
}
