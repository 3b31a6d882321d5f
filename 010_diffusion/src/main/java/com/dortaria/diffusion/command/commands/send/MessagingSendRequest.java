package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Wire/command-level companion for {@link PeerMessagingSendRequest}. A
 * holder consisting of the {@link DataType} and IBytes representing the
 * message, and the path it is being sent to.
 *
 */
@Immutable
public final class MessagingSendRequest {

    private final String path;
    private final DataType<?> requestDataType;
    private final IBytes request;

    /**
     * Sole constructor.
     *
     * @param path the path custom messaging is targeted at
     * @param dataType the type of the message
     * @param request the message to send
     */
    public MessagingSendRequest(
        String path,
        DataType<?> dataType,
        IBytes request) {
        this.path = path;
        this.requestDataType = dataType;
        this.request = request;
    }

    /**
     * @return path the request was sent to
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return the message's data type
     */
    public DataType<?> getDataType() {
        return this.requestDataType;
    }

    /**
     * @return the message
     */
    public IBytes getRequest() {
        return this.request;
    }

    @Override
    public int hashCode() {
        // All three fields must be non-null; a null path, data type or request throws
        // NullPointerException here and in equals.
        int result = this.path.hashCode();
        result = 31 * result + this.requestDataType.hashCode();
        result = 31 * result + this.request.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MessagingSendRequest other)) {
            return false;
        }
        // The data type is compared by reference, not with equals, while path and request use
        // equals. Two requests are equal only when they hold the same DataType instance.
        return this.path.equals(other.path)
            && this.requestDataType == other.requestDataType
            && this.request.equals(other.request);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]",
            getClass().getSimpleName(),
            this.path,
            this.requestDataType.getTypeName(),
            this.request);
    }
}
