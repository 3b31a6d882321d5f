package com.dortaria.diffusion.journal.session.impl;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A basic implementation of the {@link com.dortaria.diffusion.journal.session.SessionContextExtractor}
 * that calls the session's <code>toString()</code> method. It captures the <code>actionId</code>,
 * the session's simple class name and the <code>value</code> returned by <code>toString()</code>.
 */
@Immutable
final class ToStringSessionContextExtractorImpl<S> extends AbstractSessionContextExtractorImpl<S> {

    /**
     * The string id of the action.
     */
    static final String ACTION_ID = "actionId";
    /**
     * The simple name of the session class.
     */
    static final String CLASS = "class";
    /**
     * The string value returned by the session's <code>toString()</code> method.
     */
    static final String VALUE = "value";

    @Override
    protected Map<String, Object> doApply(Integer actionId, S session) {
        final Map<String, Object> context = new HashMap<>();
        context.put(ACTION_ID, actionId);
        context.put(CLASS, session.getClass().getSimpleName());
        context.put(VALUE, session.toString());
        return context;
    }
}
