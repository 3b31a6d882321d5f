/*
 * Holds the three parts of a send to a topic, a path, content and options, as final fields set
 * once by the constructor, with equality and hashing based on all three values.
 */
package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * A command to send content to a topic.
 */
@Immutable
@ThreadSafe
public class SendRequest {

    private final String topicPath;
    private final Content content;
    private final SendOptions options;

    /**
     * Constructor.
     */
    public SendRequest(String path, Content content, SendOptions options) {
        this.topicPath = path;
        this.content = content;
        this.options = options;
    }

    /**
     * @return the topic name
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return content
     */
    public Content getContent() {
        return content;
    }

    /**
     * @return send options
     */
    public SendOptions getSendOptions() {
        return options;
    }

    @Override
    public int hashCode() {
        // Sums the path hash with 31 times each of the other two hashes; every field is
        // dereferenced, so a null path, content or options makes this throw NullPointerException.
        return topicPath.hashCode() + 31 * content.hashCode() + 31 * options.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing exact classes rather than using instanceof keeps equality symmetric should a
        // subclass exist, since this class is not final.
        if (null == o || !getClass().equals(o.getClass())) {
            return false;
        }

        SendRequest other = (SendRequest) o;
        return topicPath.equals(other.topicPath)
               && content.equals(other.content)
               && options.equals(other.options);
    }
}
