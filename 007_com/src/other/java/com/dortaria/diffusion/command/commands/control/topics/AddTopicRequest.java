/*
 * Immutable value carrying an add-topic request: the path, a details reference number, the topic
 * details and optional content. The serialisers read its getters to write the request and use its
 * constructor to rebuild it. Equality, hashing and toString all treat missing content as its own
 * case, so two requests that differ only in having content are never equal.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * An add topic request.
 *
 */
@Immutable
public final class AddTopicRequest {

    /**
     * Topic path.
     */
    private final String theTopicPath;
    
    /**
     * Details reference.
     */
    private final int theDetailsReference;

    /**
     * Topic details
     */
    private final InternalTopicDetails theTopicDetails;

    /**
     * The content, can be null
     */
    private final Content theContent;

    /**
     * Constructor.
     *
     * @param topicPath
     * @param reference
     * @param details
     * @param content
     */
    public AddTopicRequest(String topicPath, int reference, InternalTopicDetails details, Content content) {
        theTopicPath = topicPath;
        theDetailsReference = reference;
        theTopicDetails = details;
        // The content may be null, which the request serialisers encode as content flag 0.
        theContent = content;
    }

    /**
     * @return theTopicPath
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    public InternalTopicDetails getTopicDetails() {
        return theTopicDetails;
    }

    public Content getContent() {
        return theContent;
    }

    public int getReference() {
        return theDetailsReference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The classes must be identical, not merely compatible, before any field is compared.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        AddTopicRequest other = (AddTopicRequest) obj;
        // Path and details are dereferenced directly, so equality assumes both are non-null.
        // Content goes through equalsContent because null content is allowed.
        return theTopicPath.equals(other.theTopicPath)
                && theDetailsReference == other.theDetailsReference
                && theTopicDetails.equals(other.theTopicDetails)
                && equalsContent(other);
    }

    /**
     * Two null contents count as equal, and a null content never equals a present one.
     */
    private boolean equalsContent(AddTopicRequest other) {
        if (theContent == null) {
            return other.theContent == null;
        }
        return theContent.equals(other.theContent);
    }

    @Override
    public int hashCode() {
        // Combines the fields with the 17/31 scheme and skips the content term when the content is
        // null. For example, path "a" (hash 97) with reference 0 gives ((17*31+97)*31+0)*31 =
        // 599664, and then the details hash is added.
        int result = 17;
        result = 31 * result + theTopicPath.hashCode();
        result = 31 * result + theDetailsReference;
        result = 31 * result + theTopicDetails.hashCode();
        if (theContent != null) {
            result = 31 * result + theContent.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        // Produces text such as "Add Topic :a/b[5] (details)", with " [content]" appended only
        // when content is present.
        StringBuilder sb = new StringBuilder("Add Topic :");
        sb.append(theTopicPath)
            .append('[')
            .append(theDetailsReference)
            .append("] (")
            .append(theTopicDetails)
            .append(')');
        if (theContent != null) {
            sb.append(" [")
                    .append(theContent)
                    .append(']');
        }
        return sb.toString();
    }
}
