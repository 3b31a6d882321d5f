package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Immutable data class representing request data for
 * {@link ClientFilterSendCommand client filter send commands}.
 *
 */
@ThreadSafe
@Immutable
public final class ClientFilterSendRequest {

    /**
     * Fields are assigned once and never reassigned, which is what the Immutable annotation relies
     * on.
     */
    private final String theSessionFilter;
    private final String theTopicPath;
    private final Content theContent;
    private final SendOptions theOptions;

    /**
     * Constructor.
     *
     * @param sessionFilter the sessionFilter
     * @param topicPath the topicPath
     * @param content the content
     * @param options the options
     */
    public ClientFilterSendRequest(
        final String sessionFilter,
        final String topicPath,
        final Content content,
        final SendOptions options) {
        // Arguments are stored as given, with no null checks or copies.
        theSessionFilter = sessionFilter;
        theContent = content;
        theTopicPath = topicPath;
        theOptions = options;
    }

    /**
     * @return the session filter
     */
    public String getSessionFilter() {
        return theSessionFilter;
    }

    /**
     * @return the path for the topic
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the message to be sent
     */
    public Content getContent() {
        return theContent;
    }

    /**
     * @return the send options
     */
    public SendOptions getSendOptions() {
        return theOptions;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal requests always hash alike.
        return Objects.hash(
            theSessionFilter,
            theTopicPath,
            theContent,
            theOptions);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Exact class match; as the class is final this only rejects null and other types.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ClientFilterSendRequest other = (ClientFilterSendRequest) o;
        // Every field of this instance is dereferenced, so equality expects all four to have been
        // non-null at construction.
        return theContent.equals(other.theContent) &&
               theSessionFilter.equals(other.theSessionFilter) &&
               theOptions.equals(other.theOptions) &&
               theTopicPath.equals(other.theTopicPath);
    }

    @Override
    public String toString() {
        // Shows the content by its length only, for example "ClientFilterSendRequest[f, a/b, opts,
        // 12 bytes]" for 12 bytes of content.
        return String.format(
            "%s[%s, %s, %s, %d bytes]",
            getClass().getSimpleName(),
            theSessionFilter,
            theTopicPath,
            theOptions,
            theContent.length());
    }
}
