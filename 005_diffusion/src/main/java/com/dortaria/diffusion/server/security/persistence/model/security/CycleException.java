package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * A checked exception that indicates a cycle exists in a directed graph.
 *
 */
@Immutable
public final class CycleException extends CheckedDiffusionException {

    private static final long serialVersionUID = 5_414_230_832_266_713_278L;

    /**
     * Create an exception instance reporting the provided cycle.
     *
     * @param cycle a list of keys forming a cycle
     */
    CycleException(Collection<?> cycle) {
        super("Cycle found :" + describeCycle(cycle));
    }

    private static String describeCycle(Collection<?> cycle) {
        // Reserves about ten characters per element, which is enough for short keys plus the
        // arrow.
        StringBuilder sb = new StringBuilder(cycle.size() * 10);
        Object first = null;
        for (Object c : cycle) {
            // Remembers the first element so that the loop can be closed by repeating it at the
            // end.
            if (first == null) {
                first = c;
            }
            sb.append(c);
            sb.append('\u27F6');
        }
        // Closes the loop. For example, [a, b] gives "a⟶b⟶a". An empty collection leaves first
        // unset and gives just "null".
        sb.append(first);

        return sb.toString();
    }
}
