package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * Forms a request to send content to a client session.
 */
@ThreadSafe
public final class ClientSendRequest extends AbstractContextInjectable {

    private final SessionId session;
    private final String topicPath;
    private final Content content;
    private final SendOptions options;

    /**
     * Constructor.
     * 
     * @param session the target client session
     * @param topicPath the topic path to which to send
     * @param content the content to send
     * @param options send options
     */
    public ClientSendRequest(SessionId session,
            String topicPath,
            Content content,
            SendOptions options) {
        // Passes a null conversation id, which the five-argument constructor documents as allowed.
        this(session, topicPath, content, options, null);
    }

    /**
     * Constructor.
     * 
     * @param session the target client session
     * @param topicPath the topic path to which to send
     * @param content the content to send
     * @param options send options
     * @param cid the {@link ConversationId} of the request, may be null
     */
    public ClientSendRequest(SessionId session,
                             String topicPath,
                             Content content,
                             SendOptions options, ConversationId cid) {
        super(cid);
        this.session = session;
        this.content = content;
        this.topicPath = topicPath;
        this.options = options;
    }

    /**
     * @return the session
     */
    public SessionId getSession() {
        return session;
    }

    /**
     * @return the topicPath
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the content to be sent.
     */
    public Content getContent() {
        return content;
    }

    /**
     * @return the send options.
     */
    public SendOptions getSendOptions() {
        return options;
    }

    /**
     * @return a {@link SendRequest} without session information.
     */
    public SendRequest asSendRequest() {
        // The session and conversation id are dropped here; only the path, content and options are
        // carried over.
        return new SendRequest(topicPath, content, options);
    }

    /**
     * hashCode and equals call methods on all four fields, so none of them may be null.
     */
    @Override
    public int hashCode() {
        // Starts from the superclass hash, then folds in the four fields with a 31 multiplier,
        // following the same field order that equals checks.
        int result = super.hashCode();
        result = result * 31 + content.hashCode();
        result = result * 31 + session.hashCode();
        result = result * 31 + options.hashCode();
        result = result * 31 + topicPath.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!super.equals(o)) {
            return false;
        } else {
            final ClientSendRequest other = (ClientSendRequest) o;
            return content.equals(other.content)
                    && session.equals(other.session)
                    && options.equals(other.options)
                    && topicPath.equals(other.topicPath);
        }
    }
}
