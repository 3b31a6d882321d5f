/*
 * Tracks a topic's single latest event, decoded as bytes from update records, along with the
 * origin byte of the last full value update. Subclasses pass each update through
 * applyUpdateInternal and then read event() and valueOrigin(). reset clears both fields, and
 * markRemoved drops the event along with the add record.
 */
package com.dortaria.diffusion.persistence.compact.topics;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.internal.BinaryDeltaType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

/**
 * Base class for topic entries that have a single event as their value
 */
abstract class HasEventTopicEntry extends AbstractTopicEntry {
    /**
     * Shared codec for events whose values are raw bytes. Its binary delta type decodes and
     * applies the delta updates.
     */
    protected static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private TimeSeries.Event<IBytes> lastEvent;
    private byte valueOrigin;

    HasEventTopicEntry(AddTopicRecord topicRecord, InternalTopicSpecification<?> topicSpecification)
        throws PersistenceException {
        super(topicRecord, topicSpecification);
    }

    @Override
    public void markRemoved() {
        super.markRemoved();
        lastEvent = null;
    }

    protected final void applyUpdateInternal(UpdateTopicRecord updateTopicRecord) {
        IBytes updateData = updateTopicRecord.getData();
        byte updateOrigin = updateTopicRecord.origin();
        if (updateTopicRecord.getUpdateType() == UpdateTopicRecord.UpdateType.VALUE) {
            // A VALUE update replaces the event outright and is the only kind that sets the
            // origin. Deltas leave the origin as it was.
            lastEvent = IBYTES_EVENT_DATA_TYPE.readValue(updateData);
            valueOrigin = updateOrigin;
        } else {
            BinaryDeltaType<TimeSeries.Event<IBytes>, ArrayIBytes> binaryDeltaType =
                IBYTES_EVENT_DATA_TYPE.binaryDeltaType();
            BinaryDelta delta = binaryDeltaType.readDelta(updateData);
            // The delta is applied to the event held now, so a delta only makes sense after an
            // earlier update has set an event since the last reset.
            lastEvent = binaryDeltaType.apply(lastEvent, delta);
        }
    }

    protected final TimeSeries.Event<IBytes> event() {
        return lastEvent;
    }

    protected final byte valueOrigin() {
        return valueOrigin;
    }

    /**
     * Returns the entry to its starting state: no event and origin 0.
     */
    protected final void reset() {
        lastEvent = null;
        valueOrigin = 0;
    }
}
