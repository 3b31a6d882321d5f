package com.dortaria.diffusion.command.commands.paged;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents changes to a paged topic's content.
 *
 */
@Immutable
public final class PagedNotificationEvent extends AbstractContextInjectable {
    /**
     * The Type.
     */
    static public enum Type {
        /** An add event. */
        ADD,

        /** An update event */
        UPDATE,

        /** A remove event. */
        REMOVE
    }

    /** Generate an add event node message.  */
    public static PagedNotificationEvent createAddEvent(String topicPath, int index, Content content) {
        // The public factories pass no conversation id, so toString leaves the id off for these
        // events.
        return createAddEvent(null, topicPath, index, content);
    }

    /** Generate an add event. */
    static PagedNotificationEvent createAddEvent(
            ConversationId cid, String topicPath, int index, Content content) {
        // ADD and UPDATE always store 0 as the number. Only REMOVE gives it meaning, but it still
        // takes part in equals and hashCode.
        return new PagedNotificationEvent(cid, topicPath, Type.ADD, index, 0, content);
    }

    /** Generate an update event node message.  */
    public static PagedNotificationEvent createUpdateEvent(String topicPath, int index, Content content) {
        return createUpdateEvent(null, topicPath, index, content);
    }

    /** Generate an update event. */
    static PagedNotificationEvent createUpdateEvent(
            ConversationId cid, String topicPath, int index, Content content) {
        return new PagedNotificationEvent(cid, topicPath, Type.UPDATE, index, 0, content);
    }

    /** Generate a remove event. */
    public static PagedNotificationEvent createRemoveEvent(String topicPath, int index, int number) {
        return createRemoveEvent(null, topicPath, index, number);
    }

    /** Generate a remove event. */
    static PagedNotificationEvent createRemoveEvent(
            ConversationId cid, String topicPath, int index, int number) {
        // REMOVE carries no content. That is why equals compares content with the null-tolerant
        // Objects.equals.
        return new PagedNotificationEvent(cid, topicPath, Type.REMOVE, index, number, null);
    }

    /** The type of event. */
    private final Type theType;

    /** The topic path  . */
    private final String theTopicPath;

    /** The  index (used with all event types). */
    private final int theIndex;

    /** The number (used with REMOVE). */
    private final int theNumber;

    /** The content (used with ADD and UPDATE) */
    private final Content theContent;

    /** Private constructor. */
    private PagedNotificationEvent(
        ConversationId conversationId, String topicPath, Type type,
        int index, int number, Content content) {
        super(conversationId);
        theTopicPath = topicPath;
        theType = type;
        theIndex = index;
        theNumber = number;
        theContent = content;
    }

    /** Get the path of the topic that this notification is for. */
    public String getTopicPath() {
        return theTopicPath;
    }

    /** Get the event type. */
    public Type getType() {
        return theType;
    }

    /** Get the index. */
    public int getIndex() {
        return theIndex;
    }

    /** Get the number.  */
    public int getNumber() {
        return theNumber;
    }

    /** Get the content. */
    public Content getContent() {
        return theContent;
    }

    @Override
    public int hashCode() {
        // The conversation id held by the superclass is left out of the hash.
        return Objects.hash(theTopicPath, theType, theIndex, theNumber, theContent);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The cast below relies on super.equals having already returned false for null and for
        // objects of other classes.
        if (!super.equals(obj)) {
            return false;
        }

        PagedNotificationEvent other = (PagedNotificationEvent) obj;

        // The topic path is dereferenced here, so it must not be null.
        return
            theType == other.theType &&
            theIndex == other.theIndex &&
            theNumber== other.theNumber &&
            theTopicPath.equals(other.theTopicPath) &&
            Objects.equals(theContent, other.theContent);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName()).append(':').append(theTopicPath).append(',').append(theType).append(',').
            append(theIndex).append(',');
        // ADD and UPDATE print their content, while REMOVE prints the number removed. For example,
        // a REMOVE on "a/b" at index 3 of 2 items with no id gives
        // "PagedNotificationEvent:a/b,REMOVE,3,2".
        switch (theType) {
        case ADD: // fall through
        case UPDATE:
            sb.append(theContent.asString());
            break;

        case REMOVE:
            sb.append(theNumber);
            break;
        }

        // The id is appended only when one was supplied.
        ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb.append(',').append(cid);
        }
        return sb.toString();
    }
}
