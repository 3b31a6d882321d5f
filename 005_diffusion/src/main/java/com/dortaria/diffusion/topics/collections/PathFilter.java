/*
 * Answers whether a path passes a filter.
 */
package com.dortaria.diffusion.topics.collections;

public interface PathFilter {

    boolean test(String path);
}
