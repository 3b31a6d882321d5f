package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshot;

import java.io.IOException;

/**
 * Custom JSON serialiser to convert a sample snapshot into a JSON
 * string using a specified format.
 */
public final class SampleSnapshotJsonSerialiser extends StdSerializer<SampleSnapshot> {

    private static final long serialVersionUID = -7950703117857228075L;

    /**
     * Custom JSON serialiser to convert a sample snapshot into a JSON
     * string using a specified format.
     */
    public SampleSnapshotJsonSerialiser() {
        super(SampleSnapshot.class);
    }

    @Override
    public void serialize(SampleSnapshot sampleSnapshot,
        JsonGenerator jsonGenerator,
        SerializerProvider serializerProvider) throws IOException {

        // The one-character code is written as a one-character JSON string.
        char code = sampleSnapshot.getSampleSnapshotType().getCode();

        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField("sample_number", sampleSnapshot.getSnapshotNumber());
        jsonGenerator.writeNumberField("sample_time", sampleSnapshot.getSnapshotTime());
        jsonGenerator.writeStringField("sample_type", Character.toString(code));
        // Details are serialised by whatever serialiser is registered for their runtime type.
        jsonGenerator.writeObjectField("details", sampleSnapshot.getDetails());
        jsonGenerator.writeEndObject();
    }
}
