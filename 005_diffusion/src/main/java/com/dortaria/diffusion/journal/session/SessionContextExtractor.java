package com.dortaria.diffusion.journal.session;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * Extracts a map of properties from a session, given the id of the action
 * being journaled.
 *
 * @param <S> the type of session.
 */
@FunctionalInterface
public interface SessionContextExtractor<S>
    extends BiFunction<Integer, S, Map<String, Object>> {
}
