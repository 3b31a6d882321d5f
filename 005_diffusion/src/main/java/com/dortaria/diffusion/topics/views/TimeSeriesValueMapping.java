package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.event.EventImpl;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Maps a time series event to an event whose value is the part of the source
 * event value found at a JSON pointer.
 */
@Immutable
final class TimeSeriesValueMapping {

  /**
   * A data type that is used to do byte array conversion to event.
   */
  @SuppressWarnings("unchecked")
  static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
      new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

  /** The path pointer to get the value associated with the event. */
  private final JSONPointer thePointer;

  TimeSeriesValueMapping(JSONPointer pointer) {
    thePointer = pointer;
  }

  /**
   * Gets the new value from the specified source.
   *
   * @param sourceEventBytes the source event
   * @return the new value
   */
  IBytes newValue(IBytes sourceEventBytes) {
    // Decodes the event framing; only the event's value is searched with the pointer.
    TimeSeries.Event<IBytes> sourceEvent = IBYTES_EVENT_DATA_TYPE.readValue(sourceEventBytes);
    IBytes sourceValue = sourceEvent.value();
    IBytes newMappedValue;

    try {
      // The value is read as CBOR; a read failure is not propagated.
      CborIndex.Cursor cursor = CborIndex.buildIndex(sourceValue).createCursor(sourceValue);
      if (cursor.find(thePointer)) {
        // A copy of the item at the pointer becomes the new event value.
        newMappedValue = cursor.readValueCopy();
      }
      else {
        // A missing pointer target or unreadable value gives CBOR null, so a mapped event is
        // always produced.
        newMappedValue = TopicViewUtils.CBOR_NULL;
      }
    }
    catch (IOException ex) {
      newMappedValue = TopicViewUtils.CBOR_NULL;
    }

    // Built from the source event and its original event, with only the value replaced.
    EventImpl<IBytes> newMappedEvent = EventImpl.createEvent(
        sourceEvent,
        sourceEvent.originalEvent(),
        newMappedValue);

    return IBYTES_EVENT_DATA_TYPE.toBytes(newMappedEvent);
  }

}
