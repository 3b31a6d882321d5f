package com.dortaria.diffusion.server.security.persistence.store;

import com.dortaria.diffusion.security.persistence.dsl.CommandWriter;

/**
 * Interface representing a script of commands.
 *
 */
@FunctionalInterface
public interface CommandScript {
    /**
     * Generate command script using the given command writer.
     */
    void serialise(CommandWriter writer);

    /**
     * Generate command script and write to the given appendable.
     */
    default void serialiseToAppendable(Appendable writer) {
        // Wrapping the appendable lets one script write to a file, a buffer or a discarding sink
        // with identical output.
        serialise(CommandWriter.commandWriterFor(writer));
    }
}
