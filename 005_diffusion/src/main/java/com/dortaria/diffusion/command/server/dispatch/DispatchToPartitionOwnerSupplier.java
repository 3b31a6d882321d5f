package com.dortaria.diffusion.command.server.dispatch;

import java.util.function.Supplier;

/**
 * Provides a {@link DispatchToPartitionOwner}.
 */
public interface DispatchToPartitionOwnerSupplier extends Supplier<DispatchToPartitionOwner> {
}
