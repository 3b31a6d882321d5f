package com.dortaria.diffusion.usage.snapshot;

import java.util.function.Function;

/**
 * Interface to support the production of {@link UsageSnapshot usage snapshots} from a {@link SampleSnapshot}.<p>
 *
 * Instances of this class must be thread safe.<p>
 */
public interface UsageSnapshotCreator extends Function<SampleSnapshotType, UsageSnapshot> {
}
