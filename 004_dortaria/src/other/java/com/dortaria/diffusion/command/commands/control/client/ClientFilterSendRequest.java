/*
 * Holds one message to deliver to every session matched by a filter: the filter string, a topic
 * path, the content and the send options. All four fields are final and set once in the
 * constructor. Equality and hashing use all four, and toString reports the content only by its
 * length.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Sends a single message to sessions identified by a filter.
 *
 */
@ThreadSafe
@Immutable
public final class ClientFilterSendRequest {

    private final String theSessionFilter;
    private final String theTopicPath;
    private final Content theContent;
    private final SendOptions theOptions;

    /**
     * Constructor.
     *
     * @param sessionFilter
     * @param topicPath
     * @param content
     * @param options
     */
    public ClientFilterSendRequest(String sessionFilter, String topicPath, Content content, SendOptions options) {
        this.theSessionFilter = sessionFilter;
        this.theContent = content;
        this.theTopicPath = topicPath;
        this.theOptions = options;
    }

    public String getSessionFilter() {
        return theSessionFilter;
    }

    public String getTopicPath() {
        return theTopicPath;
    }

    public Content getContent() {
        return theContent;
    }

    public SendOptions getSendOptions() {
        return theOptions;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal requests produce equal
        // hashes.
        return Objects.hash(theSessionFilter, theTopicPath, theContent, theOptions);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ClientFilterSendRequest other = (ClientFilterSendRequest) o;
        // Each field is compared by calling equals on this instance's value.
        return this.theContent.equals(other.theContent)
            && this.theSessionFilter.equals(other.theSessionFilter)
            && this.theOptions.equals(other.theOptions)
            && this.theTopicPath.equals(other.theTopicPath);
    }

    @Override
    public String toString() {
        // Prints the content size rather than its bytes, for example
        // "ClientFilterSendRequest[filter, path, options, 12 bytes]" for 12 bytes of content.
        return String.format(
            "%s[%s, %s, %s, %d bytes]",
            getClass().getSimpleName(),
            theSessionFilter,
            theTopicPath,
            theOptions,
            theContent.length());
    }
}
