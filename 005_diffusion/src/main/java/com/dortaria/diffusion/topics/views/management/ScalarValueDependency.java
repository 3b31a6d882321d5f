package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.cbor.index.CborScalar;
import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * Interface for value dependencies.
 */
interface ScalarValueDependency extends ScalarDependency {
    /**
     * @return the previous value of the topic the scalar is based on.
     */
    IBytes getPreviousValue();

    /**
     * @return the current (last re-evaluated) value of the scalar entry in the topic view.
     */
    CborScalar getScalarValue();

    /**
     * @param newValue the new value of the topic the scalar is based on.
     * @param newScalar the current value of the scalar.
     */
    void modify(IBytes newValue, CborScalar newScalar);

    /**
     * @return the scalar as a path dependency.
     */
    ScalarPathDependency asPathDependency();
}
