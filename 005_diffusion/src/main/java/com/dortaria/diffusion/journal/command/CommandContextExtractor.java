package com.dortaria.diffusion.journal.command;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Extracts a context from the specific command.
 * <p>
 * The extracted context is just a map. The details of what is extracted from the command/action are up to the
 * implementing classes.
 * <p>
 * There is a basic {@link ToStringCommandContextExtractorImpl} that just calls the <code>toString()</code> method. The
 * <code>toString</code> method is not ideal as there is no standard format.
 * <p>
 * Classes implementing this interface must be thread safe.
 *
 * @param <C> the class of the command/action
 * @see ToStringCommandContextExtractorImpl
 * @see JournableCommandContextExtractorWithFallbackImpl
 */
@FunctionalInterface
public interface CommandContextExtractor<C> extends BiFunction<Integer, C, Map<String, Object>> {

}
