package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;

/**
 * Interface for common operations used to manipulate a Derived Time Series Reference
 * Topic produced by a Derived Topic View.
 *
 */
public interface DerivedTimeSeriesReferenceTopic
        extends DerivedReferenceTopic, TimeSeriesQueryable, TimeSeriesSource {

  /**
   * Called to initialise the topic from a snapshot of its source topic value.
   *
   * @param value The evaluated value of the source topic at the
   *              time this topic was created
   */
  void initialiseFromValue(String sourcePath, IBytes value);
}
