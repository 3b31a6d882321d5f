package com.dortaria.diffusion.topics.views.management;

/**
 * Interface for path dependencies. Removed topic scalar dependencies are
 * stored as path dependencies in order to be able to re-instate the value dependency
 * once the topic returns.
 */
interface ScalarPathDependency extends ScalarDependency {
    /**
     * @return the path dependency as a value dependency.
     */
    ScalarValueDependency asValueDependency();
}
