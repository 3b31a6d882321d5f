package com.dortaria.diffusion.api.data.record;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.message.Record;

import java.util.Collection;
import java.util.List;

/**
 * Extension of {@link TopicData}.
 * <p/>
 * Represents the data associated with a topic that stores messages of type RECORD. The RECORD format of the message is
 * a well defined tree based message for data encoding.
 * <p/>
 * Users must configure meta-data that described the contents of the Record. This meta-data can be configured in the
 * following way:
 * <p/>
 * <code>
 * meta-data="{field-name-1}:{type}:{flags}:{default},{field-name-2}:{type}:{flags}:{default}"
 * </code>
 * <p/>
 * See {@link MMessage} for details on how to embed metadata.
 */
public interface RecordTopicData extends PublishingTopicData {
    /**
     * Initialise the data.
     * <p/>
     * See {@link PublishingTopicData#initialise(String)} for details on conversion of the supplied message to the state
     * of the topic data.
     */
    public void initialise(Record... records) throws APIException;

    /**
     * Initialise the data.
     * <p/>
     * See {@link PublishingTopicData#initialise(String)} for details on conversion of the supplied message to the state
     * of the topic data.
     */
    public void initialise(Collection<Record> records) throws APIException;

    /**
     * Initialise the data at the specified index.
     * <p/>
     * See {@link PublishingTopicData#initialise(String)} for details on conversion of the supplied message to the state
     * of the topic data.
     */
    public void initialise(Record record, int index) throws APIException;

    /**
     * Update this record topic data. The update will update this topic data and send new state to subscribed clients,
     * <b>but it will not directly notify the root topic itself (as no data messages on the topic!)</b>.
     * <p/>
     * See {@link #initialise(Record...)} for details on conversion of the supplied message to the state of the topic
     * data.
     */
    public boolean update(Record... records) throws APIException;

    /**
     * Update this record topic data. The update will update this topic data and send new state to subscribed clients,
     * <b>but it will not directly notify the root topic itself (as no data messages on the topic!)</b>.
     * <p/>
     * See {@link #initialise(Collection)} for details on conversion of the supplied message to the state of the topic
     * data.
     */
    public boolean update(Collection<Record> record) throws APIException;

    /**
     * Update this record topic data at the specified index. The update will update this topic data and send new state
     * to subscribed clients, <b>but it will not directly notify the root topic itself (as no data messages on the
     * topic!)</b>.
     * <p/>
     * See {@link #initialise(Record, int)} for details on conversion of the supplied message to the state of the topic
     * data.
     */
    public boolean update(Record record, int index) throws APIException;

    /**
     * Update the current state of the topic. This will take the current state an apply the fieldSetter.
     *
     * @param recordName
     * @param index
     * @param fieldSetterPath
     * @param value
     */
    public boolean update(String recordName, int index, String fieldSetterPath, Object... value) throws APIException;

    /**
     * Return the records that this RecordTopicData holds.
     * <p/>
     * The returned list will use the value for the topic's empty-field property to represent fields with empty values
     * that have no specified default value.
     *
     * @return the records that this RecordTopicData holds
     * @throws TimeoutException
     * @throws APIException if there was an error generating the records
     */
    public List<Record> getState() throws TimeoutException, APIException;

    /**
     * Convenience method for return the state of the Record with the supplied key at the specified index.
     * <p/>
     * The returned record will use the value for the topic's empty-field property to represent fields with empty values
     * that have no specified default value.
     *
     * @param key the id of the record to return
     * @param index the index within the key
     * @return the state
     * @throws TimeoutException
     * @throws APIException
     */
    public Record getStateRecord(String key, int index) throws TimeoutException, APIException;

    /** Return the metadata record of this RecordTopicData. */
    public MMessage getMetadata();

    /**
     * Set value that is used during publications to represent empty fields.
     */
    public void setEmptyFieldValue(String deletionValue) throws APIException;

    /** The value that is used during publications to represent empty fields. */
    public String getEmptyFieldValue();
}
