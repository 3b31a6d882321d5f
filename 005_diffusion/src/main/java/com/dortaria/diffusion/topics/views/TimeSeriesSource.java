package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.stream.Stream;

/**
 * Allows access to the events contained in a time series topic.
 */
public interface TimeSeriesSource {

  /**
   * @return A stream of events.
   */
  Stream<IBytes> allEvents();

  /**
   * @return The value data type used to deserialise the event data.
   */
  DataType<?> getValueDataType();

}
