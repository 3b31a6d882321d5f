package com.dortaria.diffusion.topics.views.process.operations.calc;

/**
 * Marker for tokens used at runtime in a calculation.
 */
public interface RuntimeToken {
}
