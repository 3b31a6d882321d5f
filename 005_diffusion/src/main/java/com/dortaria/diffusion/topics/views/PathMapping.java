package com.dortaria.diffusion.topics.views;

/**
 * JSON path mapping in a topic view specification.
 */
abstract class PathMapping extends Directive {

    /**
     * Default for mappings whose output does not depend on the value; ScalarPathMapping overrides
     * it.
     */
    boolean isValueDependent() {
        return false;
    }

}
