package com.dortaria.diffusion.topics.views;

/**
 * Directives transform the behaviour of the chain or value processor for each
 * event. Specification of the directives occurs in the view specification.
 *
 */
abstract class Directive {

  /**
   * By default a directive adds no value or topic-type requirement. Subclasses override these to
   * add one.
   */
  boolean needsIndependentValue() {
    return false;
  }

  boolean requiresJSON() {
    return false;
  }

  boolean requiresJSONOrTimeSeriesJSON() {
    return false;
  }

}
