package com.dortaria.diffusion.topics.removal;

import static com.dortaria.diffusion.time.SystemTime.currentTimeMillis;

import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicy.NoSessionHas;

import com.googlecode.cqengine.query.Query;

import net.jcip.annotations.ThreadSafe;

/**
 * Samples the sessions that match the session filter of a 'no session has'
 * criterion of a topic's removal policy.
 * <P>
 * The criterion is satisfied once its after period has passed and no
 * matching session has been seen for its for period.
 */
@ThreadSafe
public final class SessionsMonitor {

    private final NoSessionHas theCondition;
    private final SessionIndex theSessionIndex;
    private final Query<SessionProperties> theQuery;
    private final long theAfterTime;

    /**
     * The time a matching session was last seen, after the after time; the
     * after time until then.
     */
    private volatile long theLastSeenTime;

    /**
     * Whether the last sample found a matching session.
     */
    private volatile boolean hasSession;

    /**
     * Constructor. Takes the first sample.
     *
     * @param condition the criterion
     * @param sessionIndex the index of sessions to sample
     * @throws ParserException if the session filter of the criterion is
     *         invalid
     */
    public SessionsMonitor(NoSessionHas condition, SessionIndex sessionIndex)
        throws ParserException {
        theCondition = condition;
        theSessionIndex = sessionIndex;
        // Connections from other servers are not sessions of the criterion.
        theQuery = sessionIndex.parseQueryExcludingRemote(condition.getSessionCriteria());
        theAfterTime = currentTimeMillis() + condition.getAfterMillis();
        theLastSeenTime = theAfterTime;
        sample();
    }

    /**
     * @return the criterion monitored
     */
    public NoSessionHas getCondition() {
        return theCondition;
    }

    /**
     * Samples the sessions that match the criterion.
     */
    public void sample() {
        final boolean found = theSessionIndex.hasSession(theQuery);
        if (found) {
            final long now = currentTimeMillis();
            // Sessions seen before the after time do not move the start of the for period.
            if (now > theAfterTime) {
                theLastSeenTime = now;
            }
        }
        hasSession = found;
    }

    /**
     * @param currentTime the current time
     * @return true if the criterion is satisfied
     */
    public boolean isSatisfied(long currentTime) {
        return currentTime > theAfterTime &&
            !hasSession &&
            theLastSeenTime + theCondition.getForMillis() <= currentTime;
    }
}
