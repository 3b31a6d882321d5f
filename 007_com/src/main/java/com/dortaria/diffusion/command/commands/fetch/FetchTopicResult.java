package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of a fetch query for one topic: its path, type, value if asked
 * for, the index of its properties in the properties of the query result,
 * and the size of its value.
 */
@Immutable
public final class FetchTopicResult {

    private final String thePath;
    private final TopicType theType;
    private final IBytes theValue;
    private final int thePropertiesIndex;
    private final FetchTopicSizeInfo theSizeInfo;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param type the topic type
     * @param value the value, or null
     * @param propertiesIndex the index of the topic properties in
     *        {@link FetchQueryResult#properties()}
     * @param sizeInfo the size of the value
     */
    public FetchTopicResult(
        String path,
        TopicType type,
        IBytes value,
        int propertiesIndex,
        FetchTopicSizeInfo sizeInfo) {
        thePath = path;
        theType = type;
        theValue = value;
        thePropertiesIndex = propertiesIndex;
        theSizeInfo = sizeInfo;
    }

    public String path() {
        return thePath;
    }

    public TopicType type() {
        return theType;
    }

    public IBytes value() {
        return theValue;
    }

    public int propertiesIndex() {
        return thePropertiesIndex;
    }

    public FetchTopicSizeInfo sizeInfo() {
        return theSizeInfo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(thePath, theType, theValue, thePropertiesIndex, theSizeInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchTopicResult)) {
            return false;
        }
        final FetchTopicResult other = (FetchTopicResult) obj;
        return thePath.equals(other.thePath) &&
            theType == other.theType &&
            Objects.equals(theValue, other.theValue) &&
            thePropertiesIndex == other.thePropertiesIndex &&
            Objects.equals(theSizeInfo, other.theSizeInfo);
    }

    @Override
    public String toString() {
        return "FetchTopicResult [Path=" + thePath + ", Type=" + theType +
            ", PropertiesIndex=" + thePropertiesIndex + ", SizeInfo=" + theSizeInfo + "]";
    }
}
