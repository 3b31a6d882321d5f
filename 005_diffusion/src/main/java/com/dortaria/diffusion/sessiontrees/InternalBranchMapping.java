package com.dortaria.diffusion.sessiontrees;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.clients.properties.SessionProperties;

import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * A branch mapping that tests session properties against the query compiled
 * from its session filter; matching sessions have their session paths
 * re-written according to the {@link #getTopicTreeBranch()}.
 */
@Immutable
public final class InternalBranchMapping extends BranchMappingImpl implements Predicate<SessionProperties> {

    /**
     * One shared options instance; every test uses the same default query options.
     */
    private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

    private final Query<SessionProperties> query;

    InternalBranchMapping(String sessionFilter, String topicTreeBranch, Query<SessionProperties> query) {
        super(sessionFilter, topicTreeBranch);
        this.query = query;
    }

    /**
     * True when the query compiled from the session filter accepts these session properties.
     */
    @Override
    public boolean test(SessionProperties session) {
        return query.matches(session, QUERY_OPTIONS);
    }
}
