package com.dortaria.diffusion.api.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.data.record.MRecordMessage;

/**
 * Static class used to create new message metadata for the various modelling
 * systems.
 */
public final class MetadataFactory {

    /**
     * Creates a metadata message from a topic data type.
     *
     * @param    name the metadata topic name.
     * @param    topicDataType the topic data type to model.
     *
     * @return    an instance of MMessage that represents the metadata between
     *        a topic and a client.
     *
     * @throws    APIException if there is a problem creating the metadata
     *        message or if metadata could not be created for the topic data
     *        type passed.
     */
    public static MMessage newMetadata(String name, TopicDataType topicDataType)
        throws APIException {

        // A null type gets its own message here; otherwise it would reach the unsupported-type
        // exception below and read "type null".
        if (topicDataType == null) {
            throw new APIException("Null topic data type");
        }

        // RECORD is the only type that yields metadata. Every other type ends in the exception
        // below, never in a null return.
        if (topicDataType == TopicDataType.RECORD) {
            return new MRecordMessage(name);
        }
        throw new APIException(
            "Metadata modelling of type " + topicDataType + " not supported");
    }

    /**
     * Private so the class is used only through its static factory method.
     */
    private MetadataFactory() { }

}
