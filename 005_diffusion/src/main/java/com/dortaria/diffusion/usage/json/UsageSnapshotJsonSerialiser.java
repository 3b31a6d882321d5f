package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.io.IOException;

/**
 * Custom JSON serialiser to convert a provider usage snapshot into a JSON
 * string using a specified format.
 */
public final class UsageSnapshotJsonSerialiser extends StdSerializer<UsageSnapshot> {

    private static final long serialVersionUID = -3454354520940407861L;

    /**
     * Custom JSON serialiser to convert a provider usage snapshot into a JSON
     * string using a specified format.
     */
    public UsageSnapshotJsonSerialiser() {
        super(UsageSnapshot.class);
    }

    @Override
    public void serialize(UsageSnapshot usageSnapshot,
        JsonGenerator jsonGenerator,
        SerializerProvider serializerProvider) throws IOException {

        // The usage type code is written as a one-character string, for example 'X' becomes "X".
        char code = usageSnapshot.getUsageType().getCode();

        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("licence_uuid", usageSnapshot.getLicenceUuid());
        jsonGenerator.writeStringField("instance_id", usageSnapshot.getInstanceIdentifier());
        jsonGenerator.writeNumberField("start_time", usageSnapshot.getInstanceStartTime());
        jsonGenerator.writeStringField("server", usageSnapshot.getServerName());
        jsonGenerator.writeStringField("usage_type", Character.toString(code));
        // Written through the module's SampleSnapshot serialiser when it is registered.
        jsonGenerator.writeObjectField("sample_snapshot", usageSnapshot.getSampleSnapshot());
        // The version is narrowed to short. Values outside −32768..32767 wrap.
        jsonGenerator.writeNumberField("version", (short)usageSnapshot.getVersion());
        jsonGenerator.writeEndObject();
    }
}
