package com.dortaria.diffusion.command.commands.fetch;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of a {@link FetchQuery}: the results for the topics, the
 * distinct property maps they refer to by index, and whether there are more
 * results than returned.
 */
@Immutable
public final class FetchQueryResult {

    private final List<Map<String, String>> theProperties;
    private final List<FetchTopicResult> theResults;
    private final boolean hasMore;

    /**
     * Constructor.
     *
     * @param properties the property maps, empty if properties were not
     *        asked for
     * @param results the topic results
     * @param hasMore true if more topics were selected than returned
     */
    public FetchQueryResult(
        List<Map<String, String>> properties,
        List<FetchTopicResult> results,
        boolean hasMore) {
        theProperties = properties;
        theResults = results;
        this.hasMore = hasMore;
    }

    public List<Map<String, String>> properties() {
        return theProperties;
    }

    public List<FetchTopicResult> results() {
        return theResults;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theProperties, theResults, hasMore);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchQueryResult)) {
            return false;
        }
        final FetchQueryResult other = (FetchQueryResult) obj;
        return theProperties.equals(other.theProperties) &&
            theResults.equals(other.theResults) &&
            hasMore == other.hasMore;
    }

    @Override
    public String toString() {
        return "FetchQueryResult [Properties=" + theProperties + ", Results=" + theResults +
            ", HasMore=" + hasMore + "]";
    }
}
