package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Representation of a mutation of a paged topic. The type of the operation
 * must be one of ADD, UPDATE or REMOVE. Only a single operation can be
 * specified in the event.
 */
@Immutable
public final class PagedNotificationEvent extends AbstractContextInjectable {

    /**
     * Enumeration of mutation events that can be applied to a paged topic in
     * order to modify its contents.
     */
    public static enum Type {
        /**
         * Install new elements in a paged topic.
         */
        ADD,

        /**
         * Update a number of consecutive entries in a paged topic.
         */
        UPDATE,

        /**
         * Remove a number of consecutive entries from a paged topic.
         */
        REMOVE;
    }

    /** The path */
    private final String theTopicPath;

    /** The request type */
    private final Type theType;

    /** The start index into the topic set. */
    private final int theIndex;

    /** The number of entries affected by this operation. */
    private final int theNumber;

    /** The content to install (only if type is ADD or UPDATE). */
    private final Content theContent;

    /**
     * Factory method.
     *
     * @param topicPath The topic path on which this operation is to be applied
     *
     * @param index The index of the starting element for this operation (counting
     *            from 0).
     *
     * @param content The values to be installed.
     *
     * @return a new PagedNotificationEvent instance with type ADD.
     */
    public static PagedNotificationEvent createAddEvent(
        String topicPath,
        int index,
        Content content) {
        // The public factories pass a null conversation ID.
        return createAddEvent(null, topicPath, index, content);
    }

    /**
     * Factory method.
     *
     * @param cid The conversation ID associated with this event. May be null if
     *            not required.
     *
     * @param topicPath The topic path on which this operation is to be applied
     *
     * @param index The index starting element for this operation (counting from
     *            0).
     *
     * @param content The values to be installed.
     *
     * @return a new PagedNotificationEvent instance with type ADD.
     */
    static PagedNotificationEvent createAddEvent(
        ConversationId cid,
        String topicPath,
        int index,
        Content content) {
        // ADD and UPDATE always set the number to 0. Only REMOVE carries a count.
        return new PagedNotificationEvent(
            cid,
            topicPath,
            Type.ADD,
            index,
            0,
            content);
    }

    /**
     * Create an event which overlays the set of values within a paged topic.
     *
     * @param topicPath The topic path on which this operation is to be applied.
     *
     * @param index The starting index to be updated within this set of values.
     *
     * @param content The content for the update.
     *
     * @return a PagedNotificationEvent instance with type UPDATE.
     */
    public static PagedNotificationEvent createUpdateEvent(
        String topicPath,
        int index,
        Content content) {
        return createUpdateEvent(null, topicPath, index, content);
    }

    /**
     * Create an event which overlays the set of values within a paged topic.
     *
     * @param cid The conversation ID associated with this event. May be null if
     *            not required.
     *
     * @param topicPath The topic path on which this operation is to be applied.
     *
     * @param index The starting index to be updated within this set of values.
     *
     * @param content The content for the update.
     *
     * @return a PagedNotificationEvent instance with type UPDATE.
     */
    static PagedNotificationEvent createUpdateEvent(
        ConversationId cid,
        String topicPath,
        int index,
        Content content) {
        return new PagedNotificationEvent(
            cid,
            topicPath,
            Type.UPDATE,
            index,
            0,
            content);
    }

    /**
     * Create an event which removes elements from a paged topic. The range of
     * elements removed is specified by a start position and element count.
     *
     * @param topicPath The topic path on which this operation is to be applied.
     *
     * @param index The index of the first element to be removed.
     *
     * @param numberToRemove The number of elements to remove.
     *
     * @return a PagedNotificationEvent instance with type REMOVE.
     */
    public static PagedNotificationEvent createRemoveEvent(
        String topicPath,
        int index,
        int numberToRemove) {
        return createRemoveEvent(null, topicPath, index, numberToRemove);
    }

    /**
     * Create an event which removes elements from a paged topic. The range of
     * elements removed is specified by a start position and element count.
     *
     * @param cid The conversation ID associated with this event. May be null if
     *            not required.
     *
     * @param topicPath The topic path on which this operation is to be applied.
     *
     * @param index The index of the first element to be removed.
     *
     * @param numberToRemove The number of elements to remove.
     *
     * @return a PagedNotificationEvent instance with type REMOVE.
     */
    static PagedNotificationEvent createRemoveEvent(
        ConversationId cid,
        String topicPath,
        int index,
        int numberToRemove) {
        // REMOVE always has null content. toString and equals must not dereference content for
        // REMOVE.
        return new PagedNotificationEvent(
            cid,
            topicPath,
            Type.REMOVE,
            index,
            numberToRemove,
            null);
    }

    /**
     * Constructor.
     *
     * @param conversationId The conversation ID associated with this event. May
     *            be null if not required.
     *
     * @param topicPath The topic path on which this operation is to be applied.
     *
     * @param type The type of operation to be performed.
     *
     * @param index The index of the first element to be affected by this
     *            operation.
     *
     * @param number The number of elements affected by this operation.
     *
     * @param content The content for the operation.
     */
    private PagedNotificationEvent(
        ConversationId conversationId,
        String topicPath,
        Type type,
        int index,
        int number,
        Content content) {
        // The conversation ID is held by the superclass and read back with getContextUnchecked.
        super(conversationId);
        this.theTopicPath = topicPath;
        this.theType = type;
        this.theIndex = index;
        this.theNumber = number;
        this.theContent = content;
    }

    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Get the type of the operation specified in this entry.
     *
     * @return Something from the PagedNotificationEvent.Type enumeration.
     */
    public Type getType() {
        return theType;
    }

    /**
     * Get the index of the first element affected by this operation.
     *
     * @return index of the first affected element.
     */
    public int getIndex() {
        return theIndex;
    }

    /**
     * Get the number of elements affected by this operation.
     *
     * @return number of elements affected by this operation.
     */
    public int getNumber() {
        return theNumber;
    }

    /**
     * Get the content being installed by this operation.
     *
     * @return the installed content.
     */
    public Content getContent() {
        return theContent;
    }

    @Override
    public int hashCode() {
        // The conversation ID is not hashed here. Events that differ only in conversation ID get
        // the same hash, which is consistent with any equals result.
        return Objects.hash(
            theTopicPath,
            theType,
            theIndex,
            theNumber,
            theContent);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (obj == this) {
            result = true;
        } else {
            // The cast below relies on super.equals returning false for null and for objects of
            // another class.
            result = super.equals(obj);
            if (result) {
                PagedNotificationEvent other = (PagedNotificationEvent) obj;

                // theTopicPath is dereferenced, so it must be non-null for this to return rather
                // than throw. Content is compared null-safely because REMOVE events hold null
                // content.
                result = theType == other.theType
                    && theIndex == other.theIndex
                    && theNumber == other.theNumber
                    && theTopicPath.equals(other.theTopicPath)
                    && Objects.equals(theContent, other.theContent);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // 200 is only an initial capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(200);

        sb.append(getClass().getSimpleName())
            .append(':')
            .append(theTopicPath)
            .append(',')
            .append(theType)
            .append(',')
            .append(theIndex)
            .append(',');

        // ADD and UPDATE print the content, while REMOVE prints the count. For example, removing 2
        // entries at index 3 of "a/b" prints "PagedNotificationEvent:a/b,REMOVE,3,2".
        switch (theType) {
        case ADD:
        case UPDATE:
            // This requires non-null content for ADD and UPDATE.
            sb.append(theContent.asString());
            break;

        case REMOVE:
            sb.append(theNumber);
            break;

        // Not reached for the three current constants.
        default:
            break;
        }

        // The conversation ID is null for events built by the public factories, so the suffix is
        // appended only when one is present.
        ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb.append(',').append(cid);
        }
        return sb.toString();
    }
}
