/*
 * Checks that ScalarDependenciesImpl.run reaches every value dependency registered against one
 * source, even when checking the first of them reports its dependent topic removed while run is
 * still going. Three stub dependencies share one hash code. The first call to getViewContext calls
 * topicsRemoved from inside run. The test then requires that getViewContext was reached for all
 * three dependents. The background pool stub is configured with no answers, and run is called
 * directly by the test.
 */
package com.dortaria.diffusion.topics.views.management;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.carrotsearch.hppc.ObjectHashSet;
import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;

/**
 * The periodic check of value dependencies.
 */
class ScalarDependenciesImplTest {

    @Test
    void aTopicRemovedDuringTheCheckDoesNotHideTheOtherDependenciesFromIt() {
        final ScalarDependenciesImpl dependencies = new ScalarDependenciesImpl(stub(ServerThreadPools.class,
            Map.of("getBackgroundThreadPool", stub(ScheduledExecutorService.class, Map.of()))));
        final ReferenceSource source = stub(ReferenceSource.class, Map.of("getTopicId", 1, "getPath", "source"));
        final TopicViewContext context = stub(TopicViewContext.class, Map.of());
        final List<ReferenceSource> dependents = new ArrayList<>();
        final List<ScalarValueDependency> added = new ArrayList<>();
        final Set<ReferenceSource> checked = new HashSet<>();

        // Three dependencies of equal hash code, as distinct dependencies may have. Checking the
        // first one removes its dependent topic.
        for (int i = 0; i < 3; i++) {
            final ReferenceSource dependent = stub(ReferenceSource.class, Map.of("getPath", "dependent" + i));
            dependents.add(dependent);
            added.add(stub(ScalarValueDependency.class, Map.of(
                "hashCode", 7,
                "getDependentTopic", dependent,
                "getViewContext", (Stubs.Answer) args -> {
                    // checkedadd is true only for a dependent not seen before, and a size of 1
                    // means this is the first one, so the removal fires exactly once, during the
                    // first dependency's check, and not on later or repeated calls.
                    if (checked.add(dependent) && checked.size() == 1) {
                        final ObjectHashSet<ReferenceSource> removed = new ObjectHashSet<>();
                        removed.add(dependent);
                        // The HPPC set holds only this dependent; this call back into the object
                        // under test, made while run is in progress, is the disturbance the test
                        // is about.
                        dependencies.topicsRemoved(removed);
                    }
                    return context;
                })));
        }
        // All three are registered against the same source before run, so the check meets them
        // together.
        added.forEach(dependency -> dependencies.addValueDependency(source, dependency));

        dependencies.run();

        // Equality with all three dependents means getViewContext was called for each; if the
        // removal made the check skip the rest, checked would lack the dependents not reached.
        assertEquals(new HashSet<>(dependents), checked);
    }
}
