package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Represents the parameters of a messaging client filter send request.
 */
@Immutable
public final class MessagingClientFilterSendRequest {

    private final ConversationId cid;
    private final String filter;
    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param cid
     *            the CID to associate with the request
     * @param filter
     *            a filter expression
     * @param path
     *            a topic path
     * @param requestDataType
     *            the type of the request
     * @param request
     *            the request data
     */
    public MessagingClientFilterSendRequest(
            ConversationId cid,
            String filter,
            String path,
            DataType<?> requestDataType,
            IBytes request) {

        // No null checks. hashCode, equals and toString throw NullPointerException if any field is
        // null.
        this.cid = cid;
        this.filter = filter;
        this.path = path;
        this.requestDataType = requestDataType;
        this.request = request;
    }

    /**
     * @return the CID
     */
    public ConversationId getConversationId() {
        return cid;
    }

    /**
     * @return the filter expression
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the data type
     */
    public DataType<?> getDataType() {
        return requestDataType;
    }

    /**
     * @return the request data
     */
    public IBytes getRequest() {
        return request;
    }

    /**
     * @param id new conversation ID
     * @return a copy with only the conversation ID updated
     */
    public MessagingClientFilterSendRequest withConversationId(ConversationId id) {
        // Only the conversation ID changes. The request bytes and data type references are shared
        // with this instance.
        return new MessagingClientFilterSendRequest(id, filter, path, requestDataType, request);
    }

    @Override
    public int hashCode() {
        int result = cid.hashCode();
        result = 31 * result + filter.hashCode();
        result = 31 * result + path.hashCode();
        result = 31 * result + requestDataType.hashCode();
        result = 31 * result + request.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof MessagingClientFilterSendRequest)) {
            return false;
        }

        MessagingClientFilterSendRequest other = (MessagingClientFilterSendRequest) o;

        // The data type is compared by identity, not equals. Two requests match only if they hold
        // the same DataType instance. hashCode stays consistent, because identical objects hash
        // alike.
        return cid.equals(other.cid) &&
                filter.equals(other.filter) &&
                path.equals(other.path) &&
                requestDataType == other.requestDataType &&
                request.equals(other.request);
    }

    @Override
    public String toString() {
        // Prints the data type's name rather than the DataType object itself.
        return String.format(
                "%s[%s, %s, %s, %s, %s]",
                getClass().getSimpleName(),
                cid,
                filter,
                path,
                requestDataType.getTypeName(),
                request);
    }
}
