/*
 * Turns JSON schema text into a Schema by walking Jackson tokens by hand. The top-level object may
 * hold only a "records" key. Each record is an object of occurs, min, max and fields. Each field
 * is an object of occurs, min, max, scale and type. A record is registered on a SchemaBuilder once
 * its object closes. Its fields are buffered as FieldDetails and added only after that record
 * call, because the builder's field methods attach to the last record added. Unknown keys, missing
 * object starts, bad values and builder rule failures all surface as SchemaParseException.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.schema;

import static com.fasterxml.jackson.core.JsonToken.END_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema.Field;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaBuilder;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaParseException;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.jcip.annotations.NotThreadSafe;

/**
 * A parser that reads and parse {@link Schema} objects from Json formatted text.
 *
 */
@NotThreadSafe
public final class SchemaParser {

    /**
     * Shared by every parse call; each call creates its own JsonParser from it.
     */
    private final JsonFactory theJsonFactory = new JsonFactory();

    public Schema parse(String iSchema) throws SchemaParseException {
        JsonParser aParser;
        try {
            aParser = theJsonFactory.createParser(iSchema);
        } catch (IOException ex) {
            throw new SchemaParseException("Unable to create parser", ex);
        }

        try {
            parseStartObject(aParser);

            SchemaBuilder aBuilder = new SchemaBuilderImpl();

            // After nextToken the current token should be a key, which parseCurrentName reads; the
            // loop ends when the top-level object's closing brace is reached.
            while (aParser.nextToken() != END_OBJECT) {
                String aFieldName = parseCurrentName(aParser);
                if ("records".equals(aFieldName)) {
                    parseStartObject(aParser);
                    while (aParser.nextToken() != END_OBJECT) {
                        parseRecord(aParser, aBuilder);
                    }
                } else {
                    throw new SchemaParseException("Unrecognised key '" + aFieldName + "' at " + aParser.getCurrentLocation());
                }
            }
            aParser.close();

            return aBuilder.build();
        } catch (SchemaParseException | SchemaViolationException ex) {
            // Parse exceptions raised by the helpers are wrapped again so the outer message
            // carries the parser location, and builder rule violations are turned into parse
            // exceptions as well.
            throw new SchemaParseException("Parse error at " + aParser.getCurrentLocation(), ex);
        } catch (IOException ex) {
            throw new SchemaParseException("IOException at " + aParser.getCurrentLocation(), ex);
        }
    }

    private void parseRecord(JsonParser iParser, SchemaBuilder iBuilder) throws SchemaParseException, IOException {
        String aRecordName = parseCurrentName(iParser);

        // -1 marks "occurs" as absent, which selects the min/max form; with neither key present
        // the record is registered as min 1, max 1.
        int aExactOccurs = -1;
        int aMin = 1;
        int aMax = 1;

        // Fields are collected rather than added at once because the "fields" key may appear
        // before "occurs", "min" or "max", and the builder needs the record first.
        List<FieldDetails> aFieldList = new ArrayList<>();

        parseStartObject(iParser);
        while (iParser.nextToken() != END_OBJECT) {
            String aFieldName = parseCurrentName(iParser);
            if ("occurs".equals(aFieldName)) {
                aExactOccurs = parseInteger(iParser);
            } else if ("min".equals(aFieldName)) {
                aMin = parseInteger(iParser);
            } else if ("max".equals(aFieldName)) {
                aMax = parseInteger(iParser);
            } else if ("fields".equals(aFieldName)) {
                parseStartObject(iParser);
                while (iParser.nextToken() != END_OBJECT) {
                    parseField(iParser, aFieldList);
                }
            } else {
                throw new SchemaParseException("Unrecognised record field '" + aFieldName + "'");
            }
        }

        // When "occurs" is present it wins and min/max are ignored: {"occurs":3,"min":1,"max":4}
        // gives record(name, 3), while {"min":1,"max":4} gives record(name, 1, 4).
        if (aExactOccurs != -1) {
            iBuilder.record(aRecordName, aExactOccurs);
        } else {
            iBuilder.record(aRecordName, aMin, aMax);
        }

        // Add all the fields AFTER adding the record
        for (FieldDetails aField : aFieldList) {
            addField(iBuilder, aField);
        }
    }

    private void parseField(JsonParser iParser, List<FieldDetails> iFieldList) throws SchemaParseException, IOException {
        String aFieldName = parseCurrentName(iParser);

        // Defaults for keys that are left out: STRING type, exactly one occurrence through min/max
        // 1..1, and scale 2, which only decimal fields use.
        Field.Type aType = Field.Type.STRING;
        int aExactOccurs = -1;
        int aMin = 1;
        int aMax = 1;
        int aScale = 2;

        parseStartObject(iParser);
        while (iParser.nextToken() != END_OBJECT) {
            String aKey = parseCurrentName(iParser);
            if ("occurs".equals(aKey)) {
                aExactOccurs = parseInteger(iParser);
            } else if ("min".equals(aKey)) {
                aMin = parseInteger(iParser);
            } else if ("max".equals(aKey)) {
                aMax = parseInteger(iParser);
            } else if ("scale".equals(aKey)) {
                aScale = parseInteger(iParser);
            } else if ("type".equals(aKey)) {
                aType = parseType(iParser);
            } else {
                throw new SchemaParseException("Unrecognised field key '" + aKey + "' at " + iParser.getCurrentLocation());
            }
        }

        iFieldList.add(new FieldDetails(aFieldName, aType, aExactOccurs, aMin, aMax, aScale));
    }

    private void addField(SchemaBuilder iBuilder, FieldDetails iDetails) {
        if (iDetails.occurs != -1) {
            // Scale is passed only for DECIMAL; for string and integer fields any parsed "scale"
            // value is dropped.
            switch (iDetails.type) {
                case STRING:
                    iBuilder.string(iDetails.name, iDetails.occurs);
                    break;

                case INTEGER:
                    iBuilder.integer(iDetails.name, iDetails.occurs);
                    break;

                case DECIMAL:
                    iBuilder.decimal(iDetails.name, iDetails.scale, iDetails.occurs);
                    break;
            }
        } else {
            switch (iDetails.type) {
                case STRING:
                    iBuilder.string(iDetails.name, iDetails.min, iDetails.max);
                    break;

                case INTEGER:
                    iBuilder.integer(iDetails.name, iDetails.min, iDetails.max);
                    break;

                case DECIMAL:
                    iBuilder.decimal(iDetails.name, iDetails.scale, iDetails.min, iDetails.max);
                    break;
            }
        }
    }

    private Field.Type parseType(JsonParser iParser) throws SchemaParseException, IOException {
        String aString = parseString(iParser);
        try {
            // Upper-casing with Locale.ROOT makes the match case-insensitive regardless of the
            // default locale, so "decimal" maps to DECIMAL.
            return Field.Type.valueOf(aString.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new SchemaParseException("Invalid type value '" + aString + "'");
        }
    }

    private void parseStartObject(JsonParser iParser) throws SchemaParseException, IOException {
        // Consumes the next token, so each call advances the parser; the object's keys are then
        // read by the caller's nextToken loop.
        if (iParser.nextToken() != START_OBJECT) {
            throw new SchemaParseException("Start object expected");
        }
    }

    private String parseCurrentName(JsonParser iParser) throws SchemaParseException, IOException {
        // For a key token this is the key text; an empty key is rejected just like a missing one.
        String aName = iParser.getCurrentName();
        if (aName == null || aName.length() == 0) {
            throw new SchemaParseException("Name expected");
        }
        return aName;
    }

    private String parseString(JsonParser iParser) throws SchemaParseException, IOException {
        // A null token means the input ended before the value.
        if (iParser.nextToken() == null) {
            throw new SchemaParseException("Unexpected end of schema");
        }
        // Jackson returns the text of scalars such as numbers or booleans, and null for an object,
        // an array or JSON null.
        String aValue = iParser.getValueAsString();
        if (aValue == null) {
            throw new SchemaParseException("Unable to parse string value");
         }
        return aValue;
    }

    private int parseInteger(JsonParser iParser) throws SchemaParseException, IOException {
        if (iParser.nextToken() == null) {
            throw new SchemaParseException("Unexpected end of schema");
        }
        // -99 serves as the "not convertible" sentinel, so a schema value of exactly -99 is
        // rejected as well; numeric strings such as "3" are converted by Jackson.
        int aValue = iParser.getValueAsInt(-99);
        if (aValue == -99) {
            throw new SchemaParseException("Unable to parse integer value");
        }
        return aValue;
    }

    /**
     * Holds one field's parsed settings until its record has been registered; occurs -1 means the
     * min/max values apply.
     */
    private static final class FieldDetails {

        private final String name;
        private final Field.Type type;
        private final int occurs;
        private final int min;
        private final int max;
        private final int scale;

        private FieldDetails(String iName, Field.Type iType, int iOccurs, int iMin, int iMax, int iScale) {
            name = iName;
            type = iType;
            occurs = iOccurs;
            min = iMin;
            max = iMax;
            scale = iScale;
        }
    }

}
