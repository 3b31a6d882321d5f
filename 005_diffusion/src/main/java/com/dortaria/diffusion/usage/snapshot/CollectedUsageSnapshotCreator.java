package com.dortaria.diffusion.usage.snapshot;

import java.util.function.Function;

/**
 * Interface for creating a {@link CollectedUsageSnapshot} from a {@link UsageSnapshot}.<p>
 *
 * Instances of this class must be thread-safe and cannot be null.<p>
 */
public interface CollectedUsageSnapshotCreator extends Function<UsageSnapshot, CollectedUsageSnapshot> {
}
