package com.dortaria.diffusion.usage.identifier;

import java.util.function.Supplier;

/**
 * Interface to allow for host details resolution.
 */
public interface HostDetailsSupplier extends Supplier<HostDetails> {

}
