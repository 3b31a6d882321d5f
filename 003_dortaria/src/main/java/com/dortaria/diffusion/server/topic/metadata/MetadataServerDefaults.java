/*
 * Builds three fixed metadata definitions once, when the class is initialised, and hands them out
 * through the MetadataDefaults getters: a lone string field, a record holding that field, and a
 * message holding such a record. Each definition is built separately, so the field inside
 * DEFAULT_RECORD and DEFAULT_CONTENT is a distinct object from DEFAULT_FIELD, yet all use the same
 * names and allow empty values. Any APIException during construction becomes a RuntimeException,
 * which surfaces as a failure to initialise the class.
 */
package com.dortaria.diffusion.server.topic.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.metadata.MField;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.data.metadata.Multiplicity;
import com.dortaria.diffusion.content.metadata.MetadataDefaults;

import net.jcip.annotations.Immutable;

/**
 * Implementation of defaults of the metadata definitions used in Server
 * context.
 */
@Immutable
public final class MetadataServerDefaults implements MetadataDefaults {

    /**
     * These are compile-time constants, so their values are already in place when the factory
     * methods below run during static initialisation.
     */
    private static final String FIELD_NAME = "Field";
    private static final String RECORD_NAME = "Record";
    private static final String CONTENT_NAME = "Content";
    /**
     * This is the field metadata {@value #FIELD_NAME} STRING (Nullable)
     */
    public static final MField DEFAULT_FIELD = createFieldMetadata();
    /**
     * This is the record metadata
     * record name = {@value #RECORD_NAME}
     * STRING field {@value #FIELD_NAME} (Nullable)).
     */
    public static final MRecord DEFAULT_RECORD = createRecordMetadata();
    /**
     * This is the message metadata that essentially encapsulates
     * {@value #RECORD_NAME}.
     * message name = {@value #CONTENT_NAME}
     */
    public static final MMessage DEFAULT_CONTENT = createContentMetadata();

    /**
     * Constructor.
     */
    public MetadataServerDefaults () {
    }

    @Override
    public Object getDefaultContentMetadata() {
        return DEFAULT_CONTENT;
    }

    @Override
    public Object getDefaultRecordMetadata() {
        return DEFAULT_RECORD;
    }

    @Override
    public Object getDefaultFieldMetadata() {
        return DEFAULT_FIELD;
    }

    private static MMessage createContentMetadata () {
        try {
            MMessage content = MetadataFactory.newMessageMetadata(CONTENT_NAME);
            MRecord record = content.addRecord (RECORD_NAME, new Multiplicity (1));
            MField field = record.addField (FIELD_NAME, MDataType.STRING, new Multiplicity(0, -1));
            field.setAllowsEmpty(true);
            return content;
        }
        catch (APIException ex) {
            // An unchecked exception is needed because this method runs from a static field
            // initialiser, which cannot throw checked exceptions; the failure then appears as a
            // class initialisation error.
            throw new RuntimeException("Error creating default metadata content", ex);
        }
    }

    private static MRecord createRecordMetadata () {
        try {
            MRecord record = MetadataFactory.newRecordMetadata(RECORD_NAME);
            MField field = record.addField(FIELD_NAME, MDataType.STRING, new Multiplicity(0, -1));
            field.setAllowsEmpty(true);
            return record;
        }
        catch (APIException ex) {
            throw new RuntimeException("Error creating default metadata record", ex);
        }
    }

    private static MField createFieldMetadata () {
        try {
            MField field = MetadataFactory.newFieldMetadata(FIELD_NAME, MDataType.STRING);
            field.setAllowsEmpty(true);
            return field;
        }
        catch (APIException ex) {
            throw new RuntimeException("Error creating default metadata field", ex);
        }
    }


}
