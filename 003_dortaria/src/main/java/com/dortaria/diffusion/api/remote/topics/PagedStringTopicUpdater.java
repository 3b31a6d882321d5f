package com.dortaria.diffusion.api.remote.topics;

import com.dortaria.diffusion.api.APIException;

import java.util.List;

/**
 * Interface for updating paged string topics
 */
public interface PagedStringTopicUpdater extends PagedTopicUpdater
{
    /**
     * Add a string to the end of the topic. For a.m. and o.m. topics, this increments
     * the topic version.For snapshot and timeseries, the version is unchanged.
     * @param value The string value to add
     * @throws APIException
     */
    void add( String value ) throws APIException;

    /**
     * Add a string to a position in the topic. For a.m. and o.m. topics, this increments
     * the topic version. For snapshot and timeseries, the version is unchanged.
     * @param index The index at which to add the string
     * @param value The string value to add
     * @throws APIException
     */
    void add( int index, String value ) throws APIException;

    /**
     * Add a bulk set of strings to the end of the topic. For a.m. and o.m. topics,
     * the topic version is increased by the number of added strings. For snapshot
     * and timeseries, the version is unchanged.
     * @param values The list of string values to add
     * @throws APIException
     */
    void add( List<String> values ) throws APIException;

    /**
     * Add a bulk set of strings at an index to the topic. For a.m. and o.m. topics,
     * the topic version is increased by the number of added strings. For snapshot
     * and timeseries, the version is unchanged.
     * @param index The index at which to add the string values
     * @param values The list of string values to add
     * @throws APIException
     */
    void add( int index, List<String> values ) throws APIException;

    /**
     * Update a string in the topic. The topic version always increments.
     * @param index The index of the string to update
     * @param value The new string value
     * @throws APIException
     */
    void update( int index, String value ) throws APIException;

    /**
     * Update a set of strings in the topic. The topic version always increments.
     * For this to characterized an entire replacement of the stream, the updated
     * records must be in positions beginning with index 0.
     * @param value The new values
     * @throws APIException
     */
    void update( List<String> value ) throws APIException;

    /**
     * Update a stream of strings in the topic with this replacing the entire
     * stream. The topic version always increments.
     * @param values The new string stream data. The index is taken position
     * in the List, i.e. with element 0 being at position index 0.
     * @throws APIException
     */
    void update( String values ) throws APIException;


    /**
     * Remove the specified string from the topic. For only valid for a.m. and o.m.
     * topics. The topic version increases by 1.
     * @param value The string to remove
     * @throws APIException
     */
    void remove( String value ) throws APIException;

    /**
     * Remove the specified strings from the topic. This is only valid for a.m. and
     * o.m. topics. The topic version increases by the number of strings removed.
     * @param values The strings to remove
     * @throws APIException
     */
    void remove( List<String> values ) throws APIException;

}
