/*
 * Holds the topic path, content and options of a send command as an immutable value; the
 * serialiser rebuilds it from those three fields, and equality and hashing use all three, so two
 * requests with equal parts are interchangeable.
 */
package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Data carrier for send commands.
 *
 */
@Immutable
@ThreadSafe
public final class SendRequest {

    private final String topicPath;
    private final Content content;
    private final SendOptions options;

    /**
     * Constructor.
     *
     * @param topicPath
     * @param content
     * @param options
     */
    public SendRequest(String topicPath, Content content, SendOptions options) {
        super();
        this.topicPath = topicPath;
        this.content = content;
        this.options = options;
    }

    /**
     * @return the topicPath
     */
    public String getTopicPath() {
        return this.topicPath;
    }

    /**
     * @return the content
     */
    public Content getContent() {
        return this.content;
    }

    /**
     * @return the options
     */
    public SendOptions getSendOptions() {
        return this.options;
    }

    @Override
    public int hashCode() {
        // All three fields must be non-null or this throws. Example: hash codes 10, 2 and 3 give
        // 10 + 31*2 + 31*3 = 165.
        return this.topicPath.hashCode() + 31 * this.content.hashCode()
           + 31 * this.options.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps equals symmetric; the class
        // is final, so only SendRequest itself matches.
        if (null == obj || !this.getClass().equals(obj.getClass())) {
             return false;
        }
        SendRequest other = (SendRequest) obj;
        return this.topicPath.equals(other.topicPath)
            && this.content.equals(other.content)
            && this.options.equals(other.options);
    }

    @Override
    public String toString() {
        // Content is left out, so the text shows only the path and options.
        return String.format("%s(%s, %s)", this.getClass().getSimpleName(), this.topicPath, this.options);
    }

}
