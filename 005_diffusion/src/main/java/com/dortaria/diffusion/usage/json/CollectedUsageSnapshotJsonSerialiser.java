/*
 * Writes a collected usage snapshot as one flat JSON object. The collector's licence, instance id,
 * start time and server name get keys prefixed with "c_", followed by the collected number, the
 * collected time, the nested snapshot and the version. Keys appear in the output in the order the
 * write calls are made.
 */
package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;

import java.io.IOException;

/**
 * Custom JSON serialiser to convert a collected usage snapshot into a JSON
 * string using a specified format.
 */
public final class CollectedUsageSnapshotJsonSerialiser extends StdSerializer<CollectedUsageSnapshot> {

    private static final long serialVersionUID = 8385232351128237293L;

    /**
     * Custom JSON serialiser to convert a collected usage snapshot into a JSON
     * string using a specified format.
     */
    public CollectedUsageSnapshotJsonSerialiser() {
        // Passing the class to StdSerializer records the type this serialiser handles.
        super(CollectedUsageSnapshot.class);
    }

    @Override
    public void serialize(CollectedUsageSnapshot collectedUsageSnapshot,
        JsonGenerator jsonGenerator,
        SerializerProvider serializerProvider) throws IOException {

        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("c_licence_uuid", collectedUsageSnapshot.getCollectorLicenceUuid());
        jsonGenerator.writeStringField("c_instance_id", collectedUsageSnapshot.getCollectorInstanceIdentifier());
        jsonGenerator.writeNumberField("c_start_time", collectedUsageSnapshot.getCollectorInstanceStartTime());
        jsonGenerator.writeStringField("c_server", collectedUsageSnapshot.getCollectorServerName());
        jsonGenerator.writeNumberField("collected_number", collectedUsageSnapshot.getCollectedNumber());
        jsonGenerator.writeNumberField("collected_time", collectedUsageSnapshot.getCollectedTime());
        // writeObjectField hands the nested value to the mapper, which picks the serialiser for
        // its runtime type, such as one registered in the same module.
        jsonGenerator.writeObjectField("collected_usage_snapshot",
            collectedUsageSnapshot.getCollectedUsageSnapshot());
        // The cast selects the short overload of writeNumberField.
        jsonGenerator.writeNumberField("c_version", (short)collectedUsageSnapshot.getVersion());
        jsonGenerator.writeEndObject();
    }

}
