/*
 * Records a dependency whose source topic has been removed, keeping only the dependent topic, view
 * context and pointer so it can become a value dependency again when the source returns.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link ScalarPathDependency}.
 */
@Immutable
final class ScalarPathDependencyImpl
    extends ScalarDependencyImpl
    implements ScalarPathDependency {
    ScalarPathDependencyImpl(
        ReferenceSource dependentTopic,
        TopicViewContext viewContext,
        JSONPointer pointer) {
        super(dependentTopic, viewContext, pointer);
    }

    @Override
    public ScalarValueDependency asValueDependency() {
        // Previous value and scalar start as null, so the first check after the source returns
        // reads the scalar fresh unless the source's retained value is also null.
        return
            new ScalarValueDependencyImpl(
                getDependentTopic(),
                getViewContext(),
                null,
                getPointer(),
                null);
    }
}
