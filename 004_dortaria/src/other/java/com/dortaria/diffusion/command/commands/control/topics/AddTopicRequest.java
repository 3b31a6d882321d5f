/*
 * Immutable value describing a topic to add: its path, an integer details reference, the topic
 * details, and initial content that may be null. equals and hashCode assume path and details are
 * non-null. Content's null case is handled by equalsContent and by skipping its hash term.
 * toString gives a one-line summary and appends the content only when it is present.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.topics.details.InternalTopicDetails;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddTopicRequest {

    private final String theTopicPath;
    private final int theDetailsReference;
    private final InternalTopicDetails theTopicDetails;
    private final Content theContent;

    public AddTopicRequest(String topicPath, int reference, InternalTopicDetails topicDetails, Content content) {
        super();
        theTopicPath = topicPath;
        theDetailsReference = reference;
        theTopicDetails = topicDetails;
        theContent = content;
    }

    /**
     * @return the topicPath
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the topicDetails
     */
    public InternalTopicDetails getTopicDetails() {
        return theTopicDetails;
    }

    /**
     * @return the content
     */
    public Content getContent() {
        return theContent;
    }

    /**
     * @return the reference
     */
    public int getReference() {
        return theDetailsReference;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // There is no identity shortcut; null and any other class give false before the cast.
        if (obj == null) {
            return false;
        }
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        AddTopicRequest other = (AddTopicRequest) obj;
        // Content is compared last, through equalsContent, because it is the only field that may
        // be null.
        return theTopicPath.equals(other.theTopicPath)
            && theDetailsReference == other.theDetailsReference
            && theTopicDetails.equals(other.theTopicDetails)
            && equalsContent(other);
    }

    private boolean equalsContent(AddTopicRequest other) {
        // Two null contents count as equal, while null against non-null is unequal in either
        // order. The non-null side calls equals(null), which under the Object.equals contract
        // returns false.
        if (theContent == null) {
            // We are null
            return other.theContent == null;
        } else {
            // We are non-null and can check if the supplied content is equal
            return theContent.equals(other.theContent);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A null content adds no term, so such a request hashes over path, reference and details
        // only; equal requests still agree, since both have null content.
        int result = 17;
        result = result * 31 + theTopicPath.hashCode();
        result = result * 31 + theDetailsReference;
        result = result * 31 + theTopicDetails.hashCode();
        if (theContent != null) {
            result = result * 31 + theContent.hashCode();
        }
        return result;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // For example, path a/b with reference 5 gives text beginning "Add Topic :a/b[5] (",
        // followed by the details and ")".
        final StringBuilder sb = new StringBuilder("Add Topic :");
        sb.append(theTopicPath).append('[').append(theDetailsReference).append("] (").append(theTopicDetails)
            .append(')');
        if (theContent != null) {
            sb.append(" [").append(theContent).append("]");
        }
        return sb.toString();
    }
}
