package com.dortaria.diffusion.command.commands.control.state;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * A request to a state provider control for the state of a topic, on behalf
 * of a session.
 */
@ThreadSafe
public final class StateProviderRequest extends AbstractContextInjectable {

    private final SessionId sessionID;
    private final String topicPath;

    /**
     * Constructor for a request whose context is injected later.
     *
     * @param sessionID the session the state is for
     * @param topicPath the topic path
     */
    public StateProviderRequest(SessionId sessionID, String topicPath) {
        this(sessionID, topicPath, null);
    }

    /**
     * Constructor.
     *
     * @param sessionID the session the state is for
     * @param topicPath the topic path
     * @param context the conversation ID of the control registration
     */
    public StateProviderRequest(SessionId sessionID, String topicPath, ConversationId context) {
        super(context);
        this.sessionID = sessionID;
        this.topicPath = topicPath;
    }

    public SessionId getSessionID() {
        return sessionID;
    }

    public String getTopicPath() {
        return topicPath;
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + sessionID.hashCode()) * 31 + topicPath.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StateProviderRequest) || !super.equals(o)) {
            return false;
        }
        final StateProviderRequest other = (StateProviderRequest) o;
        return sessionID.equals(other.sessionID) && topicPath.equals(other.topicPath);
    }

    @Override
    public String toString() {
        return "StateProviderRequest [" + sessionID + ", " + topicPath + ", " + getContextUnchecked() + "]";
    }
}
