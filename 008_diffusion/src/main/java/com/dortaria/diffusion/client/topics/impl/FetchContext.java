package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import net.jcip.annotations.Immutable;

/**
 * What the fetch requests of a session share: the fetch service, the
 * selector parser, the data types and the session's maximum message size.
 */
@Immutable
public final class FetchContext {

    private final ServiceReference<FetchQuery, FetchQueryResult> theFetchService;
    private final TopicSelectorParser theSelectorParser;
    private final TopicTypeToDataType theTopicTypeToDataType;
    private final int theMaximumMessageSize;
    private final DataTypes theDataTypes;

    /**
     * Constructor.
     *
     * @param fetchService the fetch service
     * @param selectorParser parses topic selector expressions
     * @param topicTypeToDataType maps topic types to data types
     * @param maximumMessageSize the maximum message size of the session
     * @param dataTypes the data types
     */
    public FetchContext(
        ServiceReference<FetchQuery, FetchQueryResult> fetchService,
        TopicSelectorParser selectorParser,
        TopicTypeToDataType topicTypeToDataType,
        int maximumMessageSize,
        DataTypes dataTypes) {

        theFetchService = fetchService;
        theSelectorParser = selectorParser;
        theTopicTypeToDataType = topicTypeToDataType;
        theMaximumMessageSize = maximumMessageSize;
        theDataTypes = dataTypes;
    }

    ServiceReference<FetchQuery, FetchQueryResult> getFetchService() {
        return theFetchService;
    }

    TopicSelectorParser getSelectorParser() {
        return theSelectorParser;
    }

    TopicTypeToDataType getTopicTypeToDataType() {
        return theTopicTypeToDataType;
    }

    int getMaximumMessageSize() {
        return theMaximumMessageSize;
    }

    DataTypes getDataTypes() {
        return theDataTypes;
    }
}
