package com.dortaria.diffusion.data.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared IO with respect to sending and receiving messages between a client and
 * server.
 * 
 */
class TopicNotifyIO
{
    /**
     * Notification type codes; the handler matches the notification type of incoming delta
     * messages against exactly these strings.
     */
    static final String ADD_NOTIFICATION_TYPE = "A";
    static final String REMOVE_NOTIFICATION_TYPE = "D";
    static final String UPDATE_NOTIFICATION_TYPE = "U";

    /**
     * Command codes, sent as the command of a CommandMessage built by the handler.
     */
    static final String SELECT_COMMAND = "S";
    static final String LEVEL_COMMAND = "L";

    /**
     * Write information about the Topic definition into a message such that it
     * can be sent to a Topic Notify client as an add notification.
     * 
     * @param definition
     * @param message
     * @param writeProperties
     *            true to include all properties
     * @param writeMetadata
     *            true to write metadata
     * @param useMetadataName
     *            true to use reference type if metadata is present
     * @param metadataCache
     *            cache of metadata XML previously encoded, keyed by metadata
     *            name, may be null
     * @throws APIException
     */
    static void writeAddNotification(
        TopicDefinition definition,
        TopicMessage message,
        boolean writeProperties,
        boolean writeMetadata,
        boolean useMetadataName,
        ConcurrentHashMap<String, String> metadataCache) throws APIException
    {
        // in this case we write the topic type as it's own record
        message.putRecord(definition.getType().getTypeCode());

        // now write properties as record
        List<String> propertyList = new ArrayList<String>();
        // Properties go out as flat key/value pairs in one record, e.g. {A=1, B=null} gives
        // ["a-key", "1"], so the parser can read fields two at a time.
        if (writeProperties)
        {
            Map<TopicProperty, Object> propertyMap = definition.getProperties();
            for (TopicProperty key : propertyMap.keySet())
            {
                Object value = propertyMap.get(key);
                // A null value is skipped along with its key, so the record never holds a key
                // without a value.
                if (value != null)
                {
                    propertyList.add(key.getKey());
                    propertyList.add(value.toString());
                }
            }
        }
        // Written even when empty so that metadata stays in the third record.
        message.putRecord(propertyList);

        // write information about any metadata
        List<String> metadataFields = new ArrayList<String>();
        if (writeMetadata)
        {
            // if we have some metadata
            MNode metadata = definition.getMetadata();
            // With metadata requested but absent, the record holds just the NONE code.
            if (metadata == null)
            {
                metadataFields.add(TopicNotifyTopicHandlerImpl.MetadataType.NONE.getCode());
            }
            else
            {
                String metadataFormat;
                if (useMetadataName)
                {
                    metadataFormat = TopicNotifyTopicHandlerImpl.MetadataType.REFERENCE.getCode();
                }
                else
                {
                    metadataFormat = TopicNotifyTopicHandlerImpl.MetadataType.XML.getCode();
                }
                metadataFields.add(metadataFormat);

                // name is always present
                String metadataName = metadata.getName();
                metadataFields.add(metadataName);

                // A reference sends only the name, so the receiver can resolve it only if an
                // earlier XML notification with that name reached its cache.
                if (!useMetadataName)
                {
                    // get it as XML
                    String metadataXML = null;
                    // The cache is keyed by name alone, so two different metadata trees sharing a
                    // name share one cached encoding.
                    if (metadataCache != null)
                    {
                        metadataXML = metadataCache.get(metadataName);
                    }

                    if (metadataXML == null)
                    {
                        // build conversion
                        metadataXML = MetadataFactory.encodeAsXML(metadata);

                        if (metadataCache != null)
                        {
                            // putIfAbsent keeps the first encoding if another writer got there
                            // first; this call still sends the XML it just built.
                            metadataCache.putIfAbsent(metadataName, metadataXML);
                        }

                    }

                    // finally add the metadataXML
                    metadataFields.add(metadataXML);

                }
            }
        }
        // Without writeMetadata this record is empty, which the parser treats as no metadata.
        message.putRecord(metadataFields);
    }

    /**
     * Read a message containing a Topic Add Notification, and construct a
     * suitable definition.
     * 
     * @param message
     * @param metadataCache
     *            Expects metadata name references to match correctly.
     * @return non-null definition
     * @throws APIException
     */
    static TopicDefinition parseAddNotification(
        TopicMessage message,
        ConcurrentHashMap<String, MNode> metadataCache) throws APIException
    {
        // Rewind so parsing starts at the first record whatever was read from the message before.
        message.rewind();

        // first record is the topic type
        Record typeRecord = message.nextRecord();
        if (typeRecord == null)
        {
            throw new APIException("Message has no records");
        }

        String typeString = typeRecord.getField(0);
        TopicDataType type = TopicDataType.getByTypeCode(typeString);
        if (type == null)
        {
            throw new APIException("Unrecognised Topic Type " + typeString);
        }

        // finally properties and metadata for now none
        Map<TopicProperty, Object> properties = new HashMap<TopicProperty, Object>();
        MNode metadata = null;

        // anything more?
        Record propertyRecord = message.nextRecord();
        if (propertyRecord != null)
        {
            // read the properties
            ListIterator<String> fields = propertyRecord.getFields().listIterator();
            // Fields are read in pairs; an odd count makes the second next() throw, which becomes
            // "has no value".
            while (fields.hasNext())
            {
                String key = fields.next();
                String value = null;
                try
                {
                    value = fields.next();
                }
                catch (Exception ex)
                {
                    throw new APIException("Property key " + key + " has no value");
                }

                // finally check this matches a valid key
                TopicProperty property = TopicProperty.fromKey(key);
                // An unknown key fails the whole parse rather than being skipped.
                if (property == null)
                {
                    throw new APIException(key + " is not a valid Topic Property key");
                }
                else
                {
                    // update the properties map
                    properties.put(property, value);
                }
            }

            // anything left should be metadata
            Record metadataRecord = message.nextRecord();
            // A missing or empty third record leaves metadata null.
            if (metadataRecord != null && metadataRecord.size() > 0)
            {
                String metadataTypeString = metadataRecord.getField(0);
                if (metadataTypeString != null)
                {
                    TopicNotifyTopicHandlerImpl.MetadataType metadataType = TopicNotifyTopicHandlerImpl.MetadataType.fromCode(metadataTypeString);
                    if (metadataType == null)
                    {
                        throw new APIException("Unrecognised metadata type " + metadataTypeString);
                    }
                    switch (metadataType)
                    {
                        case REFERENCE:
                        {
                            if (metadataRecord.size() > 1)
                            {
                                String metadataName = metadataRecord.getField(1);
                                // Unlike the writer's cache, this one must not be null.
                                metadata = metadataCache.get(metadataName);
                                if (metadata == null)
                                {
                                    throw new APIException("No metadata for reference " + metadataName);
                                }

                            }
                            else
                            {
                                throw new APIException("Reference type has no name");
                            }

                            break;
                        }
                        case XML:
                        {
                            // XML needs three fields: format code, name and the XML itself.
                            if (metadataRecord.size() > 2)
                            {
                                String metadataName = metadataRecord.getField(1);
                                metadata = MetadataFactory.decodeFromXML(metadataRecord.getField(2));

                                // keep the first metadata cached under this name
                                metadataCache.putIfAbsent(metadataName, metadata);

                            }
                            else
                            {
                                throw new APIException("XML type does not have name and xml");
                            }

                            break;
                        }
                        case NONE:
                        {
                            // nothing to do here
                            break;
                        }
                        // Reached only if a MetadataType value is added without a case here.
                        default:
                        {
                            throw new APIException("Unrecognised metadata type " + metadataTypeString);
                        }
                    }
                }
            }
        }

        TopicDefinition definition = new TopicDefinition(type, properties, metadata);
        return definition;
    }

    /**
     * Construct the values of an updated topic notification
     * 
     * @param message
     * @return non-null, possibly empty map
     * @throws APIException
     */
    static Map<TopicProperty, Object> parseUpdateNotification(TopicMessage message) throws APIException
    {
        // Unlike an add notification, the properties are in the first record, with no type record
        // before them.
        message.rewind();

        // properties read from the message
        Map<TopicProperty, Object> properties = new HashMap<TopicProperty, Object>();

        // anything more?
        Record propertyRecord = message.nextRecord();
        // No record yields an empty map; the key/value pairing and key rules match those in
        // parseAddNotification.
        if (propertyRecord != null)
        {
            // read the properties
            ListIterator<String> fields = propertyRecord.getFields().listIterator();
            while (fields.hasNext())
            {
                String key = fields.next();
                String value = null;
                try
                {
                    value = fields.next();
                }
                catch (Exception ex)
                {
                    throw new APIException("Property key " + key + " has no value");
                }

                // finally check this matches a valid key
                TopicProperty property = TopicProperty.fromKey(key);
                if (property == null)
                {
                    throw new APIException(key + " is not a valid Topic Property key");
                }
                else
                {
                    // update the properties map
                    properties.put(property, value);
                }
            }

        }

        return properties;
    }
}
