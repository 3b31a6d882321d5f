package com.dortaria.diffusion.content.update;

import com.dortaria.diffusion.client.content.Content;

import net.jcip.annotations.Immutable;

/**
 * An operation with content at a line of an unordered paged topic.
 */
@Immutable
public final class PagedUpdateUnorderedContentOperation extends PagedUpdateContentOperation {

    private final int theIndex;

    /**
     * Constructor.
     *
     * @param type the type of operation
     * @param index the index of the line
     * @param content the content
     */
    public PagedUpdateUnorderedContentOperation(OperationType type, int index, Content content) {
        super(type, content);
        theIndex = index;
    }

    /**
     * @return the index of the line
     */
    public int getIndex() {
        return theIndex;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + theIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && theIndex == ((PagedUpdateUnorderedContentOperation) obj).theIndex;
    }

    @Override
    public String toString() {
        return new StringBuilder(getType().toString()).append("(").append(theIndex).append(")[")
            .append(getContent()).append("]").toString();
    }
}
