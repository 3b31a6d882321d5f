package com.dortaria.diffusion.journal.command.impl;

import com.dortaria.diffusion.journal.command.CommandContextExtractor;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An abstract implementation of the {@link CommandContextExtractor}.
 * <p>
 * The {@link #apply(Integer, Object)} will return an empty map if the command is <code>null</code>. Otherwise the
 * extraction is delegated to {@link #doApply(Integer, Object)}.
 *
 * @param <C> the class of the command/action
 * @see CommandContextExtractor
 */
@Immutable
abstract class AbstractCommandContextExtractorImpl<C> implements CommandContextExtractor<C> {

    /**
     * Final so that the null guard cannot be skipped. doApply always gets a non-null command, but
     * actionId itself may still be null.
     */
    @Override
    public final Map<String, Object> apply(Integer actionId, C command) {
        if (command == null) {
            return Collections.emptyMap();
        }
        return doApply(actionId, command);
    }

    /**
     * Extracts the context from the command.
     *
     * @param actionId         the id of the action
     * @param command          the command/action that is performed
     * @return the context for the command
     */
    protected abstract Map<String, Object> doApply(Integer actionId, C command);
}
