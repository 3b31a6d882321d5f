package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A message sent by a session, forwarded to the request handler registered
 * for its path: the sending session, its properties, the data type and bytes
 * of the message, and the conversation ID of the handler registration.
 *
 */
@Immutable
public final class MessagingClientForwardSendRequest {

    private final InternalSessionId sessionId;
    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;
    private final Map<String, String> sessionProperties;
    private final ConversationId context;

    /**
     * Constructor.
     *
     * @param sessionId the sending session
     * @param path the path the message is sent to
     * @param dataType the type of the message
     * @param request the message
     * @param sessionProperties the properties of the sending session
     * @param context the conversation ID of the handler registration
     */
    public MessagingClientForwardSendRequest(
        InternalSessionId sessionId,
        String path,
        DataType<?> dataType,
        IBytes request,
        Map<String, String> sessionProperties,
        ConversationId context) {
        this.sessionId = sessionId;
        this.path = path;
        this.requestDataType = dataType;
        this.request = request;
        this.sessionProperties = sessionProperties;
        this.context = context;
    }

    public InternalSessionId getSessionId() {
        return sessionId;
    }

    public String getPath() {
        return path;
    }

    public DataType<?> getDataType() {
        return requestDataType;
    }

    public IBytes getRequest() {
        return request;
    }

    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    public ConversationId getContext() {
        return context;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sessionId, path, requestDataType, request, sessionProperties, context);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessagingClientForwardSendRequest)) {
            return false;
        }
        final MessagingClientForwardSendRequest other = (MessagingClientForwardSendRequest) o;
        return sessionId.equals(other.sessionId)
            && path.equals(other.path)
            && requestDataType == other.requestDataType
            && request.equals(other.request)
            && sessionProperties.equals(other.sessionProperties)
            && context.equals(other.context);
    }

    @Override
    public String toString() {
        return "MessagingClientForwardSendRequest [SessionId=" + sessionId + ", Path=" + path +
            ", DataType=" + requestDataType.getTypeName() + ", Context=" + context + "]";
    }
}
