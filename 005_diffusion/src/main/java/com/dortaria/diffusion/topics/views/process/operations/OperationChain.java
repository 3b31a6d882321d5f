package com.dortaria.diffusion.topics.views.process.operations;

import com.dortaria.diffusion.topics.views.process.Statement;

/**
 * A processing statement formed from a sequence of operations; the builder picks its
 * implementation.
 */
public interface OperationChain extends Statement {
}
