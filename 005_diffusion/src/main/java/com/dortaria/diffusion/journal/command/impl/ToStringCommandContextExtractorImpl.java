package com.dortaria.diffusion.journal.command.impl;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A basic implementation of the {@link CommandContextExtractor} that calls the <code>toString()</code> method.
 * This is not ideal as there are no standards in place for the values returned. For example, case, characters to escape
 * etc.
 * <p>
 * You are expected to create your own command context extractor. This operates only on the <code>actionId</code>,
 * the command's simple class name and the <code>value</code> that is retrieved by <code>toString()</code>. For
 * <code>String</code> commands only the <code>value</code> is captured.
 */
@Immutable
final class ToStringCommandContextExtractorImpl<C> extends AbstractCommandContextExtractorImpl<C> {

    /**
     * The string id of the action.
     */
    @SuppressWarnings("javadoc")
    protected static final String ACTION_ID = "actionId";
    /**
     * The string value of the command class.
     */
    @SuppressWarnings("javadoc")
    protected static final String CLASS = "class";
    /**
     * The string value returned by the command's <code>toString()</code> method.
     */
    @SuppressWarnings("javadoc")
    protected static final String VALUE = "value";

    @Override
    protected Map<String, Object> doApply(Integer actionId, C command) {
        // A new map is built on every call, so the instance holds no state and can be shared
        // across threads.
        Map<String, Object> context = new HashMap<>();
        // String commands keep only the bare value, without actionId or class. For example, the
        // command "abc" gives {value=abc}. A Foo command under action 7 gives {actionId=7,
        // class=Foo, value=Foo's toString()}.
        if (!(command instanceof String)) {
            context.put(ACTION_ID, actionId);
            context.put(CLASS, command.getClass().getSimpleName());
        }
        context.put(VALUE, command.toString());
        return context;
    }
}
