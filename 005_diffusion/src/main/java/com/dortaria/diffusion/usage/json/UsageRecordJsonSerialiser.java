package com.dortaria.diffusion.usage.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dortaria.diffusion.usage.persistence.UsageRecord;

import java.io.IOException;

/**
 * Custom JSON serialiser to convert a usage record into a JSON
 * string using a specified format.
 */
public final class UsageRecordJsonSerialiser extends StdSerializer<UsageRecord> {

    private static final long serialVersionUID = -6432386285275107229L;

    /**
     * Custom JSON serialiser to convert a usage record into a JSON
     * string using a specified format.
     */
    public UsageRecordJsonSerialiser() {
        super(UsageRecord.class);
    }

    @Override
    public void serialize(UsageRecord usageRecord,
        JsonGenerator jsonGenerator,
        SerializerProvider serializerProvider) throws IOException {

        jsonGenerator.writeStartObject();
        // getCode() is written directly as the string value of "type".
        jsonGenerator.writeStringField("type", usageRecord.getType().getCode());
        // The data is serialised by whatever serialiser is registered for its runtime type.
        jsonGenerator.writeObjectField("data", usageRecord.getData());
        jsonGenerator.writeEndObject();
    }
}
