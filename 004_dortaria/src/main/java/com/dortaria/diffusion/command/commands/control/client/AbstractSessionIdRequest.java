package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base class to aid simple commands involving only the technical management of sessions.
 *
 */
@Immutable
public abstract class AbstractSessionIdRequest implements Journable {
    /**
     * Must not be null, because hashCode and equals dereference it.
     */
    private final InternalSessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId
     */
    protected AbstractSessionIdRequest(InternalSessionId sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the session id.
     */
    public final InternalSessionId getSessionId() {
        return sessionId;
    }

    @Override
    public int hashCode() {
        return sessionId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        // Exact class match, so different request subclasses with the same session ID are not
        // equal.
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        AbstractSessionIdRequest other = (AbstractSessionIdRequest) o;
        return sessionId.equals(other.sessionId);
    }

    @Override
    public final String toString() {
        // 50 is only an initial capacity, and longer text grows the buffer.
        StringBuilder result = new StringBuilder(50);
        result.append(getClass().getSimpleName()).append(" [");
        // Subclasses override this to add their fields. The default adds only the session ID, e.g.
        // "Name [id]".
        appendStringDetails(result);
        result.append(']');
        return result.toString();
    }

    /**
     * Appends the request details to the string representation.
     *
     * @param result
     */
    protected void appendStringDetails(StringBuilder result) {
        result.append(sessionId);
    }

    /**
     * A new map is built on each call, so subclasses may add entries to it.
     */
    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> context = new LinkedHashMap<>(2);
        context.put("session", sessionId);
        return context;
    }
}
