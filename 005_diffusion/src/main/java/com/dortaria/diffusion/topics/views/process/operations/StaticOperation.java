package com.dortaria.diffusion.topics.views.process.operations;

/**
 * Implemented by operations that can be represented as JSON patch operations that don't change. i.e. the JSON
 * patch part and its location in the patch list does not alter between executions.
 *
 */
public interface StaticOperation extends Operation {

    /**
     * Returns one JSON patch operation as text. Chains join these with commas inside square
     * brackets.
     */
    String getPatchOperation();
}
