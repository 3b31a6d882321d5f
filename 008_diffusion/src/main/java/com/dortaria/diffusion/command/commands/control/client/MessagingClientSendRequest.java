package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Represents the parameters of a request for messaging client send.
 */
@Immutable
public final class MessagingClientSendRequest {

    private final InternalSessionId session;
    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;

    /**
     * Constructor.
     *
     * @param session
     *            the client ID
     * @param path
     *            the path of the messaging handler
     * @param requestDataType
     *            data type of the request
     * @param request
     *            the request
     */
    public MessagingClientSendRequest(
            InternalSessionId session,
            String path,
            DataType<?> requestDataType,
            IBytes request) {
        // No null checks. hashCode, equals and toString need every field non-null.
        this.session = session;
        this.path = path;
        this.requestDataType = requestDataType;
        this.request = request;
    }

    /**
     * @return the session
     */
    public InternalSessionId getSessionId() {
        return session;
    }

    /**
     * @return the path of the messaging handler
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the data type of the request
     */
    public DataType<?> getRequestDataType() {
        return requestDataType;
    }

    /**
     * @return the request
     */
    public IBytes getRequest() {
        return request;
    }

    /**
     * @return an equivalent, but message handler service-facing form of this request
     */
    public MessagingSendRequest asMessagingSendRequest() {
        // The session ID is dropped: the result carries only path, data type and request.
        return new MessagingSendRequest(path, requestDataType, request);
    }

    @Override
    public int hashCode() {
        int result = session.hashCode();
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

        if (!(o instanceof MessagingClientSendRequest)) {
            return false;
        }

        MessagingClientSendRequest other = (MessagingClientSendRequest) o;

        // The data type is compared by identity, so only the same DataType instance matches.
        return session.equals(other.session) &&
                path.equals(other.path) &&
                requestDataType == other.requestDataType &&
                request.equals(other.request);
    }

    @Override
    public String toString() {
        return String.format(
                "%s[%s, %s, %s, %s]",
                getClass().getSimpleName(),
                session,
                path,
                requestDataType,
                request);
    }
}
