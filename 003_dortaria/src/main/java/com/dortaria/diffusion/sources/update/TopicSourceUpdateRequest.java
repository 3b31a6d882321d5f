package com.dortaria.diffusion.sources.update;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Request for a topic source to perform an update.
 */
// The instances of this class are not mutable
@SuppressWarnings("checkstyle:designforextension")
@Immutable
@ThreadSafe
public class TopicSourceUpdateRequest {

    private final ConversationId cid;
    private final String topicPath;
    private final Content content;
    private final UpdateOptions options;

    /**
     * Constructor.
     *
     * @param cid        source conversation ID
     * @param topicPath  path to topic
     * @param content    content to update
     * @param options    update options
     */
    public TopicSourceUpdateRequest(ConversationId cid, String topicPath, Content content,
            UpdateOptions options) {
        this.cid = cid;
        this.topicPath = topicPath;
        this.content = content;
        this.options = options;
    }

    /**
     * @return topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return content to update
     */
    public Content getContent() {
        return content;
    }

    /**
     * @return update options
     */
    public UpdateOptions getUpdateOptions() {
        return options;
    }

    /**
     * @return source conversation ID
     */
    public ConversationId getConversationId() {
        return cid;
    }

    @Override
    public int hashCode() {
        // Every field is dereferenced here and in equals, so none of the four may be null or both
        // methods throw NullPointerException. The hash uses the same four fields that equals
        // compares, so equal requests always hash alike.
        return topicPath.hashCode() +
               31 * content.hashCode() +
               31 * options.hashCode() +
               31 * cid.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Comparing exact classes rather than using instanceof keeps equals symmetric for this
        // non-final class: a subclass instance never equals a base instance.
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        }

        TopicSourceUpdateRequest other = (TopicSourceUpdateRequest)o;

        return topicPath.equals(other.topicPath) &&
               content.equals(other.content) &&
               options.equals(other.options) &&
               cid.equals(other.cid);
    }
}
