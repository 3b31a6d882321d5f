package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Immutable data class representing request data for
 * {@link ClientSendCommand client send commands}.
 *
 */
@ThreadSafe
public final class ClientSendRequest {
    private final InternalSessionId session;
    private final String topicPath;
    private final Content content;
    private final SendOptions options;

    /**
     * Constructor.
     *
     * @param session session ID
     * @param topicPath path for the topic.
     * @param content message to be sent
     * @param options send options
     */
    public ClientSendRequest(
            InternalSessionId session,
            String topicPath,
            Content content,
            SendOptions options) {
        // Arguments are stored as given, with no null checks or copies.
        this.session = session;
        this.content = content;
        this.topicPath = topicPath;
        this.options = options;
    }

    /**
     * @return session ID
     */
    public InternalSessionId getSession() {
        return session;
    }

    /**
     * @return the path for the topic to be sent to
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the message to be sent
     */
    public Content getContent() {
        return content;
    }

    /**
     * @return the send options
     */
    public SendOptions getSendOptions() {
        return options;
    }

    /**
     * @return {@link SendRequest} equivalent to this instance
     */
    public SendRequest asSendRequest() {
        // The session ID is dropped, so requests to different sessions with the same path, content
        // and options give equal SendRequests.
        return new SendRequest(topicPath, content, options);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hash(
            session,
            topicPath,
            content,
            options);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is enough because the class is final; it also returns false for null.
        if (!(o instanceof ClientSendRequest)) {
            return false;
        }

        final ClientSendRequest other = (ClientSendRequest) o;
        // Every field of this instance is dereferenced, so equality expects all four to have been
        // non-null at construction.
        return content.equals(other.content) &&
               session.equals(other.session) &&
               options.equals(other.options) &&
               topicPath.equals(other.topicPath);
    }

    @Override
    public String toString() {
        // Shows the content by its length only, not its bytes, for example "12 bytes".
        return String.format(
            "%s[%s, %s, %s, %d bytes]",
            getClass().getSimpleName(),
            session,
            topicPath,
            options,
            content.length());
    }
}
