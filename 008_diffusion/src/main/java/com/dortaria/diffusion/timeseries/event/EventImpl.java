package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries;

import net.jcip.annotations.Immutable;

/**
 * An event with a value.
 *
 * Contains the metadata and value for a time series event.
 */
@Immutable
public final class EventImpl<V> implements TimeSeries.Event<V> {

    /**
     * The metadata of this event.
     */
    private final TimeSeries.EventMetadata metadata;

    /**
     * The metadata of the original event this is modifying.
     */
    private final TimeSeries.EventMetadata originalEvent;

    /**
     * The value of this event.
     */
    private final V value;

    /**
     * Create an event from its constituent parts.
     * @param metadata the (new) event metadata
     * @param originalEvent the metadata of the original event which this is modifying
     * @param value the value (or edit value) for this event
     * @param <T> the type of value to convert to
     * @return a new event
     */
    public static <T> EventImpl<T> createEvent(TimeSeries.EventMetadata metadata,
        TimeSeries.EventMetadata originalEvent,
        T value) {
        // When the two metadata are equal, the same reference goes into both fields. isEditEvent
        // compares references, so passing an equal but distinct object would mark a value event as
        // an edit.
        return new EventImpl<>(metadata, originalEvent.equals(metadata)
                ? metadata
                : originalEvent, value);
    }

    /**
     * Constructor.
     *
     * @param metadata      the metadata
     * @param originalEvent the metadata of the original event
     * @param value         the value
     */
    private EventImpl(TimeSeries.EventMetadata metadata, TimeSeries.EventMetadata originalEvent, V value) {
        this.metadata = metadata;
        this.originalEvent = originalEvent;
        this.value = value;
    }

    @Override
    public long sequence() {
        return metadata.sequence();
    }

    @Override
    public long timestamp() {
        return metadata.timestamp();
    }

    @Override
    public String author() {
        return metadata.author();
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public TimeSeries.EventMetadata originalEvent() {
        // A value event is its own original, so this event is returned rather than the stored
        // metadata.
        return isEditEvent()
                ? originalEvent
                : this;
    }

    @Override
    public boolean isEditEvent() {
        // This is a reference comparison. It relies on createEvent storing the metadata instance
        // itself as the original for value events.
        return metadata != originalEvent;
    }

    @Override
    public <T> EventImpl<T> withValue(T newValue) {
        // Both metadata references are kept, so a value event stays a value event and an edit
        // stays an edit.
        return new EventImpl<>(metadata, originalEvent, newValue);
    }

    @Override
    public int hashCode() {
        int result = metadata.hashCode();
        result = 31 * result + originalEvent.hashCode();
        // A null value throws NullPointerException here and in equals.
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof EventImpl)) {
            return false;
        }

        EventImpl<?> other = (EventImpl<?>) o;
        // originalEvent may be any EventMetadata implementation. Its fields are compared directly
        // because EventMetadataImpl.equals only matches its own class.
        return metadata.equals(other.metadata)
                && EventMetadataImpl.equalMetadata(originalEvent, other.originalEvent)
                && value.equals(other.value());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        if (isEditEvent()) {
            sb.append("Edit of [").append(originalEvent).append("] ");
        }
        sb.append('[').append(metadata.toString()).append("] ").append(value);
        return sb.toString();
    }
}
