package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A forwarded request to send a message to a session.
 *
 */
@ThreadSafe
public final class ClientForwardSendRequest
    extends AbstractContextInjectable {

    /**
     * All five fields must be non-null, because hashCode, equals and toString dereference each of
     * them.
     */
    private final InternalSessionId theSession;
    private final String theTopicPath;
    private final Content theContent;
    private final SendOptions theSendOptions;
    private final Map<String, String> theSessionProperties;

    /**
     * Constructor. Initializes all fields.
     *
     * @param session The session that sent the original request
     * @param topicPath The request topic path
     * @param content The request content
     * @param options Request send options
     * @param properties The session properties of the session that sent the
     * original request
     */
    public ClientForwardSendRequest(
            InternalSessionId session,
            String topicPath,
            Content content,
            SendOptions options,
            Map<String, String> properties) {
        // Passes a null conversation identifier on to AbstractContextInjectable.
        this(session, topicPath, content, options, properties, null);
    }

    /**
     * Constructor. Initializes all fields.
     *
     * @param session The session that sent the original request
     * @param topicPath The request topic path
     * @param content The request content
     * @param options Request send options
     * @param properties The session properties of the session that sent the
     * original request
     * @param cid Conversation identifier
     */
    public ClientForwardSendRequest(
        InternalSessionId session,
        String topicPath,
        Content content,
        SendOptions options,
        Map<String, String> properties,
        ConversationId cid) {
        // The conversation identifier is held by the superclass, and the serialiser writes it back
        // through getContext().
        super(cid);
        theSession = session;
        theContent = content;
        theTopicPath = topicPath;
        theSendOptions = options;
        theSessionProperties = properties;
    }

    /**
     * @return The session that sent the original request.
     */
    public InternalSessionId getSession() {
        return theSession;
    }

    /**
     * @return The request topic path.
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return The request content.
     */
    public Content getContent() {
        return theContent;
    }

    /**
     * @return the Send options.
     */
    public SendOptions getSendOptions() {
        return theSendOptions;
    }

    /**
     * @return The session properties of the session that sent the original
     * request.
     */
    public Map<String, String> getSessionProperties() {
        // Returns the map as stored, without making a copy.
        return theSessionProperties;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash to match equals, which also consults super.equals first.
        int result = super.hashCode();
        result = result * 31 + theContent.hashCode();
        result = result * 31 + theSession.hashCode();
        result = result * 31 + theSendOptions.hashCode();
        result = result * 31 + theTopicPath.hashCode();
        result = result * 31 + theSessionProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        // The cast assumes super.equals has already returned false for any object that is not a
        // ClientForwardSendRequest.
        final ClientForwardSendRequest other = (ClientForwardSendRequest)o;
        return theContent.equals(other.theContent)
            && theSession.equals(other.theSession)
            && theSendOptions.equals(other.theSendOptions)
            && theTopicPath.equals(other.theTopicPath)
            && theSessionProperties.equals(other.theSessionProperties);
    }

    @Override
    public String toString() {
        // Shows the content length, not its bytes. For example, a 12-byte content ends the text
        // with "12 bytes]".
        return String.format(
            "%s[%s, %s, %s, %s, %d bytes]",
            getClass().getSimpleName(),
            theSession,
            theTopicPath,
            theSendOptions,
            theSessionProperties,
            theContent.length());
    }

}
